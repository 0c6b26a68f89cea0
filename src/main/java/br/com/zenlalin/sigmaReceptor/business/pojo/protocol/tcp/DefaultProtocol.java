/*
 * Protocol with ID 0 whose input, event and reader hooks do nothing.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidEventException;

import java.io.IOException;

public class DefaultProtocol extends TcpProtocol {

	public static Integer ID = 0;

	@Override
	public Integer getId() {
		return ID;
	}

	@Override
	public void processInput() throws InvalidEventException, IOException {
		// Não executa nada.
	}

	@Override
	public void processEvent(GPRSReceptedData data) {
		// Não executa nada.
	}

	/**
	 * Returns -1 for every header.
	 */
	public int getNumBytesPackage(char header) {
		return -1;
	}

	@Override
	public void closeReader() {

	}

}
