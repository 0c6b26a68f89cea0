/*
 * Base for JFL panel protocols that can pair with a programmer connection. Subclasses forward
 * panel bytes to it through getProgrammerSocket, and the write helpers do nothing while no
 * programmer is attached. sendToPanel lets the programmer reach the panel over this protocol's own
 * socket.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.business.programmer.ProgrammerJFLSocket;

import java.net.Socket;

public abstract class JFLProtocol extends TcpProtocol implements ProtocolWithProgrammerInterface {
	public String IMEI = null;
	private ProgrammerJFLSocket jflSocket;
	
	public JFLProtocol() {
		super();
	}
	public JFLProtocol(TcpReceptor rec) {
		super(rec);
	}
	public JFLProtocol(TcpReceptor rec, Socket s) {
		super(rec, s);
	}
	@Override
	public ProgrammerJFLSocket getProgrammerSocket() {
		return jflSocket;
	}
	
	public void writeActiveToJFLProgrammer(String response) {
		if (jflSocket != null)
			jflSocket.writeActiveResponseToProgrammer(response);
	}
	
	public void writeM300ToJFLProgrammer(String response) {
		if (jflSocket != null)
			jflSocket.writeM300ResponseToProgrammer(response);
	}

	public abstract void handleResponseToJFLProgrammer(String response);
	@Override
	public void setProgrammerSocket(ProgrammerSocketInterface programmerSocket) {
		// Only a ProgrammerJFLSocket fits here; another implementation fails the cast with
		// ClassCastException.
		jflSocket = (ProgrammerJFLSocket)programmerSocket;
	}
	
	@Override
	public void sendToPanel(byte[] bytes) {
		sendByteResponse(bytes);
	}
}
