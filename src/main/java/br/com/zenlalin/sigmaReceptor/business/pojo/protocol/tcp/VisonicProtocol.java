/*
 * Reads raw bytes from the socket and turns them into a string; a "+++" payload is only printed,
 * empty input is ignored, and any other input goes to the VisonicPacketParser. The parser returns
 * the centrals found in the input, and the socket is registered with each of them. The parser also
 * builds the replies written back: an ack on success, a "duh" reply for an unsupported SIA id or a
 * bad CRC, and a nack for an unsynchronized timestamp. The constructor casts the receptor to
 * VisonicReceptor, so it needs that receptor type.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.visonic.VisonicPacketParser;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.VisonicReceptor;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidCRCException;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidEventException;
import br.com.zenlalin.sigmaReceptor.util.exception.SiaIdNotSupportedException;
import br.com.zenlalin.sigmaReceptor.util.exception.TimestampNotSynchronizedException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.bouncycastle.crypto.CryptoException;

public class VisonicProtocol extends TcpProtocol {

	public static final int ID = 19;
	public static final String CRYPTO_START = "[";

	/**
	 * Built once per protocol instance. It supplies both the decoded centrals and every reply
	 * string this class writes.
	 */
	VisonicPacketParser parser;
	/**
	 * Set after the first non-null central list, so each socket is identified only once per
	 * protocol instance.
	 */
	boolean identified;
	public VisonicProtocol(TcpReceptor receptor) {
		super(receptor);
		
		parser = new VisonicPacketParser((VisonicReceptor) receptor);
	}

	@Override
	public void processInput() throws InvalidEventException, IOException {
		
		try {
			// Decoded with the platform default charset.
			String input = new String(this.readBytesFromInput());
			if (input.equals("+++"))
				System.out.println("Recebido +++");
			else if (!input.equals("")) {
				// The ack is sent only after parsing and identification both succeed; a parser
				// exception skips the ack and lands in one of the catches below.
				List<Central> list = parser.processInput(input);
				identifySocketAccount(list);
				sendAck();
			}
		} catch (SiaIdNotSupportedException | InvalidCRCException e) {
			sendDuh();
		} catch (TimestampNotSynchronizedException e) {
			sendNack();
		} catch (Exception e) {
			// Any other failure is rethrown as a new IOException, including an IOException or
			// CryptoException raised while sending the ack.
			throw new IOException();			
		}
		
    }
	
	private void identifySocketAccount(List<Central> list) {
	
		// A null list leaves identified false, so a later input can still identify the socket.
		if (list != null && !identified) {
			
			for (Central c : list) 
				TcpSocketListener.identifyClient(getSocket(), c, false);			

			identified = true;
		}
		
	}

	@Override
	public Integer getId() {
		
		return ID;
		
	}

	@Override
	public void processEvent(GPRSReceptedData gPRSReceptedData) throws SQLException, InvalidEventException {
		
		throw new UnsupportedOperationException("Not supported yet.");
		
	}

	@Override
	public void closeReader() {

		try {
			this.getSocket().getInputStream().close();
		} catch (IOException e) {			
			logger.error(LogUtils.getExceptionMessage(e));
		}
		
	}

	private void sendAck() throws IOException, CryptoException {

		write("", parser.getAck().getBytes());

	}

	private void sendDuh() throws IOException {

		write("", parser.getDuh().getBytes());

	}	
	
	private void sendNack() throws IOException {

		write("NACK: ", parser.getNack().getBytes());
	}
	
	private void write(String description, byte[] bytes) throws IOException {
		
		logger.debug(description + ": " + new String(bytes));
		
		this.getSocket().getOutputStream().write(bytes);		

	}	

}
