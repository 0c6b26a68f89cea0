/*
 * Offers the AccessPoint values in a combo box and builds a PegasusV2S2MForceWifiAsActiveInterface
 * data area from the selected one.
 */
package br.com.zenlalin.sigmaReceptor.view.panel.pegasus.v2;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataArea;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.command.PegasusV2S2MForceWifiAsActiveInterface;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.command.PegasusV2S2MForceWifiAsActiveInterface.AccessPoint;
import br.com.zenlalin.sigmaReceptor.view.panel.ConnectionPanel;
import br.com.zenlalin.util.I18NUtils;

import javax.swing.JComboBox;

public class ForceWifiAsActiveInterfacePanel extends PegasusV2CommandParametersPanel {

	private static final long serialVersionUID = 1L;

	private final JComboBox<AccessPoint> accessPoint = new JComboBox<>(AccessPoint.values());

	public ForceWifiAsActiveInterfacePanel(ConnectionPanel connectionPanel) {
		addField(I18NUtils.getString("ACCESS_POINT"), accessPoint);
	}

	@Override
	protected PegasusV2DataArea buildDataArea() {
		// A JComboBox built from an array selects its first item, so there is a selection whenever
		// the enum has values, and no check is needed.
		return new PegasusV2S2MForceWifiAsActiveInterface((AccessPoint) accessPoint.getSelectedItem());
	}
}
