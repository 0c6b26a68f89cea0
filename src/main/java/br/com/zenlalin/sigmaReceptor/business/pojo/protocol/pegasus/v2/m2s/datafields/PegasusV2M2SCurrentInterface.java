/*
 * Names the communication interface currently in use from the first content byte, using a private
 * code table.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.util.I18NUtils;

public class PegasusV2M2SCurrentInterface extends PegasusV2M2SDataArea {

	public PegasusV2M2SCurrentInterface(byte[] data) {
		super(data);
	}
	
	@Override
	public PegasusV2DataAreaType getType() {
		return PegasusV2DataAreaType.MESSAGE;
	}
	
	@Override
	public String toString() {
		// The enum constant itself is the message argument, so its name, such as WIFI, appears in
		// the text.
		return I18NUtils.getString(I18N_A_M.CURRENT_INTERFACE, new Object[] {Interface.valueOfCode(getContent()[0])});
	}
	
	private static enum Interface {
		
		/**
		 * Codes 1 to 6 map, in order, to GPRS, CSD, ETHERNET, CDMA, SMS and WIFI.
		 */
		GPRS(1),
		CSD(2),
		ETHERNET(3),
		CDMA(4),
		SMS(5),
		WIFI(6);
		
		private final int code;
		
		private Interface(int code) {
			this.code = code;
		}
		
		private static Interface valueOfCode(byte code) {
			for (final Interface model : values()) {
				if (code == model.code) {
					return model;
				}
			}
			// A byte outside 1 to 6, including 0, returns null rather than throwing.
			return null;
		}
		
	}

}
