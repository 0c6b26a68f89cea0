package br.com.zenlalin.protocols.linear;

/** Stand-in for the maker's Linear HCS library: a packet the panel sends (see {@link Parser}). */
public abstract class ClientCommand {

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
