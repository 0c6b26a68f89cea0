package br.com.zenlalin.protocols.linear;

import br.com.zenlalin.protocols.utils.Utils;
import br.com.zenlalin.protocols.utils.crc.InvalidCRCException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * Stand-in for the maker's Linear HCS library: written from this program's calls. The vendor's wire format is not
 * known here; this is the plain format both sides of this stand-in speak.
 *
 * Packet (both directions):
 *   STX 0x02 | LEN (1 byte = bytes of CODE + DATA) | CODE (1 byte) | DATA | CRC (2 bytes, big-endian)
 *   CRC = CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF) over LEN, CODE and DATA.
 *   A packet with a wrong CRC, no STX, a LEN beyond the input or DATA of the wrong size for its CODE raises
 *   InvalidCRCException. One read may hold several packets: parse() and the is...() tests look at the first one,
 *   parseEvents() reads the events of all of them.
 *
 * Panel -> receptor:
 *   0x01 AUTHENTICATION  MAC (6 bytes, read as 12 upper-case hex digits, = DBCENTRAL.IMEI) + password (ASCII, the rest)
 *   0x02 KEEP_ALIVE      no data
 *   0x03 TOTAL_EVENTS    number of stored events (2 bytes, big-endian), the answer to QUERY_TOTAL_EVENTS
 *   0x04 STORED_EVENT    one event record, the answer to ITERATE_EVENTS
 *   0x05 EVENT           one or more event records, sent live
 * Receptor -> panel:
 *   0x81 ACK                 answer to KEEP_ALIVE
 *   0x82 QUERY_TOTAL_EVENTS  no data
 *   0x83 ITERATE_EVENTS      0x00 = first stored event, 0x01 = next stored event
 *   0x84 MARK_EVENT_AS_READ  the panel drops the live events it sent last
 *   0x85 ACTIVATE_RELAY      receptor type, receptor number, output (1 byte each), time in seconds (2 bytes,
 *                            big-endian, 0xFFFF = none given: the output's own time), generate event (0/1)
 * A refused authentication is answered with the bare ASCII text "Negado" (no packet) and the connection closed.
 *
 * Event record, 15 bytes:
 *   event code (4 ASCII, e.g. "E130") | device serial (4 bytes, read as 8 upper-case hex digits) |
 *   block (2 ASCII, trailing spaces dropped) | unity (2 bytes, big-endian) | receptor type | receptor number | output
 */
public class Parser {

	static final int STX = 0x02;
	static final int AUTHENTICATION = 0x01;
	static final int KEEP_ALIVE = 0x02;
	static final int TOTAL_EVENTS = 0x03;
	static final int STORED_EVENT = 0x04;
	static final int EVENT = 0x05;
	static final int ACK = 0x81;
	static final int QUERY_TOTAL_EVENTS = 0x82;
	static final int ITERATE_EVENTS = 0x83;
	static final int MARK_EVENT_AS_READ = 0x84;
	static final int ACTIVATE_RELAY = 0x85;
	private static final int MAC_SIZE = 6;
	private static final int RECORD_SIZE = 15;

	public boolean isEventPacket(byte[] data) {
		int code = body(data, 0)[0];
		return code == STORED_EVENT || code == EVENT;
	}

	public boolean isIterareEventResponse(byte[] data) {
		return body(data, 0)[0] == STORED_EVENT;
	}

	public List<Event> parseEvents(byte[] data) {
		List<Event> events = new ArrayList<>();
		for (int offset = 0; offset < data.length;) {
			byte[] body = body(data, offset);
			offset += body.length + 4;
			if (body[0] == STORED_EVENT || body[0] == EVENT) {
				for (int i = 1; i < body.length; i += RECORD_SIZE) {
					events.add(event(body, i));
				}
			}
		}
		return events;
	}

	public ClientCommand parse(byte[] data) {
		byte[] body = body(data, 0);
		switch (body[0]) {
			case AUTHENTICATION:
				String mac = Utils.toHexString(Arrays.copyOfRange(body, 1, 1 + MAC_SIZE));
				return new Authentication(mac, new String(body, 1 + MAC_SIZE, body.length - 1 - MAC_SIZE, StandardCharsets.US_ASCII));
			case KEEP_ALIVE:
				return new KeepAlive();
			case TOTAL_EVENTS:
				return new QueryTotalEventsResponse((short) (((body[1] & 0xFF) << 8) | (body[2] & 0xFF)));
			default:
				return null;
		}
	}

	public ServerCommand getAck() {
		return new ServerCommand(ACK) {
		};
	}

	public ServerCommand getMarkEventAsRead() {
		return new ServerCommand(MARK_EVENT_AS_READ) {
		};
	}

	private static Event event(byte[] body, int i) {
		Event event = new Event();
		event.event = new String(body, i, 4, StandardCharsets.US_ASCII);
		event.serial = Utils.toHexString(Arrays.copyOfRange(body, i + 4, i + 8));
		event.block = new String(body, i + 8, 2, StandardCharsets.US_ASCII).stripTrailing();
		event.unity = ((body[i + 10] & 0xFF) << 8) | (body[i + 11] & 0xFF);
		event.receptorTypeCode = body[i + 12] & 0xFF;
		event.numReceptor = body[i + 13] & 0xFF;
		event.output = body[i + 14] & 0xFF;
		return event;
	}

	/** CODE + DATA of the packet at offset, checked. */
	private static byte[] body(byte[] data, int offset) {
		int length = data.length > offset + 1 ? data[offset + 1] & 0xFF : 0;
		if (length == 0 || data[offset] != STX || data.length < offset + length + 4) {
			throw new InvalidCRCException("Malformed Linear packet");
		}
		int end = offset + 2 + length;
		if (crc(data, offset + 1, end) != (((data[end] & 0xFF) << 8) | (data[end + 1] & 0xFF))) {
			throw new InvalidCRCException("Invalid Linear packet CRC");
		}
		int code = data[offset + 2];
		int size = length - 1;
		if (code == AUTHENTICATION && size < MAC_SIZE || code == TOTAL_EVENTS && size != 2 || code == STORED_EVENT && size != RECORD_SIZE
				|| code == EVENT && (size == 0 || size % RECORD_SIZE != 0)) {
			throw new InvalidCRCException("Linear packet of the wrong size");
		}
		return Arrays.copyOfRange(data, offset + 2, end);
	}

	static byte[] frame(int code, byte[] data) {
		byte[] packet = new byte[data.length + 5];
		packet[0] = STX;
		packet[1] = (byte) (data.length + 1);
		packet[2] = (byte) code;
		System.arraycopy(data, 0, packet, 3, data.length);
		int crc = crc(packet, 1, packet.length - 2);
		packet[packet.length - 2] = (byte) (crc >> 8);
		packet[packet.length - 1] = (byte) crc;
		return packet;
	}

	private static int crc(byte[] bytes, int from, int to) {
		int crc = 0xFFFF;
		for (int i = from; i < to; i++) {
			crc ^= (bytes[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}
}
