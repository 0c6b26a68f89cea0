// Stand-in for the maker's Vetti protocol library: written from its callers in this program.
package br.com.zenlalin.protocols.vetti;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The panel's 4-char password; null (no password known) goes as four 0x00 bytes. */
public class Login extends ServerCommand {

	private final byte[] password;

	public Login(String password) {
		this.password = Arrays.copyOf(password == null ? new byte[0] : password.getBytes(StandardCharsets.US_ASCII), 4);
	}

	@Override
	public byte[] getBytes() {
		return frame(CommandParser.LOGIN, password);
	}
}
