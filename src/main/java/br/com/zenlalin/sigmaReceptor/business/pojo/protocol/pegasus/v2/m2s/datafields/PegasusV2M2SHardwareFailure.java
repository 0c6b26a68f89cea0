/*
 * Turns a one-byte hardware failure bitmask into a localized summary of the failing parts: SIM 1,
 * SIM 2, GSM modem, Ethernet and Wi-Fi. The text takes one of three forms: no failure, a single
 * failure, or a comma-joined list of several failures.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.util.I18NUtils;

import java.util.ArrayList;
import java.util.List;

public class PegasusV2M2SHardwareFailure extends PegasusV2M2SDataArea {

	public PegasusV2M2SHardwareFailure(byte[] data) {
		super(data);
	}

	@Override
	public PegasusV2DataAreaType getType() {
		return PegasusV2DataAreaType.MESSAGE;
	}
	
	@Override
	public String toString() {
		
		byte errorByte = getContent()[0];
		
		//Trata o erro por bit: 0 não tem problemas, 1 tem problema
		List<String> failures = new ArrayList<>();
		// Bits 0 to 4 are checked in order, so the list keeps that order, and bits 5 to 7 are
		// never read.
		if (Utils.getBit(errorByte, 0) == 1) failures.add(I18NUtils.getString(I18N_N_Z.SIM_NUMBER, 1));
		if (Utils.getBit(errorByte, 1) == 1) failures.add(I18NUtils.getString(I18N_N_Z.SIM_NUMBER, 2));
		if (Utils.getBit(errorByte, 2) == 1) failures.add(I18NUtils.getString(I18N_A_M.GSM_MODEM));
		if (Utils.getBit(errorByte, 3) == 1) failures.add(I18NUtils.getString(I18N_A_M.ETHERNET));
		if (Utils.getBit(errorByte, 4) == 1) failures.add(I18NUtils.getString(I18N_N_Z.WIFI));
		
		if (failures.isEmpty()) {
			return I18NUtils.getString(I18N_N_Z.NO_HARDWARE_FAILURE);
		}
		
		//Retorna uma mensagem a partir da quantidade de problemas
		if (failures.size() == 1) {
			//Um unico erro
			return I18NUtils.getString(I18N_A_M.HARDWARE_FAILURE, failures.get(0));
		}
		
		//Varios erros
		StringBuilder failureString = new StringBuilder();
		for (String failure : failures) {
			// A separator is added only once the builder already holds text. With bits 0 and 2
			// set, the result is the SIM 1 text, then a comma and a space, then the GSM modem
			// text.
			if (failureString.length() > 0) failureString.append(", ");
			failureString.append(failure);
		}
		return I18NUtils.getString(I18N_A_M.HARDWARE_FAILURES, failureString.toString());
		
	}

}
