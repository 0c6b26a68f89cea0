// Stand-in for the maker's Vetti protocol library: written from its callers in this program.
package br.com.zenlalin.protocols.vetti;

/** Contact ID message ACCT MT QXYZ GG CCC S; the event is E/R (Q 3 = restore) + XYZ, e.g. "E130". */
public class ContactIdEvent extends PanelCommand {

	private final String account;
	private final String event;
	private final String partition;
	private final String auxiliary;

	private ContactIdEvent(String digits) {
		account = digits.substring(0, 4);
		event = (digits.charAt(6) == '3' ? "R" : "E") + digits.substring(7, 10);
		partition = digits.substring(10, 12);
		auxiliary = digits.substring(12, 15);
	}

	/** Null when the message is not 16 digits with a valid Contact ID checksum (sum of digits, 0 counting 10, a multiple of 15). */
	static ContactIdEvent parse(String message) {
		if (message.length() != 16) {
			return null;
		}
		int sum = 0;
		for (char c : message.toCharArray()) {
			int digit = Character.digit(c, 16);
			if (digit < 0) {
				return null;
			}
			sum += digit == 0 ? 10 : digit;
		}
		return sum % 15 == 0 ? new ContactIdEvent(message.replace('A', '0')) : null;
	}

	public String getAccount() {
		return account;
	}

	public String getEvent() {
		return event;
	}

	public String getPartition() {
		return partition;
	}

	public String getAuxiliary() {
		return auxiliary;
	}
}
