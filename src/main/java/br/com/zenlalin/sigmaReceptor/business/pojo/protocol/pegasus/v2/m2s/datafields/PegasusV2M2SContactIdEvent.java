/*
 * Turns a Contact ID event data area into an Event by slicing fixed byte ranges of the content
 * into account, event code, partition and auxiliary text. getType marks the area as an EVENT, and
 * getEvent assembles the four parts through the getters.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.sigmaReceptor.business.pojo.Event;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.sigmaReceptor.util.Utils;

import org.apache.commons.lang3.ArrayUtils;

public class PegasusV2M2SContactIdEvent extends PegasusV2M2SDataArea {

	public PegasusV2M2SContactIdEvent(byte[] data) {
		super(data);
	}

	@Override
	public PegasusV2DataAreaType getType() {
		return PegasusV2DataAreaType.EVENT;
	}
	
	public String getAccount() {
		// Bytes 0 and 1 give the account; byte 2 is read by none of the getters.
		final byte[] accountBytes = ArrayUtils.subarray(getContent(), 0, 2);
		return Utils.toHexString(accountBytes);
	}
	
	public String getEventCode() {
		// Bytes 3 and 4 hold the event code.
		final byte[] eventCodeBytes = ArrayUtils.subarray(getContent(), 3, 5);
		final String eventCode = Utils.toHexString(eventCodeBytes);
		// A leading 1 becomes E and a leading 3 becomes R, so hex text 1130 becomes E130 and 3130
		// becomes R130; any other prefix passes through unchanged.
		if (eventCode.startsWith("1")) {
			return "E" + eventCode.substring(1);
		} else if (eventCode.startsWith("3")) {
			return "R" + eventCode.substring(1);
		} else {
			return eventCode;
			
		}
	}
	
	public String getPartition() {
		// The partition is byte 5 alone.
		final byte[] partitionBytes = ArrayUtils.subarray(getContent(), 5, 6);
		return Utils.toHexString(partitionBytes);
	}
	
	public String getAuxiliary() {
		final byte[] auxiliaryBytes = ArrayUtils.subarray(getContent(), 6, 8);
		// Only the first three characters of the hex text of bytes 6 and 7 are kept, so 0010 gives
		// 001.
		return Utils.toHexString(auxiliaryBytes).substring(0, 3);
	}
	
	public Event getEvent() {
		final Event event = new Event();
		event.setAccount(this.getAccount());
		event.setAux(this.getAuxiliary());
		event.setPartition(this.getPartition());
		event.setEventCode(this.getEventCode());
		return event;
	}

}
