package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.commandHandler;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.sigmaReceptor.business.factory.UdpProtocolFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOUpdateInterface;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.UdpProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.DscAccount;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.DscAccountIdentifier;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.DscFibroPacket;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.DscFibroReceptionPacket;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.DscFibroResponsePacket;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.DscFibroResponsePacketFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield.DataFieldExtended;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield.sia.DataFieldSIAExtended;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.udp.UdpReceptor;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOCentral;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOGPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOReceptedData;
import br.com.zenlalin.sigmaReceptor.persistence.factory.DAOPool;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.util.ByteArrayUtils;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.exception.CentralNotFoundException;
import br.com.zenlalin.sigmaReceptor.util.exception.DuplicatedCentralException;
import br.com.zenlalin.sigmaReceptor.view.ReceptorsUI;
import br.com.zenlalin.util.I18NUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class DscCommand.
 * 
 */
public abstract class DscCommand {

	/** The Constant STAR_FIRS_BLOCK_CHECKSUM. */
	public static final int STAR_FIRS_BLOCK_CHECKSUM = 5;

	/** The Constant END_FIRST_BLOCK_CHECKSUM. */
	public static final int END_FIRST_BLOCK_CHECKSUM = 19;

	/** The Constant START_SECOND_BLOCK_CHECKSUM. */
	public static final int START_SECOND_BLOCK_CHECKSUM = 21;

	/** The Constant LOGGER. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The packet. */
	private DscFibroPacket packet;

	/** The receptor. */
	private UdpReceptor receptor;

	/** The dao central. */
	private IDAOCentral daoCentral;

	/** The dao received data. */
	private IDAOReceptedData daoReceptedData;

	/** The dao gprs received data. */
	private IDAOGPRSReceptedData daoGprsReceptedData;

	/** The connection. */
	private Connection connection;

	/** The time. */
	private Date time;

	/** The socket. */
	private DatagramSocket socket;

	/**
	 * Instantiates a new dsc command.
	 * 
	 * @param packet
	 *            the packet
	 */
	public DscCommand(DscFibroPacket packet) {
		super();

		// Many methods cast this packet to DscFibroReceptionPacket, so any command that checks the
		// checksum, replies or reads the source address needs a reception packet, or it throws
		// ClassCastException.
		this.packet = packet;
	}

	/**
	 * Execute the command.
	 */
	public abstract void execute();

	/**
	 * Update user interface.
	 * 
	 * @param messages
	 *            the messages
	 */
	void updateUserInterface(String messages) {

		// A multi-line message, such as the reception text plus the response text, becomes
		// separate UI entries, one per line.
		String[] messagesArray = messages.split("\n");

		for (String msg : messagesArray) {
			getUserInterface().addMessage(msg);
		}
	}

	/**
	 * Checks if is valid check sum.
	 * 
	 * @return true, if is valid check sum
	 */
	boolean isValidCheckSum() {

		// Checksum enviado no pacote.
		int checksum = getPacket().getChecksum();

		// Bytes recebidos pelo receptor.
		byte[] data = ((DscFibroReceptionPacket) packet).getReceivedData();

		// Bytes anteriores ao checksum
		// COMECA 5 ATE 19
		byte[] dataBeforeChecksum = Arrays.copyOfRange(data,
				STAR_FIRS_BLOCK_CHECKSUM, END_FIRST_BLOCK_CHECKSUM);

		// Bytes posteriores ao checksum, ate o fim do pacote
		byte[] dataAfterChecksum = Arrays.copyOfRange(data,
				START_SECOND_BLOCK_CHECKSUM, data.length);

		// Sums bytes 5 to 18 and 21 to the end, and skips bytes 0 to 4 and 19 to 20. For a 30-byte
		// packet that is 14 + 9 = 23 bytes. A packet shorter than 21 bytes makes copyOfRange
		// throw, which execute logs as an error instead of reporting a checksum failure.
		byte[] dataForChecksumCalculation = ArrayUtils.addAll(
				dataBeforeChecksum, dataAfterChecksum);

		// Soma os bytes de dados
		long calculatedChecksum = ByteArrayUtils
				.sumValuesInArray(dataForChecksumCalculation);

		// Only the low 16 bits of the sum are compared. For example, a sum of 0x12345 is checked
		// as 0x2345.
		return checksum == (calculatedChecksum & 0xFFFF);

	}

