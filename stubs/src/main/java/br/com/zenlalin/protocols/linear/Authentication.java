package br.com.zenlalin.protocols.linear;

/** Stand-in for the maker's Linear HCS library: the panel's MAC and password. */
public class Authentication extends ClientCommand {

	private final String mac;
	private final String password;

	Authentication(String mac, String password) {
		this.mac = mac;
		this.password = password;
	}

	public String getMac() {
		return mac;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public String toString() {
		return "Authentication " + mac;
	}
}
