/*
 * Builds a form with two event-code fields and two checkboxes, filled at construction from the
 * TOConfig that SigmaSettingsFacade.get() returns. That config object is kept and saveSettings
 * edits it in place. It is then handed whole to updateConfiguration, so every setting not on this
 * form is written back with the value it had when loaded. populateSettingsForm is public so the
 * form can be reloaded, and reloading also blanks the result label.
 */
package br.com.zenlalin.sigmaReceptor.view.panel;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.delegate.IReceptorDelegate;
import br.com.zenlalin.sigmaReceptor.business.delegate.ReceptorDelegate;
import br.com.zenlalin.sigmaReceptor.business.facade.SigmaSettingsFacade;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOConfig;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.view.util.MaxSizeDocument;
import br.com.zenlalin.util.I18NUtils;

import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keep-alive settings of DBCONFIG: the events generated on a keep-alive failure and on its restoration, and whether
 * each is generated.
 */
public class SettingsPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	static Logger LOGGER = LogManager.getLogger();

	private final IReceptorDelegate receptorDelegate = new ReceptorDelegate();
	/**
	 * Assigned only by populateSettingsForm; saveSettings changes this same object rather than
	 * building a new one.
	 */
	private TOConfig config;

	final JTextField keepAliveFailureEventTf = new JTextField(10);
	final JTextField keepAliveRestoreEventTf = new JTextField(10);
	final JCheckBox keepAliveCb = new JCheckBox(I18NUtils.getString(I18N_A_M.GENERATE_KEEP_ALIVE_FAILURE_EVENTS));
	final JCheckBox restoreKeepAliveCb = new JCheckBox(I18NUtils.getString(I18N_A_M.GENERATE_KEEP_ALIVE_RESTORE_EVENTS));
	final JButton saveButton = new JButton(I18NUtils.getString(I18N_N_Z.SAVE));
	final JLabel resultLabel = new JLabel(" ");

	public SettingsPanel() {
		keepAliveFailureEventTf.setDocument(new MaxSizeDocument(10));
		keepAliveRestoreEventTf.setDocument(new MaxSizeDocument(10));

		// Zero rows with two columns lets the grid add rows as needed: two label/field pairs, then
		// both checkboxes side by side, then the button beside the result label.
		JPanel form = new JPanel(new GridLayout(0, 2, 6, 6));
		form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		form.add(new JLabel(I18NUtils.getString(I18N_A_M.KEEP_ALIVE_FAILURE_EVENT_COLON)));
		form.add(keepAliveFailureEventTf);
		form.add(new JLabel(I18NUtils.getString(I18N_A_M.KEEP_ALIVE_RESTORE_EVENT_COLON)));
		form.add(keepAliveRestoreEventTf);
		form.add(keepAliveCb);
		form.add(restoreKeepAliveCb);
		form.add(saveButton);
		form.add(resultLabel);

		setLayout(new FlowLayout(FlowLayout.LEFT));
		add(form);

		saveButton.addActionListener(e -> saveSettings());
		populateSettingsForm();
	}

	public void populateSettingsForm() {
		try {
			config = new SigmaSettingsFacade().get();
			keepAliveFailureEventTf.setText(config.getKeepAliveFailureEvent());
			keepAliveRestoreEventTf.setText(config.getKeepAliveRestoreEvent());
			// Flags are numbers and any positive value ticks the box, so a stored 2 shows as
			// ticked and is saved back as 1.
			keepAliveCb.setSelected(config.getFlKeepAlive() > 0);
			restoreKeepAliveCb.setSelected(config.getFlRestoreKeepAlive() > 0);
			resultLabel.setText(" ");
		} catch (Exception e) {
			LOGGER.error("SEPAN01: " + LogUtils.getExceptionMessage(e));
		}
	}

	private void saveSettings() {
		try {
			// Text is trimmed before storing, so " ABC " is saved as "ABC", and a blank field
			// saves an empty string.
			config.setKeepAliveFailureEvent(keepAliveFailureEventTf.getText().trim());
			config.setKeepAliveRestoreEvent(keepAliveRestoreEventTf.getText().trim());
			config.setFlKeepAlive(keepAliveCb.isSelected() ? 1 : 0);
			config.setFlRestoreKeepAlive(restoreKeepAliveCb.isSelected() ? 1 : 0);
			// The success text appears only if updateConfiguration returns normally. On any
			// exception the label keeps its earlier text and an error dialog opens instead.
			receptorDelegate.updateConfiguration(config);
			resultLabel.setText(I18NUtils.getString(I18N_N_Z.SETTINGS_SAVED_SUCCESSFULLY));
		} catch (Exception e) {
			LOGGER.error("SEPAN02: " + LogUtils.getExceptionMessage(e));
			JOptionPane.showMessageDialog(this, I18NUtils.getString(I18N_N_Z.UNABLE_SAVE_SETTINGS), I18NUtils.getString(I18N_N_Z.SETTINGS),
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
