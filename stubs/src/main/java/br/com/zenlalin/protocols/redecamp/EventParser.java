package br.com.zenlalin.protocols.redecamp;

import java.nio.charset.StandardCharsets;

/*
 * Stand-in for the maker's Redecamp library: written from this program's calls (RedecampProtocol).
 *
 * Wire format (designed plainly on Contact ID; one ASCII message per UDP datagram of at most 23 bytes):
 *   event      'E' AAAA MT Q XYZ GG CCC S CR   (18 bytes)
 *   keep-alive 'K' AAAA S CR                   (7 bytes)
 *   AAAA account, MT message type ("18" or "98"), Q qualifier (1 new event, 3 restore, 6 previous),
 *   XYZ event code, GG partition, CCC zone or user, S Contact ID check digit: the values of all
 *   characters from AAAA to S ('0' worth 10, '1'-'9' their value, 'B'-'F' 11-15) add up to a multiple of 15.
 *   Bytes after CR are ignored (the receptor hands over its whole buffer).
 * The receiver answers every datagram with ACK (one byte 0x06).
 */
public class EventParser {

	public static final char EVENT = 'E';
	public static final char KEEP_ALIVE = 'K';
	public static final char CR = '\r';
	public static final int EVENT_LENGTH = 16;
	public static final int KEEP_ALIVE_LENGTH = 5;

	/**
	 * @return the event or keep-alive, or null when the bytes are not a Redecamp message.
	 * @throws InvalidCheckSumException when the check digit does not match.
	 */
	public AbstractEvent parse(byte[] packet) throws InvalidCheckSumException {
		String text = new String(packet, StandardCharsets.US_ASCII);
		int end = text.indexOf(CR);
		if (end < 1) {
			return null;
		}
		char type = text.charAt(0);
		String message = text.substring(1, end);
		int length = type == EVENT ? EVENT_LENGTH : type == KEEP_ALIVE ? KEEP_ALIVE_LENGTH : -1;
		if (message.length() != length || !message.matches("[0-9B-F]+")) {
			return null;
		}
		int sum = 0;
		for (char c : message.toCharArray()) {
			sum += c == '0' ? 10 : Character.digit(c, 16);
		}
		if (sum % 15 != 0) {
			throw new InvalidCheckSumException("Redecamp: invalid check digit in " + type + message);
		}
		String account = message.substring(0, 4);
		if (type == KEEP_ALIVE) {
			return new KeepAliveEvent(account);
		}
		return new ContactIdEvent(account, message.substring(6, 10), message.substring(10, 12), message.substring(12, 15));
	}
}
