package br.com.zenlalin.sigmaReceptor.view.panel.pegasus.v2;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataArea;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.sigmaReceptor.view.panel.pegasus.v2.exception.PegasusV2InvalidParameterException;
import br.com.zenlalin.util.I18NUtils;

import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Fields of one Pegasus V2 command, shown in the Connections tab. Subclasses have a public
 * (ConnectionPanel) constructor: PegasusV2Command builds them by reflection.
 */
public abstract class PegasusV2CommandParametersPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	protected PegasusV2CommandParametersPanel() {
		// Left flow layout: labels and fields appear in the order addField is called.
		super(new FlowLayout(FlowLayout.LEFT));
	}

	/**
	 * @return the command's data area built from the fields, as upper-case hex (the text that
	 *         PegasusV2TcpProtocol sends to the module).
	 * @throws PegasusV2InvalidParameterException when a field holds a value the command can't carry.
	 */
	public String getCommand() throws PegasusV2InvalidParameterException {
		// The data area is rebuilt from the fields on each call, so edits made after a previous
		// call are picked up.
		return Utils.toHexString(buildDataArea().getDataArea());
	}

	protected abstract PegasusV2DataArea buildDataArea() throws PegasusV2InvalidParameterException;

	/** Adds the field after its label (none when null). */
	protected void addField(String label, JComponent field) {
		if (label != null) {
			JLabel jLabel = new JLabel(label);
			jLabel.setFont(new Font("Arial", 0, 11));
			add(jLabel);
		}
		field.setFont(new Font("Arial", 0, 11));
		add(field);
	}

	protected static String readHost(JTextField field) throws PegasusV2InvalidParameterException {
		String host = field.getText().trim();
		// A colon is refused so that the host carries no port, as in "host:80". This also refuses
		// IPv6 literals.
		if (host.isEmpty() || host.contains(" ") || host.contains(":")) {
			throw new PegasusV2InvalidParameterException(I18NUtils.getString("INVALID_HOST"));
		}
		return host;
	}

	protected static int readPort(JTextField field) throws PegasusV2InvalidParameterException {
		// Port 0 is refused. The upper bound is the 16-bit maximum.
		int port = readNumber(field, 1, 65535);
		if (port < 0) {
			throw new PegasusV2InvalidParameterException(I18NUtils.getString(I18N_A_M.INVALID_PORT));
		}
		return port;
	}

	/**
	 * @return the field's whole number if it lies in [min, max], else -1.
	 */
	protected static int readNumber(JTextField field, int min, int max) {
		try {
			int value = Integer.parseInt(field.getText().trim());
			// -1 works as the failure mark only because every caller's min is at least 0. Text is
			// trimmed first, so " 42 " gives 42, while a number too big for an int gives -1.
			return value < min || value > max ? -1 : value;
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
