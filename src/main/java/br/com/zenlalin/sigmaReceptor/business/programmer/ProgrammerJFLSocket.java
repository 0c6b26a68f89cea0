/*
 * Serves one programmer TCP connection on its own thread and relays programming commands between
 * the programmer and a panel that is already connected to the receptor. run reads each burst of
 * bytes as hex text. It answers keep-alives and connection openers itself. For command frames it
 * finds the target panel by serial number or IMEI, using a pooled GPRSFacade and the
 * TcpSocketListener registry. Once found, the panel's protocol holds a back reference to this
 * object, so replies from the panel arrive in receiveBytesFromPanel and go back out on the same
 * socket. The programmer type, panel identifier and protocol persist across frames.
 */
package br.com.zenlalin.sigmaReceptor.business.programmer;

import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.ProgrammerSocketInterface;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.ProtocolWithProgrammerInterface;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.SocketReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpSocketListener;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100.JflActive100ProgrammerV5;
import br.com.zenlalin.sigmaReceptor.enumeration.JFLProgrammerType;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.sigmaReceptor.util.exception.CentralNotFoundException;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidEventException;
import br.com.zenlalin.util.I18NUtils;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each accepted socket gets its own instance and thread; the thread ends only when an exception
 * leaves the read loop.
 */
public class ProgrammerJFLSocket extends Thread implements ProgrammerSocketInterface {
	Logger LOGGER = LogManager.getLogger();

	// Header bytes
	private static final byte[] JFL_HEADER_BYTES = "JFL".getBytes();

	// Tags
	private static final String INITIALIZE_CONNECTION_ACTIVE = "455850524553"; // "EXPRES"
	private static final String INITIALIZE_CONNECTION_M300 = "50524F475241"; // "PROGRA"
	private static final String AUTHENTICATION_ACTIVE = "CC";
	private static final String AUTHENTICATION_M300 = "CD";
	private static final String COMMAND_SEND_ACTIVE = "B3";
	private static final String COMMAND_SEND_M300 = "B4";
	/**
	 * Has the same value as COMMAND_SEND_ACTIVE but is compared with the first comma-separated
	 * field of a frame, while COMMAND_SEND_ACTIVE is compared with the second.
	 */
	private static final String COMMAND_HEADER = "B3";
	/**
	 * Hex of the field separator byte; run splits the frame's hex text on these two characters.
	 */
	private static final String SPLIT_STRING = "2C";

	// ACK
	private static final String KEEP_ALIVE = "40";
	/**
	 * Single-byte authentication replies: E6 means centrals matched but no live panel protocol
	 * exists; D5 means the search found no central; C7 means the panel was found, and C7 also
	 * acknowledges a connection opener.
	 */
	private static final String NAK_PANEL_DISCONNECTED = "E6";
	private static final String NAK_PANEL_NOT_FOUND = "D5";
	private static final String ACK_PANEL_FOUND = "C7";

	private Socket socket;
	/**
	 * True only while the latest lookup produced a protocol. It decides whether a read failure is
	 * logged as a normal disconnect and whether the panel's back reference is cleared on exit.
	 */
	private boolean connected = false;
	/**
	 * Identifier of the latest lookup. It is compared to skip a new search when the same panel is
	 * addressed again, and its bytes prefix the responses built by
	 * writeActiveResponseToProgrammer.
	 */
	private String panelIdentifier = null;
	private ProtocolWithProgrammerInterface protocolWithProgrammerInterface = null;
	/**
	 * Stays NONE until the first recognised frame. Frames starting with byte 123 set
	 * LINHA_MONITORADA; otherwise the hex length of the first command frame picks the type. The
	 * type also chooses a serial-number or an IMEI search.
	 */
	private JFLProgrammerType programmerType = JFLProgrammerType.NONE;
	/**
	 * Built from the latest frame whose fourth byte is -81; receiveBytesFromPanel needs it to wrap
	 * panel replies.
	 */
	private JflActive100ProgrammerV5 jflActive100ProgrammerV5;

	public ProgrammerJFLSocket(Socket socket) {
		this.socket = socket;
	}

