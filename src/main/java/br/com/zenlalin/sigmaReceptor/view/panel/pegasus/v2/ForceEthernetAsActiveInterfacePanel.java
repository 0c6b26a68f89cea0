/*
 * Builds a PegasusV2S2MForceEthernetAsActiveInterface data area from no input, so buildDataArea
 * cannot reject anything and declares no exception.
 */
package br.com.zenlalin.sigmaReceptor.view.panel.pegasus.v2;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataArea;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.command.PegasusV2S2MForceEthernetAsActiveInterface;
import br.com.zenlalin.sigmaReceptor.view.panel.ConnectionPanel;

/** The command has no fields. */
public class ForceEthernetAsActiveInterfacePanel extends PegasusV2CommandParametersPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Adds no fields, so the panel stays an empty row.
	 */
	public ForceEthernetAsActiveInterfacePanel(ConnectionPanel connectionPanel) {
	}

	@Override
	protected PegasusV2DataArea buildDataArea() {
		return new PegasusV2S2MForceEthernetAsActiveInterface();
	}
}
