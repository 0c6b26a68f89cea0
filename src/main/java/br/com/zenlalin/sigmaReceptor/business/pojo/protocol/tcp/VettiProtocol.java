/*
 * Runs a TCP session with a Vetti alarm panel: it reads length-prefixed frames from the socket,
 * parses them into panel commands, authenticates the panel by MAC address and account, and then
 * routes later messages to a per-customer protocol state. The static state map is shared by every
 * connection. While no state is stored under this session's central id, all messages other than a
 * ConnectionRequest are dropped. Status, arm/disarm and PGM commands are not written to the
 * socket; they are stored as received-data records through a pooled facade, and processCommand
 * later hands them to the matching state. Frames parsed as programmer data go raw to an attached
 * programmer socket.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.protocols.vetti.ArmDisarmPartitionResponse;
import br.com.zenlalin.protocols.vetti.CommandParser;
import br.com.zenlalin.protocols.vetti.ConnectionRequest;
import br.com.zenlalin.protocols.vetti.ConnectionResponse;
import br.com.zenlalin.protocols.vetti.ContactIdEvent;
import br.com.zenlalin.protocols.vetti.KeepAlive;
import br.com.zenlalin.protocols.vetti.LoginResponse;
import br.com.zenlalin.protocols.vetti.PGMControlResponse;
import br.com.zenlalin.protocols.vetti.PanelCommand;
import br.com.zenlalin.protocols.vetti.StatusResponse;
import br.com.zenlalin.protocols.vetti.data.VettiProgrammerData;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSAutenticationFailure;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidEventException;
import br.com.zenlalin.sigmaReceptor.util.exception.ProcessEventException;
import br.com.zenlalin.util.I18NUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.ThreadContext;

public class VettiProtocol extends TcpProtocol implements ProtocolWithProgrammerInterface {

	public static final int ID = 30;
	private static final int ARM = 0;
	private static final int PGM_ACTIVATE = 0;
	/**
	 * Compared with the hex text of a frame's first byte: the value 247 gives "f7", which matches
	 * ignoring case.
	 */
	private static final String KEEP_ALIVE = "F7";
	/**
	 * One parser instance is shared by all connections and threads.
	 */
	private static final CommandParser parser = new CommandParser();
	/**
	 * Keyed by customer id. One state object can sit under several keys, one for each central tied
	 * to the same MAC. Entries are removed in closeReader.
	 */
	private static final Map<Long, VettiProcotolState> state = new ConcurrentHashMap<Long, VettiProcotolState>();
	/**
	 * Stays null until setProgrammerSocket is called; while it is null, programmer data frames are
	 * ignored.
	 */
	private ProgrammerSocketInterface programmerVetti;


	/**
	 * Construtor vazio
	 */
	public VettiProtocol() {

	}

	public VettiProtocol(TcpReceptor receptor) {
		super(receptor);
	}

	@Override
	public Integer getId() {
		return ID;
	}

	@Override
	public void processInput() throws InvalidEventException, IOException {
		byte[] data = readInput();

		// LOG PARA IMPRIMIR O QUE O PAINEL MANDOU
		logger.debug("Recebido " + Arrays.toString(data));
		logger.debug("Recebido HEX " + Utils.toHexString(data));

		PanelCommand parsed = parser.parse(data);
		if (parsed instanceof ConnectionRequest) {
			// Returns the centrals found for the panel's MAC even when the account did not match,
			// so the isIdentified check is what stops a failed login.
			List<Central> centrals = handleAutentication((ConnectionRequest) parsed);
			if (!isIdentified()) return;
			VettiProcotolState procotolState = null;
			// A state already stored under this central id is reused and gets the refreshed
			// central list; otherwise a new state bound to this protocol instance is created.
			if (state.get(getCentralId()) != null) {
				procotolState = state.get(getCentralId());
			} else {
				procotolState = new VettiProcotolState(this);
			}
			procotolState.setCentrals(centrals);
			// Registering the same state under every customer id lets commands addressed to any of
			// these centrals reach this connection.
			for (Central central : centrals) {
				state.put(central.getIdCustomer(), procotolState);
			}
		} else {
			VettiProcotolState protocolState = state.get(getCentralId());
			if (protocolState == null) return;
			if (parsed instanceof KeepAlive) { // Keep Alive
				protocolState.handleKeepAlive();
			} else if (parsed instanceof ContactIdEvent) { // Evento Contact Id
				protocolState.handleEvent(parsed);
			} else if (parsed instanceof LoginResponse) {
				// LOGIN
				protocolState.vettiLoginResponse((LoginResponse) parsed);
			} else if (parsed instanceof StatusResponse) {
				// STATUS GERAL
				protocolState.vettiGeneralStatusResponse(parsed);
			} else if (parsed instanceof ArmDisarmPartitionResponse) {
				// ARM DISARM
				protocolState.vettiArmDisarmPartitionResponse((ArmDisarmPartitionResponse) parsed);
			} else if (parsed instanceof PGMControlResponse) {
				// PGM
				protocolState.vettiPgmControlResponse((PGMControlResponse) parsed);
			} else if (parsed instanceof VettiProgrammerData && programmerVetti != null) {
				this.programmerVetti.receiveBytesFromPanel(data);
			}
		}
	}

	/**
	 * Authentication requires the MAC to have centrals in the receptor's company, and the sent
	 * account must equal one of them by Central equality. On success the matching central is
	 * selected, an identification record is sent once for each central, the session is marked
	 * identified and an OK response goes out. Any exception is logged and wrapped in an
	 * IOException, and the borrowed facade is returned in every case.
	 */
	private List<Central> handleAutentication(ConnectionRequest connection) throws IOException {

		GPRSFacade gprsFacade = null;
		try {
			gprsFacade = FacadePool.getInstance().borrowGPRSFacade();

			String idCentral;

			Long idAutenticationFailure = null;

			idCentral = connection.getAccount();

			getSocketReceptor().setCommunicationMean(connection.getCommunicationMean().toString());

			List<Central> centralsIMEI;
			String macAddress = connection.getMac();
			// The thread name and log context are set from the MAC before the lookup, so log lines
			// written during authentication already carry the panel identifier.
			getSocketReceptor().setName(buildThreadName(macAddress));
			ThreadContext.put("panel_identifier", buildThreadName(macAddress));
			logger.debug("Central/MAC Address: " + idCentral + "/" + macAddress);
			centralsIMEI = gprsFacade.getCentralsByImei(macAddress, getReceptor().getCompany().getId());
			if (centralsIMEI != null && centralsIMEI.size() > 0) {
				Central central = new Central(idCentral, getReceptor().getCompany().getId());

				// validar com o imei e a conta
				if (centralsIMEI.contains(central)) {

					setCentral(centralsIMEI.get(centralsIMEI.indexOf(central)), true);
					// The notified set is cleared and then refilled; the isNotified check skips a
					// central that appears twice in the list.
					clearNotifiedCentrals();
					for (Central c : centralsIMEI) {
						if (!(isNotified(c.getId()))) {
							addNotifiedCentral(c.getId());

							/* GERAÇÃO E ENVIO PARA A INSERÇÃO DA PACOTE */
							GPRSReceptedData gprsData = new GPRSReceptedData(c.getId(), c.getIdCompany(), "TRUE", 0, getReceptor().getPort(), getId());
							processIdentification(gprsData);
							addInterfaceMessage(I18NUtils.getString(I18N_A_M.IDENTIFICATION_PACKET_RECEIVED_ACCOUNT_ARG, new Object[]{c.getId()}));
							addInterfaceMessage(I18NUtils.getString(I18N_A_M.CONFIRMATION_PACKET_SENT_ACCOUNT_ARG, new Object[]{c.getId()}));
						}
					}

					// If updating the communication mean fails, the error is only logged and
					// authentication still succeeds.
					try {
						String mean = getMeioComunicacao();
						if (mean != null) {
							gprsFacade.updateCommunicationMean(getCentralsIds(centralsIMEI), mean);
						}
					} catch (Exception ex) {
						logger.error("", ex);
					}

					String msg = I18NUtils.getString(I18N_A_M.AUTHENTICATION_SUCCESSFULLY_ACCOMPLISHED_ACCOUNT_MAC_ARGS, new Object[]{idCentral, macAddress});
					this.setIdentified(true);
					sendByteResponse(ConnectionResponse.getInstanceOk().getBytes());
					addInterfaceMessage(msg);

				} else {

					// Problema de autenticação!
					GPRSAutenticationFailure failure = new GPRSAutenticationFailure(idCentral, getReceptor().getCompany().getId(), macAddress, 3, getReceptor());

					failure.setId(idAutenticationFailure);
					idAutenticationFailure = gprsFacade.updateGPRSAutenticationFailures(failure, getReceptor().getToUpdateInterface());
					String msg = I18NUtils.getString(I18N_A_M.AUTHENTICATION_DENIED_ACCOUNT_MAC_ARGS, new Object[]{idCentral, macAddress});

					sendByteResponse(ConnectionResponse.getInstanceError().getBytes());
					TcpSocketListener.insertFailure(getSocket(), failure);
					addInterfaceMessage(msg);
				}
			} else {
				// Problema de autenticação!
				GPRSAutenticationFailure failure = new GPRSAutenticationFailure(idCentral, getReceptor().getCompany().getId(), macAddress, 1, getReceptor());

				failure.setId(idAutenticationFailure);
				idAutenticationFailure = gprsFacade.updateGPRSAutenticationFailures(failure, getReceptor().getToUpdateInterface());
				String msg = I18NUtils.getString(I18N_A_M.AUTHENTICATION_DENIED_ACCOUNT_MAC_ARGS, new Object[]{idCentral, macAddress});

				sendByteResponse(ConnectionResponse.getInstanceError().getBytes());
				TcpSocketListener.insertFailure(getSocket(), failure);
				addInterfaceMessage(msg);
			}
			return centralsIMEI;
		} catch (Exception e) {
			logger.error("PEPRO01: " + LogUtils.getExceptionMessage(e));
			throw new IOException(e);
		} finally {
			if (gprsFacade != null) {
				FacadePool.getInstance().returnFacade(gprsFacade);
			}
		}
	}


	/**
	 * Reads one frame. A single keep-alive byte is returned alone. Any other frame has a first
	 * byte, then a length byte L, then L-1 more bytes, for L+1 bytes in all. For example, first
	 * byte 0x20 and L=5 give bytesToRead=6; indexes 0 and 1 are filled at once, and the loop reads
	 * the four remaining bytes into indexes 2 to 5.
	 */
	protected byte[] readInput() throws IOException {
		byte[] messageByte = null;
		int byteValue;
		InputStream inputStream = null;
		try {
			inputStream = getSocket().getInputStream();
			byteValue = getSocket().getInputStream().read();

			// A negative read means the stream has ended.
			if (byteValue < 0) {
				// Alguém fechou o socket.
				throw new IOException(I18NUtils.getString(I18N_N_Z.SOCKET_HAS_BEEN_CLOSED));
			}

			if (isKeepAlive(byteValue)) {
				messageByte = new byte[] { (byte) byteValue };
				return messageByte;
			}
			// read() gives 0 to 255 for the length byte, or -1 at end of stream. In that case
			// bytesToRead is 0, the block is skipped and null is returned.
			int bytesToRead = inputStream.read() + 1;
			if (bytesToRead > 0) {
				messageByte = new byte[bytesToRead];
				int countReadedBytes;
				int count = 2;
				boolean finished = false;
				messageByte[0] = (byte) byteValue;
				messageByte[1] = (byte) (bytesToRead - 1);

				// read may return fewer bytes than requested, so the loop keeps reading until the
				// frame is full.
				while (!finished) {
					countReadedBytes = inputStream.read(messageByte, count, (bytesToRead - count));
					count += countReadedBytes;
					finished = (count == bytesToRead);
				}
			}
			return messageByte;
		} catch (IOException exception) {
			throw exception;
		}
	}

	@Override
	public void processCommand(GPRSReceptedData data) throws ProcessEventException {
		GPRSFacade facade = null;
		try {
			state.get(data.getIdCustomer()).processCommand(data);
		} catch (Exception e) {
			throw new ProcessEventException(e);
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	@Override
	public void processEvent(GPRSReceptedData data) throws SQLException, InvalidEventException {

	}

	private static boolean isKeepAlive(int byteValue) {

		return Integer.toHexString(byteValue).equalsIgnoreCase(KEEP_ALIVE);
	}

	@Override
	public String vettiGeneralStatusCommand(Central central) throws Exception {
		insertCommand(central, new ObjectMapper().writeValueAsString(new Command("STATUS", "")));
		return null;
	}

	@Override
	public String vettiArmDisarmPartitionCommand(Central central, int armCommand, int partitionNumber) throws Exception {
		// An armCommand of 0 gives "ARM"; any other value gives "DISARM".
		String command = armCommand == ARM ? "ARM" : "DISARM";
		insertCommand(central, new ObjectMapper().writeValueAsString(new Command(command, String.valueOf(partitionNumber))));
		return null;
	}

	@Override
	public String vettiPgmActivateDeactivateCommand(Central central, int pgmCommand, int pgmNumber) throws Exception {
		String command = pgmCommand == PGM_ACTIVATE ? "PGM_ACTIVATE" : "PGM_DEACTIVATE";
		// The PGM number is shifted up by one before it is queued, so pgmNumber 0 is stored as
		// "1".
		insertCommand(central, new ObjectMapper().writeValueAsString(new Command(command, String.valueOf((pgmNumber + 1)))));
		return null;
	}

	/**
	 * Wraps the JSON command in a received-data record with value 8 and the default port. The
	 * customer id set on it is the key processCommand later uses to find the state.
	 */
	private void insertCommand(Central central, String command) throws Exception {
		GPRSFacade facade = null;
		try {
			GPRSReceptedData data = new GPRSReceptedData(central.getId(), central.getIdCompany(), command, 8, Config.getDefaultPort(), getId());
			data.setIdCustomer(central.getIdCustomer());
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.insertGPRSReceptedData(data, central);
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Throws a NullPointerException when no state is stored for the client id.
	 */
	public String buildCommand(MySecurityCommand command) throws Exception {
		return state.get(command.getClientId()).buildCommand(command);
	}

	@Override
	public String getMeioComunicacao() {
		return getSocketReceptor().getCommunicationMean();
	}

	@Override
	public void closeReader() {
		VettiProcotolState protocolState = state.remove(getCentralId());
		List<Central> centrals = protocolState == null ? null : protocolState.getCentrals();
		if (centrals != null) {
			for (Central central : centrals) {
				state.remove(central.getIdCustomer());
			}
		}
		try {
			getSocket().getInputStream().close();
		} catch (IOException e) {

		}
	}

	@Override
	public void setProgrammerSocket(ProgrammerSocketInterface programmerSocket) {
		this.programmerVetti = programmerSocket;
	}

	@Override
	public ProgrammerSocketInterface getProgrammerSocket() {
		return this.programmerVetti;
	}

	@Override
	public void sendToPanel(byte[] bytesToPanel) {
		try {
			getSocket().getOutputStream().write(bytesToPanel);
			getSocket().getOutputStream().flush();
			logger.info("Sent to Vetti panel {} data {}", getSocket().getRemoteSocketAddress(), bytesToPanel);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}
}
