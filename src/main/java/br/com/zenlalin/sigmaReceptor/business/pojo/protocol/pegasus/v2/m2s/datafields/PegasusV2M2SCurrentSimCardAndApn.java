/*
 * Reports which SIM card and APN are in use, reading one unsigned number for each from the first
 * two content bytes.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.util.I18NUtils;

public class PegasusV2M2SCurrentSimCardAndApn extends PegasusV2M2SDataArea {

	public PegasusV2M2SCurrentSimCardAndApn(byte[] data) {
		super(data);
	}
	
	@Override
	public PegasusV2DataAreaType getType() {
		return PegasusV2DataAreaType.MESSAGE;
	}
	
	@Override
	public String toString() {
		// The hex round trip reads the byte as unsigned, so 0x02 gives 2 and 0xFF gives 255
		// instead of -1.
		final int simCardNumber = Integer.parseInt(String.format("%02X", getContent()[0]), 16);
		final int apnNumber = Integer.parseInt(String.format("%02X", getContent()[1]), 16);
		return I18NUtils.getString(I18N_A_M.CURRENTLY_USING_SIMCARD_AND_APN, new Object[] {simCardNumber, apnNumber});
	}

}
