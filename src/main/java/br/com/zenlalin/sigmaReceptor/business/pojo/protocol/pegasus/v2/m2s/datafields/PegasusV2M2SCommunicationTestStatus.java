/*
 * Maps the one-byte communication test result codes to localized descriptions; the alarm panel
 * communication test field uses it for its message text.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N;
import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.util.I18NUtils;

enum PegasusV2M2SCommunicationTestStatus {

	FAILURE(	(byte) 0x00, I18N_A_M.FAILURE_LOWERCASE),
	SUCCESS(	(byte) 0x01, I18N_N_Z.SUCCESS_LOWERCASE),
	NOT_TESTED(	(byte) 0x02, I18N_N_Z.NOT_TESTED_LOWERCASE);
	
	private final byte code;
	private final I18N descriptionKey;
	
	private PegasusV2M2SCommunicationTestStatus(final byte code, final I18N descriptionKey) {
		this.code = code;
		this.descriptionKey = descriptionKey;
	}
	
	public String getDescription() {
		return I18NUtils.getString(descriptionKey);
	}
	
	/**
	 * Linear scan over the three constants, comparing signed bytes, which is exact because every
	 * code lies between 0 and 2.
	 */
	final static PegasusV2M2SCommunicationTestStatus valueOfCode(final byte code) {
		for (final PegasusV2M2SCommunicationTestStatus status : values()) {
			if (code == status.code) {
				return status;
			}
		}
		// Any other code returns null, so callers must handle a missing match.
		return null;
	}
	
}
