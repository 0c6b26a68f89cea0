/*
 * Lets the user type a host and a port and turns them into the Pegasus v2 remote debug control
 * command. The constructor places the two text fields on the panel through addField. buildDataArea
 * later reads them back through readHost and readPort, so the command carries what the fields hold
 * when it is built, not when the panel was made.
 */
package br.com.zenlalin.sigmaReceptor.view.panel.pegasus.v2;

import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataArea;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.command.PegasusV2S2MControlRemoteDebug;
import br.com.zenlalin.sigmaReceptor.view.panel.ConnectionPanel;
import br.com.zenlalin.sigmaReceptor.view.panel.pegasus.v2.exception.PegasusV2InvalidParameterException;
import br.com.zenlalin.util.I18NUtils;

import javax.swing.JTextField;

public class RemoteDebugPanel extends PegasusV2CommandParametersPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * The 15 and 5 are display widths in columns; they size the fields on screen but don't limit
	 * how much can be typed.
	 */
	private final JTextField host = new JTextField(15);
	private final JTextField port = new JTextField(5);

	public RemoteDebugPanel(ConnectionPanel connectionPanel) {
		addField(I18NUtils.getString("HOST"), host);
		addField(I18NUtils.getString(I18N_N_Z.PORT), port);
	}

	@Override
	protected PegasusV2DataArea buildDataArea() throws PegasusV2InvalidParameterException {
		// Java evaluates arguments left to right, so the host is read before the port; if reading
		// the host throws, the port is never read.
		return new PegasusV2S2MControlRemoteDebug(readHost(host), readPort(port));
	}
}