	@Override
	public void run() {
		try {
			while (true) {
				// readInput blocks until bytes arrive and throws when the stream ends; the loop is
				// left only by an exception.
				String hex = readInput();

				hex = hex.trim();
				String log = "";
				// Logs the signed values of the hex text's characters, not of the raw bytes. For
				// example, hex "40" logs "52, 48" once the trailing ", " is cut below.
				for (byte b : hex.getBytes("ISO8859-1")) {
					log += String.valueOf(b) + ", ";
				}
				if (log.length() > 1) {
					log = log.substring(0, log.length() - 2);
				}

				LOGGER.info("JFLSocket.run: Bytes Recebidos JFLProgramador (via " + socket + "): " + log);
				LOGGER.info("JFLSocket.run: Received from JFLProgramador: " + hex);

				// The keep-alive is echoed with the header, and continue skips the remaining
				// branches.
				if (KEEP_ALIVE.equals(hex)) {
					LOGGER.debug("Keep alive");
					writeHexToProgrammer(KEEP_ALIVE);
					continue;
				} else if (INITIALIZE_CONNECTION_ACTIVE.equals(hex) || INITIALIZE_CONNECTION_M300.equals(hex)) {
					LOGGER.debug("JFLSocket.run: Inicio conexão");
					writeHexToProgrammer(ACK_PANEL_FOUND);
				} else if (123 == Utils.hexToByteArray(hex)[0]) {
					programmerType = JFLProgrammerType.LINHA_MONITORADA;

					byte[] bytes = Utils.hexToByteArray(hex);

					LOGGER.debug("JFLSocket.run.JflActive100ProgrammerV5: " + hex);

					// After a protocol is stored, no further lookup is made here, even if a later
					// frame names another panel. A CentralNotFoundException is not caught in run,
					// so it ends the connection through the generic catch.
					if (protocolWithProgrammerInterface == null) {
						getProtocolByPanelIdentifier(programmerType.getPanelIdentifier(bytes));
					}

					// Only frames with -81 as the fourth byte are processed. Each one builds a new
					// parser, and the bytes returned by processCommand are forwarded to the panel.
					if (-81 == bytes[3]) {
						this.jflActive100ProgrammerV5 = new JflActive100ProgrammerV5(Utils.hexToByteArray(hex));

						handleSendActive100(jflActive100ProgrammerV5.processCommand());
					} else {
						LOGGER.debug("JFLSocket.run.JflActive100ProgrammerV5: Command not found: " + hex);
					}
				} else {
					// For example, hex "B32CCC2C..." splits into header "B3" and info "CC", which
					// is an authentication request.
					String[] infos = hex.split(SPLIT_STRING);
					String command = "";
					String commandHeader = "";
					String commandInfo = "";
					String commandImei = "";

					if (infos.length > 0) {
						commandHeader = infos[0];

						if (infos.length > 1) {
							commandInfo = infos[1];
						}
					}

					if (COMMAND_HEADER.equals(commandHeader)) {
						// The type is inferred from the total hex length only on the first command
						// frame and then kept for the connection.
						if (JFLProgrammerType.NONE.equals(programmerType)) {
							programmerType = JFLProgrammerType.getType(hex.length());
						}

						// The programmer type cuts both the identifier and the command from the
						// whole hex text, not from the split fields.
						commandImei = programmerType.getPanelIdentifier(hex);
						command = programmerType.getCommand(hex);

						if (commandInfo != null) {
							// Authentication resolves the panel and replies with one ACK or NAK
							// byte. A send forwards bytes to the panel and replies nothing here.
							// Other values are ignored.
							switch (commandInfo) {
								case AUTHENTICATION_ACTIVE:
								case AUTHENTICATION_M300:
									handlePanelAuthenticationM300(commandImei);
									break;
								case COMMAND_SEND_ACTIVE:
								case COMMAND_SEND_M300:
									handleSendM300(command);
									break;
								default:
									break;
							}
						}
					} else
						LOGGER.warn("JFLSocket.run: Unkown data received");
				}
			}
		} catch (IOException e) {
			// After a panel was found, a read failure is an ordinary programmer disconnect and is
			// logged at info; before that, it is logged as an error.
			if (connected)
				LOGGER.info("JFLSocket.run: JFLProgramador desconectado: " + e.getMessage());
			else
				LOGGER.error(e.getMessage());
		} catch (Exception e) {
			LOGGER.error("JFLSocket.run: " + LogUtils.getExceptionMessage(e));
		} finally {
			// Clears the panel's back reference so the panel protocol stops routing replies here.
			// This happens only when the latest lookup succeeded.
			if (this.protocolWithProgrammerInterface != null && connected)
				protocolWithProgrammerInterface.setProgrammerSocket(null);

			try {
				// Closing a Socket's input stream closes the socket itself.
				if (this.socket != null && !this.socket.isClosed())
					this.socket.getInputStream().close();
			} catch (IOException ex) {
				LOGGER.error("JFLSocket.run: Problema para fechar socket " + ex.getMessage());
			}
		}
	}

	/**
	 * When no panel protocol is stored, the bytes are dropped with a warning and the programmer
	 * gets no reply.
	 */
	private void handleSendActive100(byte[] processCommand) {
		if (protocolWithProgrammerInterface != null) {
			LOGGER.debug("JFLSocket.handleSendActive100: Command sent: " + Utils.toHexString(processCommand));
			protocolWithProgrammerInterface.sendToPanel(processCommand);
		} else
			LOGGER.warn("JFLSocket.handleSendActive100: Command not sent: " + Utils.toHexString(processCommand) + ", panel not found");
	}

