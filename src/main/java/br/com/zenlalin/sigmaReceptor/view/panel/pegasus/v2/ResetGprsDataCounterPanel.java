/*
 * Supplies the Pegasus v2 command that resets the GPRS data counter: there is nothing to enter,
 * and each build returns a new command data area.
 */
package br.com.zenlalin.sigmaReceptor.view.panel.pegasus.v2;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataArea;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.command.PegasusV2S2MResetGprsDataCounter;
import br.com.zenlalin.sigmaReceptor.view.panel.ConnectionPanel;

/** The command has no fields. */
public class ResetGprsDataCounterPanel extends PegasusV2CommandParametersPanel {

	private static final long serialVersionUID = 1L;

	public ResetGprsDataCounterPanel(ConnectionPanel connectionPanel) {
	}

	@Override
	protected PegasusV2DataArea buildDataArea() {
		// Built fresh on each call with no input read, so this override declares no exception.
		return new PegasusV2S2MResetGprsDataCounter();
	}
}
