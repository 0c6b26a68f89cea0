/*
 * Ethernet and GPRS connection kinds, each paired with a one-letter command code returned by
 * getCommand.
 */
package br.com.zenlalin.sigmaReceptor.enumeration;

public enum ConnectionType {

	ETHERNET("E"), GPRS("G");

	private String command;

	private ConnectionType(String command) {
		this.command = command;
	}

	public String getCommand() {
		return command;
	}

}
