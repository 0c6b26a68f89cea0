package br.com.zenlalin.protocols.redecamp;

// Stand-in for the maker's Redecamp library: written from this program's calls.
/** A Redecamp message whose Contact ID check digit does not match. */
public class InvalidCheckSumException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidCheckSumException(String message) {
		super(message);
	}
}
