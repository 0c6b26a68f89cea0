/*
 * Wraps a raw data field as a message-type area whose text is a fixed label; the class reads none
 * of its content bytes.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;

public class PegasusV2M2S3iLocate extends PegasusV2M2SDataArea {

	public PegasusV2M2S3iLocate(byte[] data) {
		super(data);
	}
	
	@Override
	public PegasusV2DataAreaType getType() {
		return PegasusV2DataAreaType.MESSAGE;
	}
	
	@Override
	public String toString() {
		return "3i locate";
	}

}
