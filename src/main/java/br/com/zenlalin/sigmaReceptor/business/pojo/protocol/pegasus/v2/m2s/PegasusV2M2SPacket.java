/*
 * Parses one received packet. The first byte selects the packet type; for data packets, the body
 * is split into id-length-content data areas, each decoded by the factory, then ordered by
 * orderValue. getPegasusEventsToBeGenerated walks those areas and matches their Pegasus codes
 * against a map supplied by the caller. It returns the records whose state allows the event. The
 * returned records are the map's own objects, and their event type is changed in place.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s;

import br.com.zenlalin.sigmaReceptor.business.pojo.Pegasus;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusEventGenerationInfo;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataArea;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2EventType;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SDataArea;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SGsmSignalLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.bouncycastle.util.Arrays;

public class PegasusV2M2SPacket {

	/**
	 * Filled only in the constructor; getDataAreas returns this list itself rather than a copy.
	 */
	private final List<PegasusV2DataArea> dataAreas = new ArrayList<>();

	private final PegasusV2M2SPacketType type;

	private byte[] data;

	/**
	 * The first four bytes and the last two are left out of the parsed body. An empty array fails
	 * at data[0].
	 */
	public PegasusV2M2SPacket(byte[] data) {
		this.data = data;
		this.type = PegasusV2M2SPacketType.get(data[0]);
		if (this.type == PegasusV2M2SPacketType.DATA_PACKET) {
			byte[] body = ArrayUtils.subarray(data, 4, data.length - 2);
			int i = 0;
			// Each area is two id bytes, one unsigned length byte (0-255 after the mask), then
			// that many content bytes. For body {0x15,0x00,0x01,0x12,...} the length is 1, the
			// area spans indices 0-3, and i advances to 4.
			while (i + 2 < body.length) {
				int length = body[i + 2] & 0xFF;
				byte[] dataAreaBytes = ArrayUtils.subarray(body, i, i + 3 + length);
				PegasusV2DataArea dataArea = PegasusV2M2SDataAreaFactory.create(dataAreaBytes);
				if (dataArea != null) {
					dataAreas.add(dataArea);
				}
				i += length + 3;
				// Parsing stops when the next length byte would lie past the body, or when it is
				// zero. A zero length in any area after the first therefore ends the list.
				if (i + 2 > body.length - 1 || body[i + 2] == 0) {
					i = body.length;
				}
			}
			/**
			 * Sort data areas by order value in descending order. The lower
			 * order values are at final.
			 */
			Collections.sort(dataAreas, new Comparator<PegasusV2DataArea>() {

				@Override
				public int compare(PegasusV2DataArea o1, PegasusV2DataArea o2) {
					// A higher orderValue sorts first. Collections.sort is stable, so areas with
					// equal values, such as those keeping the default 1, stay in wire order.
					if (o1.orderValue() == o2.orderValue()) {
						return 0;
					} else {
						return o1.orderValue() > o2.orderValue() ? -1 : 1;
					}
				}

			});
		}
	}

	public PegasusV2M2SPacketType getType() {
		return type;
	}

	public List<PegasusV2DataArea> getDataAreas() {
		return dataAreas;
	}

	/**
	 * Every data area must be a PegasusV2M2SDataArea, or the cast throws ClassCastException.
	 */
	public List<Pegasus> getPegasusEventsToBeGenerated(PegasusEventGenerationInfo pegasusEventGenerationInfo) {
		List<Pegasus> events = new ArrayList<>();
		for (PegasusV2DataArea dataArea : this.getDataAreas()) {
			PegasusV2M2SDataArea m2sDataArea = (PegasusV2M2SDataArea) dataArea;
			for (Map.Entry<Integer, PegasusV2EventType> entry : m2sDataArea.getPegasusCodeAndEventType().entrySet()) {
				Integer pegasusCode = entry.getKey();
				PegasusV2EventType eventType = entry.getValue();
				Pegasus pegasusEvent = pegasusEventGenerationInfo.getMap().get(pegasusCode);
				// A record is emitted only when the map holds it and its state permits the event;
				// its event type is then set on the shared object.
				if (eventType != null && pegasusEvent != null && eventType.isValidGeneration(pegasusEvent)) {
					pegasusEvent.setEventType(eventType);
					events.add(pegasusEvent);
				}
			}
			if (PegasusV2DataAreaType.GPRS_SIGNAL_LEVEL.equals(dataArea.getType())) {
				PegasusV2M2SGsmSignalLevel signalLevel = (PegasusV2M2SGsmSignalLevel) dataArea;
				// Readings below the minimum mean VIOLATION and all others mean RESTORE: with a
				// minimum of 10, a level of 8 gives VIOLATION and a level of 10 gives RESTORE.
				PegasusV2EventType eventType = signalLevel.getSignalLevel() < pegasusEventGenerationInfo.getMinimumSignalLevel() ? PegasusV2EventType.VIOLATION : PegasusV2EventType.RESTORE;
				// The signal-level event always uses the record keyed 9 in the map.
				Pegasus pegasusEvent = pegasusEventGenerationInfo.getMap().get(9);
				if (eventType != null && pegasusEvent != null && eventType.isValidGeneration(pegasusEvent)) {
					pegasusEvent.setEventType(eventType);
					events.add(pegasusEvent);
				}
			}
		}
		return events;
	}

	public byte[] getData() {
		// Returns a copy, so callers cannot alter the stored bytes.
		return Arrays.clone(this.data);
	}

}
