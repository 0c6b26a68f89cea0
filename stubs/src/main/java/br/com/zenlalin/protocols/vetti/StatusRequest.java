// Stand-in for the maker's Vetti protocol library: written from its callers in this program.
package br.com.zenlalin.protocols.vetti;

public class StatusRequest extends ServerCommand {

	private static final StatusRequest INSTANCE = new StatusRequest();

	public static StatusRequest getInstance() {
		return INSTANCE;
	}

	@Override
	public byte[] getBytes() {
		return frame(CommandParser.STATUS);
	}
}
