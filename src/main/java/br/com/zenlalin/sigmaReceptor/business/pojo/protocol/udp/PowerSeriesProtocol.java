/*
 * Runs the server side of a UDP session with PowerSeries alarm panels, keeping one
 * PowerSeriesAttributes per remote address and port in a static map shared by every instance. Each
 * datagram enters through processPacket, then process picks the decryption key from the connection
 * status, and receiveData dispatches on the parsed application layer, replying through write to
 * the sender of the last received packet. The handshake moves WAITING_CONNECTION to
 * SENT_OPEN_SESSION (after the IMEI matches centrals in the database), then to SENT_REQUEST_ACCESS
 * and READY as keys and acks are exchanged. Partition statuses become MySecurity responses, and
 * commands from the application server (message type 8) go out through writeMySecurity to the
 * address stored in the attribute. The socket and datagramPacket fields are overwritten on each
 * processPacket call, so replies follow whichever packet arrived last on this instance.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.protocols.powerseries.Ack;
import br.com.zenlalin.protocols.powerseries.ApplicationLayer;
import br.com.zenlalin.protocols.powerseries.ApplicationLayerWithAppSequence;
import br.com.zenlalin.protocols.powerseries.CommandError;
import br.com.zenlalin.protocols.powerseries.EncapsulatedPackets;
import br.com.zenlalin.protocols.powerseries.KeepAlive;
import br.com.zenlalin.protocols.powerseries.OpenSession;
import br.com.zenlalin.protocols.powerseries.Packet;
import br.com.zenlalin.protocols.powerseries.Partition;
import br.com.zenlalin.protocols.powerseries.PartitionsStatus;
import br.com.zenlalin.protocols.powerseries.PowerSeries;
import br.com.zenlalin.protocols.powerseries.RequestAccess;
import br.com.zenlalin.protocols.powerseries.TransportLayer;
import br.com.zenlalin.protocols.utils.PowerSeriesUtils;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.MySecurityCommandFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.factory.MySecurityCommandResponseFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSAutenticationFailure;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommandResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.powerseries.PowerSeriesAttributes;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpSocketListener;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.PartitionStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.udp.PowerSeriesNEOReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.udp.UdpReceptor;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOCentral;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOGPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOReceptedData;
import br.com.zenlalin.sigmaReceptor.persistence.factory.DAOPool;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.sigmaReceptor.util.exception.ProcessEventException;
import br.com.zenlalin.sigmaReceptor.view.ReceptorsUI;
import br.com.zenlalin.util.I18NUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PowerSeriesProtocol extends UdpProtocol
{
    /**
     * Protocol identifier passed as the protocol id of the GPRSReceptedData built in handleImei.
     */
    public static final int ID = 28;
    
    /**
     * Values of PowerSeriesAttributes.connectionStatus: receiveData and processAck move a session
     * from WAITING_CONNECTION through SENT_OPEN_SESSION and SENT_REQUEST_ACCESS to READY, and
     * process picks the decryption key from it.
     */
    public static final int WAITING_CONNECTION = 0;
    public static final int SENT_OPEN_SESSION = 1;
    public static final int SENT_REQUEST_ACCESS = 2;
    public static final int READY = 3;
    
    /**
     * Returned by getPacketMaxSize.
     */
    public static final int PACKAGE_MAX_SIZE = 1024;
    
    /**
     * Replaced on every processPacket call and by processMySecurityCommand through setSocket; both
     * write and writeMySecurity send through getSocket, so they use whichever socket was stored
     * last.
     */
    private DatagramSocket socket;
    /**
     * Last datagram received by this instance; write addresses its replies to this packet's
     * address and port, and getPort reads it, so both need processPacket to have run first because
     * the field starts null.
     */
    private DatagramPacket datagramPacket;
    
    /**
     * Static map from a central to its protocol handler, filled only through setCentralProtocol.
     */
    private static Map<Central, UdpProtocol> centralProtocol = Collections.synchronizedMap(new ConcurrentHashMap<Central, UdpProtocol>());
    /**
     * Session state keyed by the sender's address and port, so a panel that reconnects from a new
     * port gets a fresh entry; handleImei prunes older entries for the same central, while
     * processMySecurityCommand and buildCommand search the values by customer id.
     */
    private static Map<SocketAddress, PowerSeriesAttributes> attributes = Collections.synchronizedMap(new HashMap<SocketAddress, PowerSeriesAttributes>());
    
    /**
     * Id returned by the last authentication-failure update, fed back into the next failure record
     * this instance creates for a refused IMEI.
     */
    private Long idAutenticationFailure = null;
    
    Logger logger = LogManager.getLogger();
    
    /**
     * Receives the MySecurity responses built in processPartitionStatus.
     */
    protected MySecurityCommandFacade mySecurityCommandFacade = new MySecurityCommandFacade();
    
    public PowerSeriesProtocol()
    {
	super();
	setReceptor(new PowerSeriesNEOReceptor());
    }
    
    public PowerSeriesProtocol(UdpReceptor receptor)
    {
	super();
	
	setReceptor(receptor);
    }
    
	/**
	 * Stores the socket and packet for later replies, finds or creates the state for the sender's
	 * address, logs the payload, and hands both to process.
	 */
	@Override
	public void processPacket(DatagramPacket packet, DatagramSocket datagramSocket)
	{
		this.socket = datagramSocket;
		this.datagramPacket = packet;
	
		PowerSeriesAttributes attribute = attributes.get(packet.getSocketAddress());
		
		if (attribute == null)
		{
		    attribute = new PowerSeriesAttributes(packet.getAddress(), packet.getPort());
		    attributes.put(packet.getSocketAddress(), attribute);
		}
		// The payload is logged through trim, so trailing zero bytes left in the receive buffer do
		// not appear in the logged bytes or hex.
		logger.info(packet.getSocketAddress().toString() + " " + attribute.getCentralImei() + " RECEIVED BYTES: " + Arrays.toString(trim(packet.getData())));
		logger.info(packet.getSocketAddress().toString() + " " + attribute.getCentralImei() + " RECEIVED HEX: " + Utils.toHexString(trim(packet.getData())));
	
		process(packet, attribute);
	}
    
    /**
     * Wraps the raw bytes in a Packet whose key depends on the handshake step: none while waiting,
     * the central's IMEI repeated four times after the open session, and the server's own random
     * key once request access has been sent; any exception is logged and swallowed, so a bad
     * datagram never reaches the socket listener.
     */
    public void process(DatagramPacket packet, PowerSeriesAttributes attribute)
    {
	try
	{
	    // Checks the buffer of the datagram, not the received length, so this is true whenever the
	    // buffer has any capacity.
	    if (ArrayUtils.isNotEmpty(packet.getData()))
	    {
		switch (attribute.connectionStatus)
		{
		case WAITING_CONNECTION:
		    this.receiveData(new Packet(packet.getData()), attribute);
		    break;
		case SENT_OPEN_SESSION:
		    // getCentral is set by handleImei before the state becomes SENT_OPEN_SESSION; a
		    // central with a blank access code makes every packet in this state be dropped without
		    // a reply.
		    if (StringUtils.isNotBlank(attribute.getCentral().getPowerSeriesAccessCode()))
		    {
			this.receiveData(new Packet(packet.getData(), PowerSeriesUtils.replicate(attribute.getCentral().getIMEI(), 4), true), attribute);
		    }
		    break;
		case SENT_REQUEST_ACCESS:
		case READY:
		    this.receiveData(new Packet(packet.getData(), attribute.getMyEncryptKey(), false), attribute);
		    break;
		}
	    }
	}
	catch (Exception e)
	{
	    logger.error(LogUtils.getExceptionMessage(e));
	}
    }
    
    /**
     * Decide o que deve ser feito com o comando recebido
     * 
     * @param packet
     * @param attribute
     * @throws IOException
     * @throws Exception
     */
    private void receiveData(Packet packet, PowerSeriesAttributes attribute) throws IOException, Exception
    {
	PowerSeries powerSeriesPackage;
	
	// A packet that fails to parse restarts the session through synchronize instead of throwing,
	// so a panel out of step gets a fresh open-session command.
	try
	{
	    powerSeriesPackage = PowerSeriesUtils.parse(packet);
	}
	catch (Exception e)
	{
	    synchronize(attribute);
	    return;
	}
	
	TransportLayer transportLayer = powerSeriesPackage.getTransportLayer();
	// The panel sequence is stored before validation so later replies echo it; a packet that fails
	// validatePacketSequence is dropped with no ack.
	attribute.setPanelSequence(transportLayer.getSequenceNumber());
	
	if (!attribute.validatePacketSequence(attribute.getPanelSequence()))
	{
	    return;
	}
	
	if (transportLayer.containsAplicationLayer())
	{
	    
	    ApplicationLayer applicationLayer = powerSeriesPackage.getTransportLayer().getApplicationLayer();
	    
	    if (applicationLayer instanceof OpenSession)
	    {
		// handleImei loads the centrals for this IMEI; when none match, the state stays
		// WAITING_CONNECTION and the panel gets no reply at all.
		handleImei(powerSeriesPackage.getImei(), attribute);
		
		if (CollectionUtils.isNotEmpty(attribute.getCentrals()) && attribute.getCentrals().size() > 0)
		{
		    attribute.connectionStatus = SENT_OPEN_SESSION;
		    
		    OpenSession openSession = (OpenSession) applicationLayer;
		    
		    // Order matters: the panel's OpenSession is acked with its own app sequence, that
		    // sequence is then adopted so nextAppSequenceNumber continues from it, and only then
		    // is the server's open-session command sent.
		    this.sendPacketAck(openSession, attribute);
		    
		    attribute.setAppSequenceNumber(openSession.getAppSequence());
		    
		    byte[] open = PowerSeriesUtils.getOpenSessionCommand(attribute.getPanelSequence(), attribute.nextSequenceNumber(), attribute.nextAppSequenceNumber());
		    write(open);
		}
	    }
	    else if (applicationLayer instanceof Ack)
	    {
		// processAck may advance the state and send its own low ack, so in SENT_OPEN_SESSION or
		// SENT_REQUEST_ACCESS two low acks go out for one Ack.
		this.processAck(transportLayer, applicationLayer, attribute);
		this.sendLowAck(attribute, transportLayer.getRemoteSequenceNumber(), transportLayer.getSequenceNumber());
	    }
	    else if (applicationLayer instanceof RequestAccess)
	    {
		// The panel's key is stored before sendPacketAck because the non-OpenSession ack is built
		// with getPanelEncryptKey; the 32-character random key generated next is sent in the
		// request-access command and used by process to decrypt every later packet.
		attribute.connectionStatus = SENT_REQUEST_ACCESS;
		
		this.sendLowAck(attribute, transportLayer.getRemoteSequenceNumber(), transportLayer.getSequenceNumber());
		
		RequestAccess requestAccess = (RequestAccess) applicationLayer;
		
		attribute.setPanelEncryptKey(requestAccess.getServerKey());
		attribute.setAppSequenceNumber(requestAccess.getAppSequence());
		
		this.sendPacketAck(requestAccess, attribute);
		
		attribute.setMyEncryptKey(br.com.zenlalin.protocols.utils.Utils.generateRandomString(32));
		
		byte[] requestAccessCommand = PowerSeriesUtils.getRequestAccessCommand(
		    attribute.getPanelSequence(), attribute.nextSequenceNumber(), attribute.nextAppSequenceNumber(), attribute.getPanelEncryptKey(), attribute.getMyEncryptKey(),
		    PowerSeriesUtils.replicate(attribute.getCentral().getPowerSeriesAccessCode(), 4));
		
		write(requestAccessCommand);
	    }
	    else if (applicationLayer instanceof PartitionsStatus)
	    {
		// The status is published before the low ack is sent, so a failure in the facade leaves
		// this packet unacknowledged.
		this.processPartitionStatus(transportLayer, applicationLayer, attribute);
		this.sendLowAck(attribute, transportLayer.getRemoteSequenceNumber(), transportLayer.getSequenceNumber());
	    }
	    else if (applicationLayer instanceof KeepAlive)
	    {
		this.handleKeepAlive(attribute);
		this.sendLowAck(attribute, transportLayer.getRemoteSequenceNumber(), transportLayer.getSequenceNumber());
	    }
	    else if (applicationLayer instanceof CommandError)
	    {
		this.sendLowAck(attribute, transportLayer.getRemoteSequenceNumber(), transportLayer.getSequenceNumber());
		
		// Outside READY a command error restarts the handshake through synchronize; in READY it is
		// only acknowledged.
		if (attribute.connectionStatus != READY)
		{
		    synchronize(attribute);
		}
	    }
	    else if (applicationLayer instanceof EncapsulatedPackets)
	    {
		// Only PartitionsStatus and Ack inner layers are processed, but a low ack is sent once per
		// inner layer of any type, so three inner layers produce three low acks.
		for (ApplicationLayer innerAppLayer : ((EncapsulatedPackets) applicationLayer).getApplicantionLayers())
		{
		    if (innerAppLayer instanceof PartitionsStatus)
		    {
			this.processPartitionStatus(transportLayer, innerAppLayer, attribute);
		    }
		    
		    else if (innerAppLayer instanceof Ack)
		    {
			this.processAck(transportLayer, innerAppLayer, attribute);
		    }
		    
		    this.sendLowAck(attribute, transportLayer.getRemoteSequenceNumber(), transportLayer.getSequenceNumber());
		}
	    }
	    else if (attribute.connectionStatus == READY)
	    {
		this.sendLowAck(attribute, attribute.currentSequenceNumber(), attribute.getPanelSequence());
		
		String partitionStatusCommand = partitionStatusCommand(attribute);
		
		attribute.setAwaitingResponse("");
		
		write(Utils.hexToByteArray(partitionStatusCommand));
	    }
	}
	else
	{
	    // A packet without an application layer only gets a low ack with the current server and
	    // panel sequences.
	    this.sendLowAck(attribute, attribute.currentSequenceNumber(), attribute.getPanelSequence());
	}
    }
    
    /**
     * @throws Exception
     */
    public void processAck(TransportLayer transportLayer, ApplicationLayer applicationLayer, PowerSeriesAttributes attribute) throws Exception
    {
	if (attribute.connectionStatus == SENT_OPEN_SESSION)
	{
	    this.sendLowAck(attribute, transportLayer.getRemoteSequenceNumber(), transportLayer.getSequenceNumber());
	}
	
	if (attribute.connectionStatus == SENT_REQUEST_ACCESS)
	{
	    attribute.connectionStatus = READY;
	    
	    this.sendLowAck(attribute, transportLayer.getRemoteSequenceNumber(), transportLayer.getSequenceNumber());
	}
	
	Ack ack = (Ack) applicationLayer;
	
	if (ack.getAppSequence().toLowerCase().equals(attribute.getAwaitingResponse().toLowerCase()))
	{
	    String partitionStatusCommand = this.partitionStatusCommand(attribute);
	    
	    attribute.setAwaitingResponse("");
	    
	    write(Utils.hexToByteArray(partitionStatusCommand));
	}
    }
    
    /**
     * @param transportLayer
     * @param applicationLayer
     * @throws Exception
     */
    public void processPartitionStatus(TransportLayer transportLayer, ApplicationLayer applicationLayer, PowerSeriesAttributes attribute) throws Exception
    {
	MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstance(
	    attribute.getCentrals(), getPartitionStatusForMySecurity(((PartitionsStatus) applicationLayer).getPartitions()),
	    new MySecurityCommandType[] { MySecurityCommandType.ARM, MySecurityCommandType.DISARM, MySecurityCommandType.STATUS }, ReceptorType.POWER_SERIES);
	
	mySecurityCommandFacade.updateMySecurityResponse(mySecurityResponse);
    }
    
    /**
     * @param attribute
     * @throws IOException
     * @throws Exception
     */
    public void synchronize(PowerSeriesAttributes attribute) throws IOException, Exception
    {
	attribute.resetCommunication();
	
	byte[] open = PowerSeriesUtils.getOpenSessionCommand(attribute.getPanelSequence(), attribute.currentSequenceNumber(), attribute.nextAppSequenceNumber());
	write(open);
    }
    
    /**
     * Keeps only enabled partitions and maps armed to 1 and anything else to 0; partitions 1
     * (enabled, armed) and 2 (disabled) give a single status for partition 1 with value 1.
     */
    public List<PartitionStatus> getPartitionStatusForMySecurity(List<Partition> partitions)
    {
	List<PartitionStatus> status = new ArrayList<PartitionStatus>();
	
	for (Partition partition : partitions)
	{
	    if (partition.isEnabled())
	    {
		status.add(new PartitionStatus(partition.getId().intValue(), partition.isArmed() ? 1 : 0));
	    }
	}
	
	return status;
    }
    
    /**
     * Handles connection with a central using its IMEI.
     * 
     * @param input
     * @param attribute
     */
    public void handleImei(String input, PowerSeriesAttributes attribute)
    {
	GPRSFacade facade = null;
	IDAOCentral dao = null;
	Connection con = null;
	String msg = null;
	
	try
	{
	    con = DataBaseConnectionPool.getConnection();
	    dao = DAOPool.getInstance().borrowDAOCentral(null);
	    dao.setConnection(con);
	    
	    facade = FacadePool.getInstance().borrowGPRSFacade();
	    
	    List<Central> centralsAccount = dao.getPowerSeriesCentralsByImei(input, getReceptor().getCompanyId());
	    
	    if ((centralsAccount != null) && (centralsAccount.size() > 0))
	    {
		// The notified list is cleared first, so isNotified only sees customer ids added in this
		// loop; two centrals with the same customer id produce a single identification.
		clearNotifiedCentrals(attribute);
		
		attribute.setIdentified(true);
		
		for (Central c : centralsAccount)
		{
		    if (!attribute.isNotified(c.getIdCustomer().toString()))
		    {
			attribute.addNotifiedCentral(c.getIdCustomer().toString());
			c.setReceptorGprsInstanceId(ReceptorsUI.getReceptorGPRSInstance().getHashId());
			GPRSReceptedData data = new GPRSReceptedData(c.getId(), c.getIdCompany(), "TRUE", 0, getReceptor()
			    .getPort(), ID);
			data.setIdCustomer(c.getIdCustomer());
			// Passing a null connection makes processIdentification open, commit and close its own
			// connection, apart from the one used for the lookup.
			this.processIdentification(data, null);
			
			this.addInterfaceMessage(I18NUtils.getString(I18N_A_M.IDENTIFICATION_PACKET_RECEIVED_ACCOUNT_ARG, new Object[] { c.getId() }));
			this.addInterfaceMessage(I18NUtils.getString(I18N_A_M.CONFIRMATION_PACKET_SENT_ACCOUNT_ARG, new Object[] { c.getId() }));
		    }
		}
		
		attribute.setCentrals(centralsAccount);
		
		// Removes the older sessions, from any address, whose central has the same id as the first
		// match, so commands found by customer id reach only the newest connection.
		Iterator<PowerSeriesAttributes> attrIterator = attributes.values().iterator();
		while(attrIterator.hasNext()) {
		    PowerSeriesAttributes nextAttr = attrIterator.next();
		    if (nextAttr != attribute && nextAttr.getCentral() != null && nextAttr.getCentral().getId().equals(centralsAccount.get(0).getId())) {
			attrIterator.remove();
		    }
		}
		
		// The first central becomes the session's main central, whose access code and IMEI process
		// and the request-access step use.
		attribute.setCentral(centralsAccount.get(0), (PowerSeriesNEOReceptor) getReceptor(), this.socket, this);
	    }
	    else
	    {
		// The failure carries the id stored from the previous refusal, so repeated refusals on
		// this instance update the record returned last time instead of starting a new one.
		GPRSAutenticationFailure failure = new GPRSAutenticationFailure(null, getReceptor().getCompanyId(), input, 1,
		    getReceptor());
		failure.setId(idAutenticationFailure);
		
		idAutenticationFailure = facade.updateGPRSAutenticationFailures(failure, getReceptor().getToUpdateInterface());
		
		msg = I18NUtils.getString(I18N_A_M.IMEI_REFUSED_ARG, new Object[] { input });
	    }
	    
	    // msg is only set on the refused-IMEI path, so a successful identification writes nothing
	    // here.
	    if (!StringUtils.isBlank(msg))
	    {
		this.logger.info(msg);
		getReceptor().getToUpdateInterface().addMessage(msg);
	    }
	}
	catch (Exception e)
	{
	    this.logger.error("PPPRO03: " + LogUtils.getExceptionMessage(e));
	}
	finally
	{
	    FacadePool.getInstance().returnFacade(facade);
	    DAOPool.getInstance().returnDAO(dao);
	    try
	    {
		if (con != null)
		{
		    con.close();
		}
	    }
	    catch (SQLException e)
	    {
		this.logger.error("PPPRO03: " + LogUtils.getExceptionMessage(e));
	    }
	}
    }
    
    /**
     * Only identified sessions are updated: each central not yet seen in this pass, keyed by
     * central id, is marked connected and updated through the facade; errors are logged and the
     * facade is always returned.
     */
    public void handleKeepAlive(PowerSeriesAttributes attribute)
    {
	GPRSFacade facade = null;
	try
	{
	    facade = FacadePool.getInstance().borrowGPRSFacade();
	    
	    if (attribute.isIdentified())
	    {
		clearNotifiedCentrals(attribute);
		
		for (Central central : attribute.getCentrals())
		{
		    if (!attribute.isNotified(central.getId()))
		    {
			attribute.addNotifiedCentral(central.getId());
			
			central.setStatusConexaoGPRS(1);
			central.setLastGPRSReception(null);
			
			facade.updateConnectionStatus(central, true);
			
			this.addInterfaceMessage(I18NUtils.getString(I18N_A_M.KEEP_ALIVE_RECEIVED_ACCOUNT_ARG, new Object[] { attribute.getCentral().getId() }));
			this.addInterfaceMessage(I18NUtils.getString(I18N_A_M.ACK_SENT_ACCOUNT_ARG, new Object[] { attribute.getCentral().getId() }));
		    }
		}
	    }
	}
	catch (Exception e)
	{
	    this.logger.error("PPPRO04: " + LogUtils.getExceptionMessage(e));
	}
	finally
	{
	    FacadePool.getInstance().returnFacade(facade);
	}
    }
    
    /**
     * Creates the list when it is missing and otherwise empties it in place, so callers can call
     * isNotified and addNotifiedCentral right after without a null check.
     */
    public void clearNotifiedCentrals(PowerSeriesAttributes attribute)
    {
	if (attribute.getNotifiedCentrals() == null)
	{
	    attribute.setNotifiedCentrals(new ArrayList<String>());
	}
	else
	{
	    attribute.getNotifiedCentrals().clear();
	}
    }
    
    /**
     * @param data
     *            contains infos from receptad event message.
     * @throws ProcessEventException
     */
    public void processIdentification(GPRSReceptedData data, Connection con) throws ProcessEventException
    {
	IDAOCentral dao = null;
	IDAOReceptedData rdDao = null;
	IDAOGPRSReceptedData gprsReceptedDataDao = null;
	boolean releaseConnection = false;
	try
	{
	    if (con == null)
	    {
		con = DataBaseConnectionPool.getConnection();
		releaseConnection = true;
	    }
	    dao = DAOPool.getInstance().borrowDAOCentral(con);
	    rdDao = DAOPool.getInstance().borrowDAOReceptedData(con);
	    gprsReceptedDataDao = DAOPool.getInstance().borrowDAOGPRSReceptedData(con);
	    
	    Central central = new Central();
	    central.setId(data.getIdCentral());
	    central.setIdCompany(data.getIdCompany());
	    central.setLastGPRSReception(data.getData());
	    central.setStatusPGMGPRS(0);
	    
	    if ((data.getMessage() != null) && (data.getMessage().equals("TRUE")))
	    {
		generateRestoringEvents(dao, central, rdDao);
		central.setKeepAliveFailure(null);
		central.setStatusConexaoGPRS(1);
	    }
	    else
	    {
		central.setStatusConexaoGPRS(0);
		try
		{
		    TcpSocketListener.clientDisconnect(central, null);
		}
		catch (Exception e)
		{
		    this.logger.error("PRPRO05.1: " + LogUtils.getExceptionMessage(e));
		}
	    }
	    
	    central.setReceptorGprsInstanceId(ReceptorsUI.getReceptorGPRSInstance().getHashId());
	    central.setPort(getReceptor() == null ? null : getReceptor().getPort());
	    
	    central.setReceptorType(ReceptorType.getReceptorType(data.getIdProtocol()));
	    
	    central.setIdCustomer(data.getIdCustomer());
	    
	    // The connected flag is derived from the status chosen above, so the "TRUE" path reports
	    // true and every other message reports false.
	    dao.updateConnectionStatus(central, central.getStatusConexaoGPRS() == 1);
	    
	    gprsReceptedDataDao.updateNewReceptorGPRSInstanceId(ReceptorsUI.getReceptorGPRSInstance().getHashId(), central.getId(), central.getIdCompany());
	    
	    if (releaseConnection)
	    {
		con.commit();
	    }
	}
	catch (Exception e)
	{
	    this.logger.error("PRPRO05: " + LogUtils.getExceptionMessage(e));
	    throw new ProcessEventException(e);
	}
	finally
	{
	    DAOPool.getInstance().returnDAO(dao);
	    DAOPool.getInstance().returnDAO(rdDao);
	    DAOPool.getInstance().returnDAO(gprsReceptedDataDao);
	    if (releaseConnection)
	    {
		try
		{
		    con.close();
		}
		catch (SQLException e)
		{
		}
	    }
	}
    }
    
    /**
     * Message types 0 (identification), 1 (keep-alive) and 8 (MySecurity command) are handled; any
     * other type is ignored.
     */
    @Override
    public void processGPRSReceivedEvent(GPRSReceptedData data) throws Exception
    {
	switch (data.getMessageType())
	{
	    case 0:
		this.processIdentification(data, null);
		break;
	    case 1:
		this.processKeepAlive(data);
		break;
	    case 8:
		this.processMySecurityCommand(data);
		
		break;
	}
    }
    
    /**
     * Process a received MySecurity Command from Sigma Application Server
     * 
     * @param data
     *            a GPRSReceptedData with data to build the command
     */
    public void processMySecurityCommand(GPRSReceptedData data) throws IOException
    {
	PowerSeriesAttributes attribute = null;
	
	// searches for the attribute containing the central to send the command
	for (PowerSeriesAttributes attributeValue : attributes.values())
	{
	    if (attributeValue.getAttribute(data.getIdCustomer().toString(), attributeValue))
	    {
		attribute = attributeValue;
	    }
	}
	
	if (attribute != null)
	{   
	    DatagramSocket datagramSocket = null;
	    
	    for (Central central : attribute.getCentrals())
	    {
		datagramSocket = UdpSocketListener.getSocketByIdCentral(central);
		
		if (datagramSocket != null)
		{
		    break;
		}
	    }
	    
	    this.setSocket(datagramSocket);
	    
	    logger.info(attribute.getAddress().toString() + " " + attribute.getCentralImei() + "MYSECURITY COMMAND BYTES: ", Arrays.toString(Utils.hexToByteArray(data.getMessage())));
	    logger.info(attribute.getAddress().toString() + " " + attribute.getCentralImei() + "MYSECURITY COMMAND HEX: ", data.getMessage());
	    
	    writeMySecurity(Utils.hexToByteArray(data.getMessage()), attribute);
	}
	else
	{
	    this.logger.error("PRPRO04: " + "no sockets found for registered centrals");
	}
    }
    
    /**
     * Builds a Central from the event's id, company and data plus this receptor's port, marks it
     * connected with no keep-alive failure, and saves it through the facade; failures are rethrown
     * as ProcessEventException.
     */
    public void processKeepAlive(GPRSReceptedData data) throws ProcessEventException
    {
	GPRSFacade facade = null;
	try
	{
	    facade = FacadePool.getInstance().borrowGPRSFacade();
	    
	    Central updatedCentral = new Central();
	    updatedCentral.setId(data.getIdCentral());
	    updatedCentral.setKeepAliveFailure(null);
	    updatedCentral.setLastGPRSReception(data.getData());
	    updatedCentral.setIdCompany(data.getIdCompany());
	    updatedCentral.setStatusConexaoGPRS(1);
	    updatedCentral.setPort(getReceptor().getPort());
	    
	    facade.updateConnectionStatus(updatedCentral, true);
	}
	catch (Exception e)
	{
	    this.logger.error("PRPRO04: " + LogUtils.getExceptionMessage(e));
	    throw new ProcessEventException(e);
	}
	finally
	{
	    FacadePool.getInstance().returnFacade(facade);
	}
    }
    
    /**
     * Builds the command according to the command attributes set from the outside (Sigma).
     * This class builds only one command (ARM, DISARM or STATUS) and then sends the
     * partition status command automatically as soon as it receives the appropriate ack.
     * 
     * @param command
     *            the MySecurityCommand with the data to build the PowerSeries proprietary command.
     * @return the PowerSeries command in hex string format.
     * @throws Exception
     */
    public String buildCommand(MySecurityCommand command) throws Exception
    {
	PowerSeriesAttributes attribute = null;
	
	// searches for the attribute containing the central to send the command
	for (PowerSeriesAttributes attributeValue : attributes.values())
	{
	    if (attributeValue.getAttribute(command.getClientId().toString(), attributeValue))
	    {
		attribute = attributeValue;
	    }
	}
	
	switch (command.getCommandType())
	{
	    case ARM:
		String armCommand = armPartitionCommand(command.getPartition().toString(), attribute, command.getPassword());
		attribute.setAwaitingResponse(attribute.currentAppSequenceNumber());
		return armCommand;
	    case DISARM:
		String disarmCommand = disarmPartitionCommand(command.getPartition().toString(), attribute, command.getPassword());
		attribute.setAwaitingResponse(attribute.currentAppSequenceNumber());
		return disarmCommand;
	    case STATUS:
		String statusCommand = partitionStatusCommand(attribute);
		return statusCommand;
	}
	
	return "";
    }
    
    /**
     * Encrypted with the panel's key; building advances the server and app sequence counters even
     * if the command is never sent.
     */
    private String armPartitionCommand(String partition, PowerSeriesAttributes attribute, String password) throws Exception
    {
	return Utils.toHexString(PowerSeriesUtils.getArmPartitionControlCommand(attribute.getPanelSequence(), attribute.nextSequenceNumber(),
	    attribute.nextAppSequenceNumber(), attribute.getPanelEncryptKey(), partition, password));
    }
    
    private String disarmPartitionCommand(String partition, PowerSeriesAttributes attribute, String password) throws Exception
    {
	return Utils.toHexString(PowerSeriesUtils.getDisarmPartitionControlCommand(attribute.getPanelSequence(), attribute.nextSequenceNumber(),
	    attribute.nextAppSequenceNumber(), attribute.getPanelEncryptKey(), partition, password));
    }
    
    /**
     * Besides returning the request as hex, stores the app sequence read after the build as the
     * awaited response, which processAck compares against incoming acks.
     */
    private String partitionStatusCommand(PowerSeriesAttributes attribute) throws Exception
    {
	String statusCommand = Utils.toHexString(PowerSeriesUtils.getPartitionStatusCommandRequest(attribute.getPanelSequence(), attribute.nextSequenceNumber(),
	    attribute.nextAppSequenceNumber(), attribute.getPanelEncryptKey()));
	
	attribute.setAwaitingResponse(attribute.currentAppSequenceNumber());
	
	return statusCommand;
    }
    
    /**
     * The OpenSession ack is built without a key because no key has been exchanged yet; every
     * other ack is built with the panel's key.
     */
    private void sendPacketAck(ApplicationLayerWithAppSequence appLayer, PowerSeriesAttributes attribute) throws Exception
    {
	if (appLayer instanceof OpenSession)
	{
	    write(PowerSeriesUtils.getAckCommand(attribute.getPanelSequence(), attribute.nextSequenceNumber(), appLayer.getAppSequence()));
	}
	else
	{
	    write(PowerSeriesUtils.getAckCommand(attribute.getPanelSequence(), attribute.nextSequenceNumber(), appLayer.getAppSequence(),
		attribute.getPanelEncryptKey()));
	}
    }
    
    /**
     * The arguments reach getLowAckCommand in the opposite order, panel sequence first and server
     * sequence second.
     */
    private void sendLowAck(PowerSeriesAttributes attribute, String myCommandSequence, String panelCommandSequence) throws Exception
    {
	byte[] lowAck = PowerSeriesUtils.getLowAckCommand(panelCommandSequence, myCommandSequence, attribute.getPanelEncryptKey());
	write(lowAck);
    }
    
    /**
     * Sends to the address and port of the last packet received by this instance, through the
     * socket stored last.
     */
    private void write(byte[] data) throws IOException
    {
	DatagramPacket dp = new DatagramPacket(data, data.length, this.datagramPacket.getAddress(), this.datagramPacket.getPort());
	
	this.logger.info(this.datagramPacket.getAddress().toString() + ":" + this.datagramPacket.getPort() + " SENT BYTES" + Arrays.toString(trim(dp.getData())));
	this.logger.info(this.datagramPacket.getAddress().toString() + ":" + this.datagramPacket.getPort() + " SENT HEX: " + Utils.toHexString(trim(dp.getData())));
	
	getSocket().send(dp);
    }
    
    /**
     * Unlike write, targets the address and port stored in the session, so it works when the last
     * received packet came from a different panel.
     */
    private void writeMySecurity(byte[] data, PowerSeriesAttributes attribute) throws IOException
    {
	DatagramPacket dp = new DatagramPacket(data, data.length, attribute.getAddress(), attribute.getPort());

	logger.info(attribute.getAddress().toString() + " " + attribute.getCentralImei() + " RECEIVED BYTES: " + Arrays.toString(trim(dp.getData())));
	logger.info(attribute.getAddress().toString() + " " + attribute.getCentralImei() + " RECEIVED HEX: " + Utils.toHexString(trim(dp.getData())));
	
	
	getSocket().send(dp);
	
    }
    
    /**
     * Drops trailing zero bytes by scanning back from the end and keeping everything before the
     * last nonzero byte: [5, 0, 3, 0, 0] gives [5, 0, 3], zeros inside are kept, and an all-zero
     * or empty array gives an empty array.
     */
    public byte[] trim(byte[] bytes)
    {
	int i = bytes.length - 1;
	while (i >= 0 && bytes[i] == 0)
	{
	    --i;
	}
	
	return Arrays.copyOf(bytes, i + 1);
    }
    
    @Override
    public int getPacketMaxSize()
    {
	return PACKAGE_MAX_SIZE;
    }
    
    /**
     * Returns the protocol previously mapped to the central, or null if there was none, as Map.put
     * does.
     */
    public static UdpProtocol setCentralProtocol(Central central, UdpProtocol protocol)
    {
	return centralProtocol.put(central, protocol);
    }
    
    public DatagramSocket getSocket()
    {
	return socket;
    }
    
    public void setSocket(DatagramSocket socket)
    {
	this.socket = socket;
    }
    
    /**
     * Port of the last packet received by this instance.
     */
    public int getPort()
    {
	return this.datagramPacket.getPort();
    }
}
