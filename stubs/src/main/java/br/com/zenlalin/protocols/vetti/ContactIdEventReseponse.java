// Stand-in for the maker's Vetti protocol library: written from its callers in this program.
package br.com.zenlalin.protocols.vetti;

public class ContactIdEventReseponse extends ServerCommand {

	private static final ContactIdEventReseponse OK_RESPONSE = new ContactIdEventReseponse();

	public static ContactIdEventReseponse getInstanceOk() {
		return OK_RESPONSE;
	}

	@Override
	public byte[] getBytes() {
		return frame(CommandParser.CONTACT_ID, (byte) OK);
	}
}
