/*
 * Stacks two tables in equal halves with a 10-pixel gap. Both are fed by toModel, which turns each
 * ConnectionStatusReport's attributesToArray into one row under the same four-column header.
 * Whenever the panel gets componentShown, updateStatus fetches both reports from GPRSDelegate on a
 * SwingWorker thread. It then swaps fresh models into the tables on the event dispatch thread.
 */
package br.com.zenlalin.sigmaReceptor.view.panel;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.delegate.GPRSDelegate;
import br.com.zenlalin.sigmaReceptor.business.delegate.IGPRSDelegate;
import br.com.zenlalin.sigmaReceptor.business.pojo.ConnectionStatusReport;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.view.tableModel.StatusTableModel;
import br.com.zenlalin.util.I18NUtils;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Per module type: modules connected, disconnected and in total, and the same for the authentication failures of the
 * last two days. Refreshed each time the tab is shown.
 */
public class StatusPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	static Logger LOGGER = LogManager.getLogger();

	private final IGPRSDelegate gprsDelegate = new GPRSDelegate();
	private final JTable connectionsTable = new JTable();
	private final JTable failuresTable = new JTable();

	public StatusPanel() {
		setLayout(new GridLayout(2, 1, 0, 10));
		add(titled(connectionsTable, I18NUtils.getString(I18N_A_M.CONNECTIONS)));
		add(titled(failuresTable, I18NUtils.getString(I18N_A_M.AUTHENTICATION_FAILURES)));
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				updateStatus();
			}
		});
	}

	private JScrollPane titled(JTable table, String title) {
		table.setFont(new Font("Arial", Font.PLAIN, 11));
		table.getTableHeader().setFont(new Font("Arial", Font.BOLD, 11));
		table.getTableHeader().setReorderingAllowed(false);
		// An empty model is set first so the headers show before any data has been fetched.
		table.setModel(toModel(List.of()));
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setBorder(BorderFactory.createTitledBorder(null, title, 0, 0, new Font("Arial", Font.PLAIN, 11)));
		return scrollPane;
	}

	private StatusTableModel toModel(List<ConnectionStatusReport> reports) {
		String[] header = { I18NUtils.getString(I18N_N_Z.TYPE), I18NUtils.getString(I18N_A_M.CONNECTED_PLURAL),
				I18NUtils.getString(I18N_A_M.DISCONNECTED_2), I18NUtils.getString(I18N_N_Z.TOTAL) };
		// Starts with zero rows; each refresh builds a new model, so old rows are dropped, not
		// merged.
		StatusTableModel model = new StatusTableModel(header, 0);
		for (ConnectionStatusReport report : reports) {
			model.addRow(report.attributesToArray());
		}
		return model;
	}

	private void updateStatus() {
		new SwingWorker<List<List<ConnectionStatusReport>>, Void>() {
			@Override
			protected List<List<ConnectionStatusReport>> doInBackground() throws Exception {
				// Runs off the event dispatch thread and makes the two calls one after the other.
				// The list order decides the target table: index 0 fills connections and index 1
				// fills failures.
				return List.of(gprsDelegate.getConnectionStatusReport(), gprsDelegate.getFailuresStatusReport());
			}

			@Override
			protected void done() {
				try {
					// get() rethrows a doInBackground failure wrapped in ExecutionException. It is
					// logged here and both tables keep their previous models.
					List<List<ConnectionStatusReport>> reports = get();
					connectionsTable.setModel(toModel(reports.get(0)));
					failuresTable.setModel(toModel(reports.get(1)));
				} catch (Exception e) {
					LOGGER.error("STPAN01: " + LogUtils.getExceptionMessage(e));
				}
			}
		}.execute();
	}
}
