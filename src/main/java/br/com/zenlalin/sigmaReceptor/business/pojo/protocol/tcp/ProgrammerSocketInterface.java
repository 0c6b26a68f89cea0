package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

/**
 * Bridges a programmer session and the panel connection.
 */
public interface ProgrammerSocketInterface {

	/**
	 * Receives bytes from the panel
	 * 
	 * @param readDataIn
	 */
	void receiveBytesFromPanel(byte[] readDataIn);

	ProtocolWithProgrammerInterface getProtocol();
	
}
