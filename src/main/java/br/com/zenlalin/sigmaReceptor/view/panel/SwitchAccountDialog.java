/*
 * A modal dialog lists the centrals that GPRSFacade.listCentrais returns for a central id and the
 * failure's company. Clicking the first column toggles each central's selected flag. showDialog
 * loads the list, stores the failure and then blocks in setVisible(true) until Register or Cancel
 * hides the dialog. Register sends the ticked centrals with the failure to
 * updateCentraisImeiOrPassword, reports the outcome, closes and has the owning
 * AutenticationFailurePanel reload its list.
 */
package br.com.zenlalin.sigmaReceptor.view.panel;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.delegate.GPRSDelegate;
import br.com.zenlalin.sigmaReceptor.business.delegate.IGPRSDelegate;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSAutenticationFailure;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.view.tableModel.SwitchAccountsTableModel;
import br.com.zenlalin.util.I18NUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Several centrals use the account of an authentication failure: the user ticks the ones that get its IMEI/password.
 */
public class SwitchAccountDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	static Logger LOGGER = LogManager.getLogger();

	private final AutenticationFailurePanel parent;
	private final IGPRSDelegate gprsDelegate = new GPRSDelegate();
	private final String[] header = { "", I18NUtils.getString(I18N_A_M.COMPANY), I18NUtils.getString(I18N_A_M.CLIENT),
			I18NUtils.getString(I18N_N_Z.PARTITION) };
	private final JLabel messageLabel = new JLabel();
	private final JTable accountsTable = new JTable();
	/**
	 * Replaced on each showDialog call; the mouse listener and registerSelectedCentrals read
	 * whichever list is current, and it is non-null after showDialog.
	 */
	private List<Central> centrals = new ArrayList<>();
	private GPRSAutenticationFailure failure;

	public SwitchAccountDialog(AutenticationFailurePanel parent) {
		this.parent = parent;
		setTitle(I18NUtils.getString(I18N_N_Z.REGISTER_IMEI_PASSWORD));
		setModal(true);
		setMinimumSize(new java.awt.Dimension(800, 400));

		accountsTable.setFont(new Font("Arial", Font.PLAIN, 11));
		accountsTable.getTableHeader().setReorderingAllowed(false);
		accountsTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent evt) {
				int row = accountsTable.rowAtPoint(evt.getPoint());
				// Only a release over column 0 toggles, and a release below the last row gives -1
				// and is ignored. The row is used directly as an index into centrals, so the table
				// rows must stay in list order.
				if (row > -1 && accountsTable.columnAtPoint(evt.getPoint()) == 0) {
					centrals.get(row).setSelected(!centrals.get(row).getSelected());
					accountsTable.repaint();
				}
			}
		});

		JButton registerButton = new JButton(I18NUtils.getString(I18N_N_Z.REGISTER));
		registerButton.addActionListener(e -> registerSelectedCentrals());
		JButton cancelButton = new JButton(I18NUtils.getString(I18N_A_M.CANCEL));
		cancelButton.addActionListener(e -> setVisible(false));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(registerButton);
		buttons.add(cancelButton);

		messageLabel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		getContentPane().add(messageLabel, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(accountsTable), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
	}

	public void showDialog(String idCentral, GPRSAutenticationFailure failure) {
		this.failure = failure;
		GPRSFacade facade = null;
		try {
			// The facade is borrowed from the pool and handed back in finally, whether listing
			// succeeded or threw.
			facade = FacadePool.getInstance().borrowGPRSFacade();
			// A missing or non-positive company id is passed as null: a company of 0 gives null,
			// while 42 stays 42.
			Long idCompany = failure.getIdCompany() != null && failure.getIdCompany() > 0 ? failure.getIdCompany() : null;
			centrals = facade.listCentrais(idCentral, idCompany);
		} catch (Exception e) {
			LOGGER.error("SWACC01: " + LogUtils.getExceptionMessage(e));
			// On failure the dialog still opens, with an empty table.
			centrals = new ArrayList<>();
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
		if (centrals == null) {
			centrals = new ArrayList<>();
		}
		messageLabel.setText(I18NUtils.getString(I18N_A_M.MULTIPLE_ACCOUNTS_FOUND_SELECT_ARG, idCentral));
		accountsTable.setModel(new SwitchAccountsTableModel(centrals, header));
		// Set after setModel, because a new model rebuilds the table's columns and would drop a
		// width set earlier.
		accountsTable.getColumnModel().getColumn(0).setMaxWidth(30);
		setLocationRelativeTo(parent);
		// The dialog is modal, so this call returns only once it is hidden.
		setVisible(true);
	}

	private void registerSelectedCentrals() {
		List<Central> selected = new ArrayList<>();
		for (Central central : centrals) {
			if (central.getSelected()) {
				selected.add(central);
			}
		}
		// With nothing ticked the dialog stays open for another choice.
		if (selected.isEmpty()) {
			JOptionPane.showMessageDialog(this, I18NUtils.getString(I18N_N_Z.SELECT_AT_LEAST_ONE_ACCOUNT), getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		String notUpdated = gprsDelegate.updateCentraisImeiOrPassword(selected, failure);
		// An empty result counts as all updated; otherwise the returned text is shown under the
		// not-updated heading.
		if (notUpdated.isEmpty()) {
			JOptionPane.showMessageDialog(this, I18NUtils.getString(I18N_A_M.ACCOUNT_UPDATED_SUCCESSFULLY), getTitle(), JOptionPane.INFORMATION_MESSAGE);
		} else {
			JOptionPane.showMessageDialog(this, I18NUtils.getString(I18N_A_M.ACCOUNTS_NOT_UPDATED_COLON) + "\n" + notUpdated, getTitle(),
					JOptionPane.ERROR_MESSAGE);
		}
		// Both outcomes close the dialog and reload the parent's failure list.
		setVisible(false);
		parent.updateGPRSAutenticationFailureList();
	}
}
