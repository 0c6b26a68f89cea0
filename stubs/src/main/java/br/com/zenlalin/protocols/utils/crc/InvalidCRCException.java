package br.com.zenlalin.protocols.utils.crc;

/** Stand-in for the maker's protocol library: a packet whose CRC does not match. */
public class InvalidCRCException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidCRCException(String message) {
		super(message);
	}
}
