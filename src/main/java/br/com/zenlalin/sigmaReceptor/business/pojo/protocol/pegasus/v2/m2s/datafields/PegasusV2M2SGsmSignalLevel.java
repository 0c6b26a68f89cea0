package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;

/**
 * Pojo do Data Area Type message que trata mensagem de nivel de sinal de gprs
 */
public class PegasusV2M2SGsmSignalLevel extends PegasusV2M2SDataArea {

	public PegasusV2M2SGsmSignalLevel(byte[] data) {
		super(data);
	}

	@Override
	public PegasusV2DataAreaType getType() {
		return PegasusV2DataAreaType.GPRS_SIGNAL_LEVEL;
	}

	public int getSignalLevel() {
		// The byte widens with its sign, so raw values 0x80 to 0xFF come out as -128 to -1.
		return getContent()[0];
	}

}