	/**
	 * Initialize.
	 * 
	 * @throws SQLException
	 *             the SQL exception
	 * @throws CentralNotFoundException
	 *             the central not found exception
	 * @throws DuplicatedCentralException
	 *             the duplicated central exception
	 */
	void initialize() throws SQLException, CentralNotFoundException,
			DuplicatedCentralException {

		// All three DAOs share this one connection, so a single commit() covers the writes made
		// through any of them.
		connection = DataBaseConnectionPool.getConnection();

		daoCentral = DAOPool.getInstance().borrowDAOCentral(connection);
		setDaoReceptedData(DAOPool.getInstance().borrowDAOReceptedData(
				connection));
		setDaoGprsReceptedData(DAOPool.getInstance().borrowDAOGPRSReceptedData(
				connection));

		// The time must be loaded before updateTimeLastReceptionAndSim and before any response is
		// built, since both read getTime(). Loading it also looks up the central, so an unknown or
		// duplicated account stops here.
		setTime();

		updateTimeLastReceptionAndSim();

	}

	/**
	 * Update time last reception and sim.
	 * 
	 * @throws SQLException
	 *             the SQL exception
	 */
	public void updateTimeLastReceptionAndSim() throws SQLException {

		// Accounts are keyed by account plus company id, and the company id may be null.
		DscAccountIdentifier identifier = new DscAccountIdentifier(getAccount(),
				getCompanyId());
		DscAccount account = new DscAccount(identifier);
		account.setLastReceptionTime(getTime());

		// Verifica se o campo de dados traz o SIM
		if (this.packet.getDataField() instanceof DataFieldExtended) {
			DataFieldExtended dataField = (DataFieldExtended) packet
					.getDataField();
			account.setSim(dataField.getSim());
		} else if (this.packet.getDataField() instanceof DataFieldSIAExtended) {
			DataFieldSIAExtended dataField = (DataFieldSIAExtended) packet
					.getDataField();
			account.setSim(dataField.getSim());
		}

		// The receptor must be set before this runs.
		account.setPort(getReceptor().getPort());

		// The write is not visible until commit() is called on the shared connection.
		getDaoCentral().updateLastReceptionTime(account,
				ReceptorsUI.getReceptorGPRSInstance().getHashId());
	}

	/**
	 * Send response.
	 * 
	 * @param command
	 *            the command
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public void sendResponse(Command command) throws IOException {

		DatagramPacket responsePacket;

		// The SEQUENCE_RESET path does not go through createResponseDatagramPacket, so subclass
		// overrides of that method, such as the SIA ACK/NACK choice, do not apply to it.
		if (command == Command.SEQUENCE_RESET) {

			responsePacket = createSequenceResetRespondDatagramPack();

		} else {

			responsePacket = createResponseDatagramPacket(command);
		}
		
		System.out.println(responsePacket.getAddress());

		// The socket must be set through setSocket beforehand.
		getSocket().send(responsePacket);

		// The response is logged only after send returns; a failed send throws and skips the log.
		logResponsePacket(command, responsePacket);
	}

	/**
	 * Creates the response datagram packet.
	 * 
	 * @param command
	 *            the command
	 * @return the datagram packet
	 * @throws UnknownHostException
	 *             the unknown host exception
	 * @throws SocketException
	 *             the socket exception
	 */
	DatagramPacket createResponseDatagramPacket(Command command)
			throws UnknownHostException, SocketException {

		DscFibroResponsePacket response = DscFibroResponsePacketFactory
				.createDscFibroResponsePacketInstance(command,
						(DscFibroReceptionPacket) getPacket(), getTime()
								.getTime());

		// The reply goes back to the address and port the received packet came from.
		return new DatagramPacket(response.getBytes(),
				response.getBytes().length, getAddress(), getPort());
	}

	/**
	 * Creates the sequence reset respond datagram pack.
	 * 
	 * @return the datagram packet
	 * @throws UnknownHostException
	 *             the unknown host exception
	 * @throws SocketException
	 *             the socket exception
	 */
	private DatagramPacket createSequenceResetRespondDatagramPack()
			throws UnknownHostException, SocketException {

		DscFibroResponsePacket response = DscFibroResponsePacketFactory
				.createDscFibroResponsePacketInstance(
						Command.SEQUENCE_RESET,
						(DscFibroReceptionPacket) getPacket(), getTime()
								.getTime());

		return new DatagramPacket(response.getBytes(),
				response.getBytes().length, getAddress(), getPort());
	}

	/**
	 * Check if sequence reset command should be sent.
	 * 
	 * @return true, if successful
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	boolean checkIfSequenceResetCommandShouldBeSent() throws IOException {

		return TransmitterAccountManager
				.checkIfSequenceResetCommandShouldBeSent(getPacket());
	}

	/**
	 * Send sequence reset command.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	void sendSequenceResetCommand() throws IOException {

		// The sequence number is reset before the response is sent, so the reset stands even if
		// sending throws.
		TransmitterAccountManager.resetSequenceNumber(getPacket());
		sendResponse(Command.SEQUENCE_RESET);
	}

	/**
	 * Builds the sequence reset message.
	 * 
	 * @return the string
	 */
	String buildSequenceResetMessage() {
		return buildResponseMessage(Command.SEQUENCE_RESET);
	}

