/*
 * Serves one programmer TCP connection for a Vetti panel on its own thread. run keeps reading
 * whatever bytes arrive, and the first batch is taken as a link request: a 6-byte MAC at offset 3
 * and a hash from offset 9 are used to look up the panel. Once linked, byte 2 of each batch
 * decides the action: a keep-alive is answered, a close ends the session, and anything else is
 * forwarded to the panel. Bytes from the panel come back through receiveBytesFromPanel and are
 * written straight to the socket. Whenever the session ends, the panel's reference to this socket
 * is cleared and running drops to false.
 */
package br.com.zenlalin.sigmaReceptor.business.programmer;

import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.ProgrammerSocketInterface;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.ProtocolWithProgrammerInterface;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.VettiProtocol;
import br.com.zenlalin.sigmaReceptor.business.programmer.vetti.ProgrammerLinkVetti;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.sigmaReceptor.util.exception.CentralNotFoundException;
import br.com.zenlalin.util.I18NUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProgrammerVettiSocket extends Thread implements ProgrammerSocketInterface {

	private static final Logger LOGGER = LogManager.getLogger();
	private final Socket programmerSocket;
	private boolean running = true;
	private InputStream inputStream;
	/**
	 * Stays null until a link request succeeds, and doDecode uses that null to tell the first
	 * batch from later ones.
	 */
	private VettiProtocol vettiPanel;
	// Commands
	private static final byte KEEP_ALIVE = (byte) 0xAB;
	private static final byte CLOSE_CONNECTION = (byte) 0xAD;

	// Responses
	private static final byte[] KEEP_ALIVE_RESPONSE = { 0x02, 0x04, (byte) 0xAB, (byte) 0x80, (byte) 0xAD };
	/**
	 * Each reply is written whole, and its byte at index 2 matches the command it answers (0xAB
	 * for keep-alive, 0xAD for closing).
	 */
	private static final byte[] CLOSING = { 0x02, 0x04, (byte) 0xAD, (byte) 0x80, (byte) 0xD3 };
	private static final byte[] LINK_SUCCESS = { 0x02, 0x04, (byte) 0xAA, (byte) 0x80, (byte) 0xB8 };

	public ProgrammerVettiSocket(Socket socket) {
		this.programmerSocket = socket;
	}

	@Override
	public void receiveBytesFromPanel(byte[] bytes) {
		try {
			writeToProgrammer(bytes);
		} catch (IOException ex) {
			LOGGER.error(ex);
		}
	}

	@Override
	public ProtocolWithProgrammerInterface getProtocol() {
		return null;
	}

	@Override
	public void run() {
		try {
			// The stream is fetched once and kept in a field because readInput reads from it on
			// every pass of the loop.
			inputStream = programmerSocket.getInputStream();
			while (running) {
				byte[] data = readInput();
				if (data != null) {
					doDecode(data);
				}
			}
		} catch (IOException e) {
			LOGGER.warn("Programmer Vetti {}", e.getMessage());
		} catch (Exception ex) {
			LOGGER.error("Fail to read Vetti socket {}", ex);
		}finally{
			try {
				programmerSocket.close();
			} catch (IOException ex) {
				LOGGER.warn("Fail to close Vetti socket after exeption");
			}
			if (vettiPanel != null) {
				vettiPanel.setProgrammerSocket(null);
			}
		}
	}

	private void doDecode(byte[] data) throws Exception {
		LOGGER.info("Received from programmer Vetti {} - {}", data.length, data);
		if (vettiPanel == null) {
			linkVettiProgrammerToPanel(data);
			return;
		}
		// Without this check, reading data[2] on a batch of one or two bytes would throw and end
		// the whole session.
		if (data.length < 3) {
			LOGGER.warn("Receveid only {}", data);
			return;
		}

		switch (data[2]) {
		case KEEP_ALIVE:
			sendKeepAlive();
			break;
		case CLOSE_CONNECTION:
			closeConnection();
			break;
		default:
			vettiPanel.sendToPanel(data);
			break;
		} 
	}

	public void linkVettiProgrammerToPanel(byte[] data) throws Exception {
		// Offsets 3 to 8 must exist for the MAC, so fewer than 9 bytes ends the connection instead
		// of linking.
		if (data.length < 9) {
			LOGGER.warn("Receveid only {}", data);
			closeConnection();
			return;
		}
		String mac = extractMac(data);
		String hash = extractHash(data);

		ProgrammerLinkVetti link = new ProgrammerLinkVetti(programmerSocket);
		try {
			vettiPanel = link.find(mac, hash);
			// The panel is handed this object only after the lookup succeeds, and the success
			// reply is sent last.
			vettiPanel.setProgrammerSocket(this);
			writeToProgrammer(LINK_SUCCESS);
		} catch (CentralNotFoundException e) {
			LOGGER.info("Vetti panel doesn't found!");
			closeConnection();
		}
	}

	public String extractHash(byte[] data) {
		// If the batch is shorter than 41 bytes, copyOfRange pads the 32-byte range with zeros;
		// for example, 20 bytes give 11 real bytes plus 21 zeros.
		byte[] range = Arrays.copyOfRange(data, 9, 41);
		return Utils.toHexString(range);		
	}

	protected String extractMac(byte[] data) {
		byte [] mac = new byte [6];
		System.arraycopy(data, 3, mac, 0, mac.length);
		return Utils.toHexString(mac);
		
	}
	/**
	 * CLOSING must be written before the socket is closed, because a write on a closed socket
	 * throws.
	 */
	private void closeConnection() throws IOException {
		writeToProgrammer(CLOSING);
		programmerSocket.close();
		if (vettiPanel != null) {
			vettiPanel.setProgrammerSocket(null);
		}
		running = false;
	}

	private void sendKeepAlive() throws IOException {
		writeToProgrammer(KEEP_ALIVE_RESPONSE);
	}

	/**
	 * Returns the bytes that arrived together, up to 255, not a parsed frame. It returns null for
	 * a lone zero byte or a closed socket and throws once the stream ends.
	 */
	public byte[] readInput() throws IOException {
		if (programmerSocket.isClosed()) {
			if (vettiPanel != null) {
				vettiPanel.setProgrammerSocket(null);
			}
			running = false;
			return null;
		}
		int received;
		// The single-byte read blocks until data arrives, so the loop in run never spins on an
		// idle link.
		received = inputStream.read();
		if (received == -1) {
			throw new IOException(I18NUtils.getString(I18N_N_Z.SOCKET_HAS_BEEN_CLOSED));
		}
		
		if (received == 0) {
			return null;
		}

		//Allocate more bytes than we need normally
		ByteBuffer data = ByteBuffer.allocate(255);
		data.put((byte) (received));
		byte[] chunk = new byte[100];
		int length = inputStream.read(chunk, 0, Math.min(chunk.length, data.remaining()));
		if (length > 0) {
			data.put(chunk, 0, length);
		}
		// Reading goes on only while the last read filled the whole 100-byte chunk. For example, 1
		// + 100 + 100 gives 201 bytes, then min(100, 54) lets at most 54 more in, which caps the
		// total at 255.
		while (length == chunk.length && data.hasRemaining()) {
			length = inputStream.read(chunk, 0, Math.min(chunk.length, data.remaining()));
			if (length > 0) {
				data.put(chunk, 0, length);
			}
		}
		if (data.position() == 0) //Not have any byte
		{
			return null;
		}

		//get chunk of bytes that fit our needs
		byte[] dst = new byte[data.position()];
		System.arraycopy(data.array(), 0, dst, 0, dst.length);
		return dst;
	}

	private void writeToProgrammer(byte[] data) throws IOException {
		programmerSocket.getOutputStream().write(data);
		// The flush after every write pushes short replies out at once instead of leaving them
		// buffered.
		programmerSocket.getOutputStream().flush();
		LOGGER.info("Sent to Vetti Programmer {} data {}", programmerSocket.getRemoteSocketAddress(), data);
	}
}
