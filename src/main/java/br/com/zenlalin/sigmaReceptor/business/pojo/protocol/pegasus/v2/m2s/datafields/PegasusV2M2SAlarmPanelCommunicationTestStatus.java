/*
 * Renders a communication test status byte as a localized sentence through the status enum's
 * description.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.util.I18NUtils;

public class PegasusV2M2SAlarmPanelCommunicationTestStatus extends PegasusV2M2SDataArea {

	public PegasusV2M2SAlarmPanelCommunicationTestStatus(byte[] data) {
		super(data);
	}
	
	@Override
	public PegasusV2DataAreaType getType() {
		return PegasusV2DataAreaType.MESSAGE;
	}
	
	@Override
	public String toString() {
		// The first content byte is looked up among codes 0, 1 and 2 (failure, success, not
		// tested), and the matched entry's localized description fills the template.
		return I18NUtils.getString(I18N_A_M.ALARM_PANEL_COMMUNICATION_TEST_STATUS, new Object[] {PegasusV2M2SCommunicationTestStatus.valueOfCode(getContent()[0]).getDescription()});
	}

}