	/**
	 * Packet is retransmission.
	 * 
	 * @return true, if successful
	 */
	boolean packetIsRetransmission() {
		return TransmitterAccountManager.checkIfPacketIsRetransmition(getPacket());
	}

	/**
	 * Update account sequence number and source.
	 * 
	 * @param packet
	 *            the packet
	 */
	void updateAccountSequenceNumberAndSource(DscFibroPacket packet) {
		TransmitterAccountManager.updateAccountSequenceNumberAndSource(packet);
	}

	/**
	 * Log error.
	 * 
	 * @param e
	 *            the e
	 */
	void logError(Exception e) {
		// The simple class name in the log line shows which concrete command failed.
		LOGGER.error("DSC FIBRO - " + getClass().getSimpleName() + ":\n"
				+ LogUtils.getExceptionMessage(e));
	}

	/**
	 * Release resources.
	 */
	void releaseResources() {

		// This also runs when initialize never ran, for example on retransmission or checksum
		// failure. Then the connection is null and returnDAO receives null DAOs.
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException ex) {
				LOGGER.error("DSC Fibro - Error releasing connection: "
						+ LogUtils.getExceptionMessage(ex));
			}
		}

		DAOPool.getInstance().returnDAO(daoCentral);
		DAOPool.getInstance().returnDAO(daoGprsReceptedData);
		DAOPool.getInstance().returnDAO(daoReceptedData);
	}

	/**
	 * Commit.
	 * 
	 * @throws SQLException
	 *             the SQL exception
	 */
	void commit() throws SQLException {

		// This commits everything written through the shared connection: last reception time, SIM
		// and inserted events.
		getConnection().commit();
	}

	/**
	 * Gets the user interface.
	 * 
	 * @return the user interface
	 */
	TOUpdateInterface getUserInterface() {

		return TOUpdateInterface.getInstance();
	}

	/**
	 * Retorna o id da company dona do receptor, ou null se o receptor ou a
	 * company nao estiverem definidos.
	 * 
	 * @return the company id
	 */
	public final Long getCompanyId() {

		if (receptor != null && receptor.getCompany() != null) {
			return receptor.getCompany().getId();
		}

		return null;
	}

	/**
	 * Log response packet.
	 * 
	 * @param command
	 *            the command
	 * @param responsePacket
	 *            the response packet
	 */
	void logResponsePacket(Command command, DatagramPacket responsePacket) {

		String header = "DSC Fibro -" + command + " " + "command sent to the "
				+ "transmitter on account " + getAccount() + ":"
				+ responsePacket.getAddress() + ":" + responsePacket.getPort()
				+ ": ";

		// getData() returns the whole buffer, so only getLength() bytes are logged.
		byte[] bytes = Arrays.copyOfRange(responsePacket.getData(), 0,
				responsePacket.getLength());

		LogUtils.logBytesInHexa(header, bytes);
	}

	/**
	 * Builds the response message.
	 * 
	 * @param command
	 *            the command
	 * @return the string
	 */
	String buildResponseMessage(Command command) {

		return I18NUtils.getString(I18N_A_M.DSC_FIBRO_RESPONSE, new Object[] {
				command, getAccount() });
	}

	/**
	 * Report checksum failure.
	 */
	void reportChecksumFailure() {

		// The whole received packet is logged in hex, not just the checksummed range.
		byte[] bytes = ((DscFibroReceptionPacket) packet).getReceivedData();
		String hexa = ByteArrayUtils.convertBytesToHexString(bytes);

		LOGGER.info("DSC Fibro - Checksum failure. Discarting: " + hexa);

		String msg = I18NUtils.getString(I18N_A_M.DSC_CHECKSUM_FAILURE,
				new Object[] { hexa });
		getUserInterface().addMessage(msg);
	}

	/**
	 * Gets the time.
	 * 
	 * @return the time
	 */
	public Date getTime() {
		return time;
	}

	/**
	 * Sets the time.
	 * 
	 * @param time
	 *            the new time
	 */
	public void setTime(Date time) {
		this.time = time;
	}

	/**
	 * Sets the time.
	 * 
	 * @throws SQLException
	 *             the SQL exception
	 * @throws CentralNotFoundException
	 *             the central not found exception
	 * @throws DuplicatedCentralException
	 *             the duplicated central exception
	 */
	private void setTime() throws SQLException, CentralNotFoundException,
			DuplicatedCentralException {
		// The time comes from the database for this central and company, not from the local clock.
		// It is used both as the last reception time and in the response packet.
		setTime(getDaoCentral().getClientTimeByIdCentralAndCompany(
				getAccount(), getCompanyId()));
	}

	/**
	 * Gets the packet.
	 * 
	 * @return the packet
	 */
	public DscFibroPacket getPacket() {
		return packet;
	}

	/**
	 * Sets the packet.
	 * 
	 * @param packet
	 *            the new packet
	 */
	public void setPacket(DscFibroPacket packet) {
		this.packet = packet;
	}

	/**
	 * Gets the account.
	 * 
	 * @return the account
	 */
	final String getAccount() {
		return packet.getAccount();
	}

	/**
	 * Gets the sequence number.
	 * 
	 * @return the sequence number
	 */
	long getSequenceNumber() {
		return packet.getSequenceNumber();
	}

	/**
	 * Gets the port.
	 * 
	 * @return the port
	 */
	public int getPort() {
		return ((DscFibroReceptionPacket) getPacket()).getPort();
	}

	/**
	 * Gets the address.
	 * 
	 * @return the address
	 */
	public InetAddress getAddress() {
		return ((DscFibroReceptionPacket) getPacket()).getAddress();
	}

	/**
	 * Gets the socket address.
	 * 
	 * @return the socket address
	 */
	public SocketAddress getSocketAddress() {
		return ((DscFibroReceptionPacket) getPacket()).getSocketAddress();
	}

	/**
	 * Gets the receptor.
	 * 
	 * @return the receptor
	 */
	public UdpReceptor getReceptor() {
		return receptor;
	}

	/**
	 * Sets the receptor.
	 * 
	 * @param receptor
	 *            the new receptor
	 */
	public void setReceptor(UdpReceptor receptor) {
		this.receptor = receptor;
	}

	/**
	 * Gets the dao central.
	 * 
	 * @return the dao central
	 */
	public IDAOCentral getDaoCentral() {
		return daoCentral;
	}

	/**
	 * Sets the dao central.
	 * 
	 * @param daoCentral
	 *            the new dao central
	 */
	public void setDaoCentral(IDAOCentral daoCentral) {
		this.daoCentral = daoCentral;
	}

	/**
	 * Gets the dao received data.
	 * 
	 * @return the dao received data
	 */
	public IDAOReceptedData getDaoReceptedData() {
		return daoReceptedData;
	}

	/**
	 * Sets the dao received data.
	 * 
	 * @param daoReceptedData
	 *            the new dao received data
	 */
	public void setDaoReceptedData(IDAOReceptedData daoReceptedData) {
		this.daoReceptedData = daoReceptedData;
	}

	/**
	 * Gets the dao gprs received data.
	 * 
	 * @return the dao gprs received data
	 */
	public IDAOGPRSReceptedData getDaoGprsReceptedData() {
		return daoGprsReceptedData;
	}

	/**
	 * Sets the dao gprs received data.
	 * 
	 * @param daoGprsReceptedData
	 *            the new dao gprs received data
	 */
	public void setDaoGprsReceptedData(IDAOGPRSReceptedData daoGprsReceptedData) {
		this.daoGprsReceptedData = daoGprsReceptedData;
	}

	/**
	 * Gets the connection.
	 * 
	 * @return the connection
	 */
	Connection getConnection() {
		return connection;
	}

	/**
	 * Sets the connection.
	 * 
	 * @param connection
	 *            the new connection
	 */
	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Generates a DscAccountIdentifier based on this object packet and
	 * receptor.
	 * 
	 * @return the account identifier
	 */
	public DscAccountIdentifier getAccountIdentifier() {
		return new DscAccountIdentifier(getAccount(), getCompanyId());
	}

	/**
	 * Gets the socket.
	 * 
	 * @return the socket
	 */
	public DatagramSocket getSocket() {
		return socket;
	}

	/**
	 * Sets the socket.
	 * 
	 * @param socket
	 *            the new socket
	 */
	public void setSocket(DatagramSocket socket) {
		this.socket = socket;
	}

	/**
	 * Restoring.
	 */
	protected void restoring() {

		IDAOReceptedData dao = null;
		Connection con = null;
		IDAOCentral daoCentral = null;

		try {
			// This uses its own connection and commit, separate from the one initialize opens, so
			// restoring events stay stored even if later steps fail.
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOReceptedData(con);
			daoCentral = DAOPool.getInstance().borrowDAOCentral(con);

			UdpProtocol protocol = UdpProtocolFactory
					.createNewUdpProtocol(getReceptor());

			Central central = new Central();
			central.setId(getAccount());
			central.setIdCompany(getCompanyId());
			// The Central is built only from the account and company id, with keep-alive enabled.
			central.setKeepAliveEnabled(true);

			protocol.generateRestoringEvents(daoCentral, central, dao);
			con.commit();

		} catch (Exception e) {
			logError(e);
		} finally {
			try {
				// con is null if getConnection threw; the resulting exception is swallowed here.
				con.close();
			} catch (Exception e) {
				// nothing there is to be done
			}
			DAOPool.getInstance().returnDAO(dao);
			DAOPool.getInstance().returnDAO(daoCentral);
		}
	}
}