	/**
	 * Decodes the hex command cut by programmerType and forwards the bytes unchanged.
	 */
	private void handleSendM300(String command) {
		if (protocolWithProgrammerInterface != null) {
			LOGGER.debug("JFLSocket.handleSendM300: Command sent: " + command);
			protocolWithProgrammerInterface.sendToPanel(Utils.hexToByteArray(command));
		} else
			LOGGER.warn("JFLSocket.handleSendM300: Command not sent: " + command + ", panel not found");
	}

	/**
	 * A null protocol covers two cases: centrals matched but none is live, or the search failed
	 * with any other exception. Both are answered with NAK_PANEL_DISCONNECTED.
	 */
	private void handlePanelAuthenticationM300(String commandImei) {
		try {
			getProtocolByPanelIdentifier(commandImei);

			if (protocolWithProgrammerInterface == null) {
				LOGGER.debug("JFLSocket.handlePanelAuthentication: Panel not connected");
				writeHexToProgrammer(NAK_PANEL_DISCONNECTED);
			} else {
				LOGGER.debug("JFLSocket.handlePanelAuthentication: Panel found");
				writeHexToProgrammer(ACK_PANEL_FOUND);
			}
		} catch (CentralNotFoundException e) {
			LOGGER.debug("JFLSocket.handlePanelAuthentication: Panel not found exception");
			writeHexToProgrammer(NAK_PANEL_NOT_FOUND);
		}
	}

	private void writeHexToProgrammer(String res) {
		writeToProgrammer(Utils.hexToByteArray(res), true);
	}

	/**
	 * Public so the panel side can answer through this socket. The bytes sent are the header, then
	 * the stored panelIdentifier's bytes, then res decoded from hex.
	 */
	public void writeActiveResponseToProgrammer(String res) {
		writeToProgrammer(Utils.hexToByteArray(Utils.toHexString(panelIdentifier.getBytes()) + res), true);
	}

	public void writeM300ResponseToProgrammer(String res) {
		writeToProgrammer(Utils.hexToByteArray(res), false);
	}

	/**
	 * Writes and flushes in one call. Write errors are only logged, so callers cannot tell whether
	 * the programmer received the bytes. The second log line shows res without the header.
	 */
	public void writeToProgrammer(byte[] res, boolean addHeader) {
		try {
			byte[] response = null;

			if (addHeader) {
				// ArrayUtils.addAll returns a new array, so the shared header constant is not
				// modified.
				response = JFL_HEADER_BYTES;
				response = ArrayUtils.addAll(response, res);
			} else
				response = res;

			LOGGER.info("JFLSocket.writeToBytesProgrammer: " + ArrayUtils.toString(response));

			LOGGER.info("JFLSocket.writeToHexProgrammer: " + Utils.toHexString(res));

			this.socket.getOutputStream().write(response);
			this.socket.getOutputStream().flush();
		} catch (IOException e) {
			LOGGER.error("JFLSocket.writeToProgrammerError: " + e.getMessage());
		}
	}

	private void getProtocolByPanelIdentifier(String commandDestinationIdentifier) throws CentralNotFoundException {
		// Caso não tenha identificado ainda ou mudou a identificação da central.
		if (this.protocolWithProgrammerInterface == null || (this.panelIdentifier == null || !this.panelIdentifier.equals(commandDestinationIdentifier))) {
			this.panelIdentifier = commandDestinationIdentifier;
			this.protocolWithProgrammerInterface = this.getProtocolFromSocketReceptor(commandDestinationIdentifier);
		}

		// Whether or not a search ran, this object is registered again as the protocol's
		// programmer socket, and connected follows the result.
		if (this.protocolWithProgrammerInterface != null) {
			this.protocolWithProgrammerInterface.setProgrammerSocket(this);
			this.connected = true;
		} else
			this.connected = false;
	}

