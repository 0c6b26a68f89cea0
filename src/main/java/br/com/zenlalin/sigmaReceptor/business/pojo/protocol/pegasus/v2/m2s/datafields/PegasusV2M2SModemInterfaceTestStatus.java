/*
 * Renders a modem interface test result with its SIM card number, APN number and test status.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.util.I18NUtils;

public class PegasusV2M2SModemInterfaceTestStatus extends PegasusV2M2SDataArea {

	public PegasusV2M2SModemInterfaceTestStatus(byte[] data) {
		super(data);
	}

	@Override
	public PegasusV2DataAreaType getType() {
		return PegasusV2DataAreaType.MESSAGE;
	}
	
	@Override
	public String toString() {
		
		byte[] bytes = getContent();
		
		// Bytes 0 and 1 are read as unsigned values from 0 to 255, and byte 2 goes through the
		// shared communication test status lookup.
		int simCardNumber = Integer.parseInt(String.format("%02X", bytes[0]), 16);
		int apnNumber = Integer.parseInt(String.format("%02X", bytes[1]), 16);
		
		return I18NUtils.getString(I18N_A_M.MODEM_INTERFACE_TEST_STATUS,
				simCardNumber, apnNumber, PegasusV2M2SCommunicationTestStatus.valueOfCode(bytes[2]).getDescription());
	}

}
