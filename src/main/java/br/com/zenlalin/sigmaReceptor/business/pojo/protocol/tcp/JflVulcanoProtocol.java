/*
 * Variant of the Active-20 TCP protocol that changes only packet framing and GPRS info handling. A
 * header character sets how many bytes a package has, and GPRS info goes to the byte-based
 * handler.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.JflVulcanoReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;

import java.net.Socket;

public class JflVulcanoProtocol extends JFLActive20Protocol {

	public static final int ID = 25;
	
	/**
	 * Without arguments a JflVulcanoReceptor is created and set; the other constructors defer to
	 * the parent.
	 */
	public JflVulcanoProtocol() {
		setReceptor(new JflVulcanoReceptor());
	}

	public JflVulcanoProtocol(TcpReceptor rec) {
		super(rec);
	}

	public JflVulcanoProtocol(TcpReceptor rec, Socket socket) {
		super(rec, socket);
	}
	
	// Package length for each header byte; -1 for unknown headers
	@Override
	public int getNumBytesPackage(char c) {
		switch (c) {
		case '@':
			return 1;
		case 'P':
			return 68;
		// This header is written as a Unicode escape because it lies outside printable ASCII.
		case '\u0093':
			return 9;
		case '$':
			return 16;
		case '!':
			return 30;
		case 'D':
			return 1;
		default:
			return -1;
		}
	}
	
	@Override
	protected void handleCommandGPRSInfo(String paramsString) {
		handleGprsInfoBytes(paramsString);
	}

}