	/**
	 * Returns the protocol of the first central that has a live SocketReceptor speaking
	 * ProtocolWithProgrammerInterface. It returns null when none has one, or on any failure other
	 * than CentralNotFoundException, which is thrown only for an empty search result.
	 */
	private ProtocolWithProgrammerInterface getProtocolFromSocketReceptor(String commandDestinationIdentifier) throws CentralNotFoundException {
		try {
			String processCentralIdentifier = commandDestinationIdentifier;
			// For example, the identifier "123ÿÿ" is searched as "123".
			if (commandDestinationIdentifier.contains("ÿ"))
				processCentralIdentifier = commandDestinationIdentifier.replace("ÿ", "");

			LOGGER.info("JFLSocket.getProtocolFromSocketReceptor: tentando autenticar com o imei/serial: " + processCentralIdentifier);

			// Próxima autenticação é feita assim. Mandando o serial do Active100 ou o Imei M300 e o sigma irá responder
			// com qual a central que esta conectada no servidor
			ProtocolWithProgrammerInterface protocolWithProgrammer = null;

			// Busca todas as centrais por serial ou imei
			List<Central> centrais = getCentralByProgrammerType(processCentralIdentifier);

			if (centrais.size() > 0) {
				for (Central c : centrais) {
					// Procura dentre todas as centrais retornada a que possui uma conexão existente
					SocketReceptor socketReceptor = TcpSocketListener.getSocketReceptorByCentral(c);

					if (socketReceptor != null && socketReceptor.getProtocol() instanceof ProtocolWithProgrammerInterface) {
						if (protocolWithProgrammer == null) {
							protocolWithProgrammer = (ProtocolWithProgrammerInterface) socketReceptor.getProtocol();
						} else {
							// Only the company of the kept protocol is compared, so a second match
							// in the same company is ignored silently.
							if (!c.getIdCompany().equals(protocolWithProgrammer.getCentral().getIdCompany())) {
								// Mantém a primeira central encontrada
								LOGGER.warn("JFLSocket.getProtocolFromSocketReceptor: Centrais com mesmo IMEI-MAC conectados para empresas diferentes: (Conta 1: " + c.getId()
										+ ", Empresa 1: " + c.getIdCompany() + ") / (Conta 2: " + protocolWithProgrammer.getCentral().getId() + ", Empresa 2: "
										+ protocolWithProgrammer.getCentral().getIdCompany() + ")");
							}
						}
					}
				}
			} else
				throw new CentralNotFoundException();
			return protocolWithProgrammer;
		} catch (CentralNotFoundException e) {
			throw e; // answered NAK_PANEL_NOT_FOUND
		} catch (Exception e) {
			LOGGER.error("JFLSocket.getProtocolFromSocketReceptor: exception: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Borrows a facade and returns it in finally, even when the search throws. LINHA_MONITORADA
	 * searches by serial number and every other type by IMEI. A CentralNotFoundException from the
	 * facade becomes a null list.
	 */
	private List<Central> getCentralByProgrammerType(String processCentralIdentifier) throws Exception {
		GPRSFacade facade = null;

		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			switch (programmerType) {
				case LINHA_MONITORADA:
					return facade.getCentralsBySerialNumber(processCentralIdentifier, null);
				default:
					return facade.getCentralsByImei(processCentralIdentifier, null);
			}
		} catch (CentralNotFoundException ex) {
			LOGGER.error("JFLSocket.getCentralByProgrammerType: central não encontrada");
			return null;
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Reads 10-byte chunks until a read comes back short or no bytes are immediately available,
	 * then joins them into one burst. Frames are therefore delimited by arrival timing, not by a
	 * length field.
	 */
	private String readInput() throws IOException, Exception {
		byte[] data = null;

		try {
			byte[] buffer = new byte[10];
			int numBytesRead = 0;
			List<byte[]> listBytes = new ArrayList<byte[]>();

			do {
				buffer = new byte[10];
				numBytesRead = this.socket.getInputStream().read(buffer, 0, 10);
				listBytes.add(buffer);
			} while (numBytesRead == 10 && this.socket.getInputStream().available() > 0);

			// A count of -1 means the stream ended. It becomes an IOException so run treats it as
			// a disconnect.
			if (numBytesRead > -1) {
				// Full chunks before the last one count 10 bytes each, plus the last read. For
				// example, 3 chunks with 4 bytes in the last give 2*10+4 = 24.
				data = new byte[(listBytes.size() - 1) * 10 + numBytesRead];
				for (int i = 0; i < listBytes.size() - 1; i++) {
					byte[] b = listBytes.get(i);
					System.arraycopy(b, 0, data, i * 10, b.length);
				}

				byte[] b = listBytes.get(listBytes.size() - 1);
				for (int k = 0; k < numBytesRead; k++) {
					data[(listBytes.size() - 1) * 10 + k] = b[k];
				}
			} else
				throw new IOException(I18NUtils.getString(I18N_N_Z.SOCKET_HAS_BEEN_CLOSED));

			return Utils.toHexString(data);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			// Non-IO failures are wrapped as InvalidEventException, which also ends run's loop.
			throw new InvalidEventException(e);
		}
	}

	/**
	 * The panel protocol calls this with raw panel bytes. They are wrapped by the latest binary
	 * parser and sent without the header.
	 */
	@Override
	public void receiveBytesFromPanel(byte[] bytes) {
		writeToProgrammer(this.jflActive100ProgrammerV5.encapsulate(bytes), false);
	}

	@Override
	public ProtocolWithProgrammerInterface getProtocol() {
		return protocolWithProgrammerInterface;
	}
}
