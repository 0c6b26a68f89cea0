/*
 * Base for machine-to-server data fields. It holds the raw field bytes and derives the identifier,
 * length and content from them, while subclasses add text and event mapping.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataArea;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2EventType;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public abstract class PegasusV2M2SDataArea extends PegasusV2DataArea {
	
	private final byte[] data;
	
	public PegasusV2M2SDataArea(byte[] data) {
		this.data = data;
	}

	@Override
	protected byte[] getIdentifier() {
		// The identifier is the first two bytes in swapped order, so data starting 0x05 0x00 gives
		// {0x00, 0x05}.
		return new byte[] {data[1], data[0]};
	}

	@Override
	protected int getLength() {
		// Byte 2 is read unsigned as the length, so 0x81 gives 129.
		return Integer.parseInt(String.format("%02X", data[2]), 16);
	}

	@Override
	protected byte[] getContent() {
		// Content starts after the three header bytes and spans length + 1 bytes, so a length of 1
		// takes bytes 3 and 4; ArrayUtils.subarray stops at the array end instead of throwing.
		return ArrayUtils.subarray(data, 3, 3 + getLength() + 1);
	}

	@Override
	public byte[] getDataArea() {
		return data;
	}
	
	public Map<Integer, PegasusV2EventType> getPegasusCodeAndEventType() {
		return Collections.emptyMap();
	}

}
