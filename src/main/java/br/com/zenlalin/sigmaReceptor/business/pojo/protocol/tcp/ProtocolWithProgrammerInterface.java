package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.Central;

/**
 * A protocol whose connection a programmer session can send through.
 */
public interface ProtocolWithProgrammerInterface {

	/**
	 * Sets the session socket instance
	 * 
	 * @param programmerSocketInterface
	 */
	void setProgrammerSocket(ProgrammerSocketInterface programmerSocketInterface);

	ProgrammerSocketInterface getProgrammerSocket();

	/**
	 * Sends the bytes to the connected panel
	 * 
	 * @param data
	 */
	void sendToPanel(byte[] data);

	/**
	 * @return the connected central
	 */
	Central getCentral();

}
