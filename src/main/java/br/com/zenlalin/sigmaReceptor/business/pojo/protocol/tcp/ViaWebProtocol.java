/*
 * Runs a line-oriented TCP protocol in which one read can hold several messages separated by
 * "#END#". Each message is dispatched on its two-letter prefix to the event, authentication,
 * status, error, keep-alive or command-response handlers. Panels are keyed by the four characters
 * at offsets 4–7 of each message and kept in paineis once a status "ON", or an event from a known
 * IMEI, brings them online; disconnecting removes them and marks their centrals offline. Outgoing
 * commands go through processCommand, which either writes one EXEC frame or starts a queue kept in
 * the static stateCommandQueue. handleCommandResponse advances that queue and refreshes the
 * partition and zone caches that are pushed to mySecurityFacade and to the desktop response table.
 * Each database method borrows its own connection and DAOs and returns them in finally.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigma9.lib.branding.BrandingLoader;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.MySecurityCommandFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.ReceptedDataFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.factory.MySecurityCommandResponseFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.AssociacaoCentralPainel;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.CommandVO;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.Event;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSAutenticationFailure;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.ViaWebPanel;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommandResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.GPRSZone;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.PartitionStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.viaweb.CommandAndValidatorViaWeb;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.viaweb.response.builder.ViaWebPainelResponseBuilder;
import br.com.zenlalin.sigmaReceptor.business.pojo.queue.QueueCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.queue.QueueCommandState;
import br.com.zenlalin.sigmaReceptor.business.pojo.queue.QueueManager;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.ViaWebReceptor;
import br.com.zenlalin.sigmaReceptor.business.thread.ViaWebMonitoringThread;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOAssociacaoCentralPainel;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOCentral;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOGPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOReceptedData;
import br.com.zenlalin.sigmaReceptor.persistence.factory.DAOPool;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidEventException;
import br.com.zenlalin.sigmaReceptor.util.exception.ProcessEventException;
import br.com.zenlalin.sigmaReceptor.view.ReceptorsUI;
import br.com.zenlalin.util.I18NUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class ViaWebProtocol extends TcpProtocol{

	/**
	 * Live panels keyed by the four-character IMEI taken from characters 4–7 of a message.
	 * setPanelOnline fills it, disconnectPanel empties it, and processCommand reads another
	 * instance's map through getPaineis.
	 */
	private Map<String,ViaWebPanel> paineis = new HashMap<>();

	/**
	 * Value returned by getId.
	 */
	public static final int ID = 20;
	
	/**
	 * Two-letter prefixes that processInput compares with the first two characters of each
	 * "#END#"-separated message.
	 */
	private static final String TRANSMITTER_COMMUNICATION="TR";
	
	private static final String EVENT="EV";
	
	private static final String AUTHENTICATION="AT";
	
	private static final String COMMAND_RESPONSE = "CO";
	
	private static final String STATUS = "ST";
	
	private static final String ERROR = "ER";
	
	/**
	 * Two-character codes compared with characters 9–10 of a CO message, which
	 * handleCommandResponse reads as the first two characters of the text after index 9.
	 */
	private static final String RESPONSE_PARTITION_STATUS = "32";
	public static final String RESPONSE_ZONE_STATUS = "30";
	private static final String RESPONSE_SYSTEM_INFO = "20";
	private static final String RESPONSE_PGM_STATUS = "31";
	private static final String RESPONSE_COMMAND = "06"; 
	
	private TcpReceptor receptor;
	
	/**
	 * Created on the first readInput call and then kept for the socket's lifetime; closeReader
	 * leaves it open.
	 */
	private BufferedReader reader = null;
	
	MySecurityCommandFacade mySecurityFacade = new MySecurityCommandFacade();
	
	private BrandingLoader brandingLoader = new BrandingLoader();
	
	/**
	 * Last authentication failure recorded by handleError or setPanelOnline. A new failure that
	 * equals it is not stored again, so a panel repeating the same refusal does not add rows or
	 * interface messages each time.
	 */
	private GPRSAutenticationFailure lastFailure = null;
	
	/**
	 * Static, so it is shared by every protocol instance. processCommand on one instance stores a
	 * queue under the customer id from getIdByCentralForQueueState, and handleCommandResponse on
	 * whichever instance gets the reply reads it, advances it and removes it.
	 */
	private static final  Map<Long, QueueCommandState> stateCommandQueue = new ConcurrentHashMap<>();

	/**
	 * Set on the target protocol by processCommand through initQueueManager. handleCommandResponse
	 * uses it to advance any queue state found for the replying central.
	 */
	private QueueManager queueManager;
	
	/**
	 * Partition statuses parsed from the latest "32" response.
	 * pushResponseFromCacheToMySecurityAndDesktop and the "32" branch read them.
	 */
	private List<PartitionStatus> cachePartitions;
	
	/**
	 * Zones from the last queued command. setWorkedGPRSZoneBasedOnZonesToInhibit applies them to
	 * the next zone-status response and then clears them.
	 */
	private int[] zonesToInhibit;
	
	private ViaWebPainelResponseBuilder responseBuilder = new ViaWebPainelResponseBuilder();
	
	/**
	 * Zones parsed from the last "30" response. They count as usable only while hasCacheOfZones
	 * finds them under two minutes old.
	 */
	private List<GPRSZone> cacheZones;
	
	/**
	 * Time at which setCacheZones last stored zones; hasCacheOfZones measures the cache age from
	 * it.
	 */
	private long cacheZonesTime;
	
	/**
	 * Creates its own ViaWebReceptor; the other constructor takes an existing one.
	 */
	public ViaWebProtocol(){
		setReceptor(new ViaWebReceptor());
	}

	public ViaWebProtocol(ViaWebReceptor receptor){
		this.receptor = receptor;
	}
	
	/**
	 * Stamps the current time along with the list, so every zone response restarts the two-minute
	 * validity window.
	 */
	public void setCacheZones(List<GPRSZone> cacheZones) {
		this.cacheZones = cacheZones;
		this.cacheZonesTime = System.currentTimeMillis();
	}

	@Override
	public Integer getId() {
		return ID;
	}
	
	/**
	 * Stores one accepted event as a ReceptedData row in its own transaction. A SQLException is
	 * logged and rethrown unchanged, and any other exception is logged and turned into
	 * InvalidEventException. The connection is closed and both DAOs are returned in every case.
	 */
	public void processEvent(GPRSReceptedData data, Event event) throws SQLException, InvalidEventException {
		
		IDAOReceptedData dao = null;
		IDAOCentral centralDao = null;
		Connection con = null;
		
		try{
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOReceptedData(con);
			centralDao = DAOPool.getInstance().borrowDAOCentral(con);
			
			ReceptedData rd = new ReceptedData();
			
			rd.setData(data.getData());
			rd.setIdCentral(event.getAccount());
			rd.setPort(data.getPort());
			rd.setIdReceptor(Config.getDefaultReceptorType());
			rd.setAux(event.getAux());
			rd.setIdCompany(data.getIdCompany());
			
			// Messages of type 2 are always stored under partition "01"; any other type keeps the
			// partition parsed from the event text.
			if(data.getMessageType() == 2){
				rd.setEvent(event.getEventCode());
				rd.setPartition("01");
				
			}else{
				rd.setEvent(event.getEventCode());
				rd.setPartition(event.getPartition());
			}

			rd.setReceptorName(data.getReceptorName());
			rd.setIdCustomer(data.getIdCustomer());
			dao.insertReceptedData(rd);
			con.commit();
		}catch(SQLException e){
			logger.error("PPPRO11: "+LogUtils.getExceptionMessage(e));
			throw e;
		}
		catch(Exception e){
			logger.error("PPPRO11: "+LogUtils.getExceptionMessage(e));
			throw new InvalidEventException();
		}finally{
			if(con != null)
				con.close();
			DAOPool.getInstance().returnDAO(dao);
			DAOPool.getInstance().returnDAO(centralDao);
		}
	}

	/**
	 * Does nothing; events from this protocol are stored through handleEvent and the two-argument
	 * overload.
	 */
	@Override
	public void processEvent(GPRSReceptedData data) throws SQLException, InvalidEventException {
	}

	/**
	 * Keeps the text after the first '#', or the whole string when there is none, because indexOf
	 * gives -1 and -1 + 1 = 0. It then drops the literal backslash-n and backslash-r sequences and
	 * every space, so "XX#12 34" gives "1234".
	 */
	public String getEventString(String eventString){
		return eventString.substring(eventString.indexOf("#") + 1).replace("\\n", "").replace("\\r","").replaceAll(" ","");
	}
	
	/**
	 * Accepts an EV message only when its panel is known and the parsed account belongs to one of
	 * the panel's centrals. A panel that is unknown but has centrals for its IMEI is brought
	 * online first. Any other case is stored as a refused event and reported. Exceptions are
	 * logged and swallowed so processInput can go on with the next message in the same read.
	 */
	public void handleEvent(String input){
		GPRSFacade facade = null;
		Connection con = null;
		IDAOCentral dao = null;
		IDAOGPRSReceptedData gprsReceptedDataDao = null;
		IDAOAssociacaoCentralPainel associacaoCentralPainelDAO = null;
		
		try{
			con = DataBaseConnectionPool.getConnection();
			facade = FacadePool.getInstance().borrowGPRSFacade();
			dao = DAOPool.getInstance().borrowDAOCentral(con);
			gprsReceptedDataDao = DAOPool.getInstance().borrowDAOGPRSReceptedData(con);
			associacaoCentralPainelDAO = DAOPool.getInstance().borrowDAOAssociacaoCentralPainel(con);
			
			Event event = getEventFromInput(input);
			Central central = new Central();
			central.setId(event.getAccount());
			central.setIdCompany(getReceptor().getCompany().getId());
			
			// The IMEI is characters 4–7 of the raw message, so for input "EVxx1234#..." it is
			// "1234".
			String imei = input.substring(4, 8);
			ViaWebPanel painel = paineis.get(imei);
			
			boolean existPanel = painel != null;
			
			// An event can arrive before any "STON" status; an IMEI with registered centrals is
			// brought online here instead of being refused.
			if(!existPanel) {
				List<Central> centrais = dao.getCentralsByImei(imei, getReceptor().getCompanyId());
				if(centrais!= null && !centrais.isEmpty()) {
					logger.info("Receive event of panel without receive STON: "+imei);
					setPanelOnline(imei, dao, gprsReceptedDataDao, con, associacaoCentralPainelDAO);
					existPanel = true;
				}else {
					sendToRefusedEvents(event, imei);
					logger.info(I18NUtils.getString(I18N_A_M.EVENT_REFUSED_UNAUTHENTICATED_CLIENT_ARG, new Object[]{event.toLegendedString()}));
					addInterfaceMessage(I18NUtils.getString(I18N_A_M.EVENT_REFUSED_UNAUTHENTICATED_CLIENT_ARG, new Object[]{event.toLegendedString()}));
				}
			}
			if(existPanel){
				// Read again because setPanelOnline may have just put the panel for this IMEI.
				painel = paineis.get(imei);
				List<Central> centrais = painel.getAllCentrais();
				
			
				// Matching uses Central.equals against a probe that carries only the account id
				// and the receptor's company id.
				if(centrais!= null && centrais.contains(central)) {
					GPRSReceptedData data = new GPRSReceptedData(event.getAccount(), getReceptor().getCompany().getId(), input, 24, getReceptor().getPort(), getId());
					data.setReceptorName(getReceptor().getName());
					processEvent(data, event);
					updateConnectionStatusForConnectedCentrals(painel);
					addInterfaceMessage(I18NUtils.getString(I18N_A_M.EVENT_RECEIVED_ARG, new Object[]{event.toLegendedString()}));
				} else {
					sendToRefusedEvents(event, imei);
					String msg;
					if(centrais!= null && !centrais.isEmpty()){
						// Records an authentication failure with value 3 when the panel has
						// centrals but none of them matches the event's account. The message lists
						// the accounts the panel does have.
						GPRSAutenticationFailure failure = new GPRSAutenticationFailure(event.getAccount(), getReceptor().getCompany().getId(), imei, Integer.valueOf(3), getReceptor());
						failure.setId(facade.updateGPRSAutenticationFailures(failure, getReceptor().getToUpdateInterface()));
						msg = I18NUtils.getString(I18N_A_M.EVENT_REFUSED_DIFFERENT_ACCOUNT_ARGS, new Object[]{event.getAccount(), idsCentralsToString(centrais)});
					} else {
						msg = I18NUtils.getString(I18N_A_M.EVENT_REFUSED_UNAUTHENTICATED_CLIENT_ARG, new Object[]{event.toLegendedString()});	
					}
					logger.info(msg);
					addInterfaceMessage(msg);
				}
			}
		}catch(Exception e){
			logger.error("PPPRO06: "+LogUtils.getExceptionMessage(e));
		}
		finally {
			FacadePool.getInstance().returnFacade(facade);
			DAOPool.getInstance().returnDAO(dao);
			DAOPool.getInstance().returnDAO(associacaoCentralPainelDAO);
			DAOPool.getInstance().returnDAO(gprsReceptedDataDao);
			try{
				if(con != null)
					con.close();

			}catch(Exception e){
				logger.error("ViawebProtocol_handleEvent: "+LogUtils.getExceptionMessage(e));
			}
		}
		
	}

	/**
	 * Writes a refused-data record whose text holds the receptor's company id, or the ALL_FEMALE
	 * label when the company or its id is null, along with the IMEI, account and event code. The
	 * record is inserted with value 3. Errors are logged, not thrown.
	 */
	public void sendToRefusedEvents(Event ev, String imei) {
		ReceptedDataFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowReceptedDataFacade();
			ReceptedData rd = new ReceptedData();
			rd.setIdReceptor(Config.getDefaultReceptorType());
			rd.setPort(getReceptor().getPort());
			String empresa = getReceptor().getCompany() != null && getReceptor().getCompany().getId() != null
					? getReceptor().getCompany().getId().toString() : I18NUtils.getString(I18N_A_M.ALL_FEMALE);
			String msg = I18NUtils.getString(I18N_A_M.COM_IMEI_C_EV_ARGS, new Object[]{empresa, imei, ev.getAccount(), ev.getEventCode()});
			rd.setNotRecognized(msg);
			logger.info(I18NUtils.getString(I18N_A_M.EVENT_REFUSED_MODULE_NOT_AUTHENTICATED, new Object[]{msg}));
			facade.insertRefusedData(rd, 3);
		} catch (Exception e) {
			logger.error("PRPRO06: " + LogUtils.getExceptionMessage(e));
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Marks every main and associated central of the panel as connected, together with its
	 * association row for this receptor's port. All updates share one connection, and commit is
	 * called only after all of them have run. Any exception is logged and not rethrown, despite
	 * the throws clause.
	 */
	private void updateConnectionStatusForConnectedCentrals(ViaWebPanel painel) throws Exception {
		if (painel != null) {
			IDAOCentral dao = null;
			Connection con = null;
			IDAOAssociacaoCentralPainel associacaoCentralPainelDAO = null;
			
			try{
				con = DataBaseConnectionPool.getConnection();
				dao = DAOPool.getInstance().borrowDAOCentral(con);
				associacaoCentralPainelDAO = DAOPool.getInstance().borrowDAOAssociacaoCentralPainel(con);
				
				if(painel.getCentrais() != null) {
					for (Central central : painel.getCentrais()) {
						dao.updateConnectionStatusWithoutValidation(central, true);
						associacaoCentralPainelDAO.updateAssociacaoCentralPainelStatus(central.getIdCustomer(), getReceptor().getPort(), true);
					}
				}
				if(painel.getCentraisAssociadas() != null) {
					for (Central assoc : painel.getCentraisAssociadas()) {
						dao.updateConnectionStatusWithoutValidation(assoc, true);
						associacaoCentralPainelDAO.updateAssociacaoCentralPainelStatus(assoc.getIdCustomer(), getReceptor().getPort(), true);
					}	
				}
				con.commit();
			}catch(Exception e){
				logger.error("ViawebProtocol_updateConnectionStatusForConnectedCentrals: "+LogUtils.getExceptionMessage(e));
			}finally{
				DAOPool.getInstance().returnDAO(dao);
				DAOPool.getInstance().returnDAO(associacaoCentralPainelDAO);
				try{
					if(con != null)
						con.close();
				}catch(Exception e){
					logger.error("ViawebProtocol_updateConnectionStatusForConnectedCentrals: "+LogUtils.getExceptionMessage(e));
				}
			}
		}
	}

	/**
	 * Reads fixed offsets from the text left by getEventString: account 10–13, event code 14–17,
	 * partition 18–19 and aux 20–22. The text therefore needs at least 23 characters; a shorter
	 * one throws inside the try and is reported as InvalidEventException carrying the cleaned
	 * input.
	 */
	private Event getEventFromInput(String input) throws InvalidEventException {
		Event e = null;
		input = getEventString(input);
		try{
			e = new Event();
			String accountCode = input.substring(10, 14);
			String eventCode = input.substring(14, 18);
			String partitionCode = input.substring(18, 20);
			String auxiliaryCode = input.substring(20, 23);
			e.setAccount(accountCode);
			e.setEventCode(eventCode);
			e.setPartition(partitionCode);
			e.setAux(auxiliaryCode);
		}catch(Exception ex){
			logger.error("VIAWEBPROTOCOL_GETEVENTFROMINPUT: "+LogUtils.getExceptionMessage(ex));
			throw new InvalidEventException(I18NUtils.getString(I18N_A_M.INVALID_EVENT_ARG, new Object[]{input}));
		}
		return e;
	}
	
	/**
	 * Does one readInput, splits the result on "#END#" and handles each non-blank piece in order
	 * by its first two characters.
	 */
	@Override
	public void processInput() throws InvalidEventException, IOException{
		String reponse = readInput();
		
		if(StringUtils.isNotBlank(reponse)){
			logger.info(getSocket() + " Received data: " + reponse);
			
			// For example, "TR#END#EV...#END#" gives "TR" and "EV..."; String.split drops the
			// trailing empty piece.
			String[] splitedResponse = reponse.split("#END#");
			
			for (String response : splitedResponse) {
				
				if(StringUtils.isNotBlank(response)){
					logger.info(getSocket() + " Processing data: " + response);

					switch (response.substring(0, 2)) {
						case EVENT:
							handleEvent(response);
							break;
						case AUTHENTICATION:
							handlePassword(response);
							break;
						case STATUS:
							handleStatus(response);
							break;
						case ERROR:
							handleError(response);
							break;
						case TRANSMITTER_COMMUNICATION:
							logger.info("Viaweb Reciver keep alive received.");
							break;
						case COMMAND_RESPONSE:
							handleCommandResponse(response);
							break;
						// Unrecognised messages are logged and written back on the same socket
						// unchanged, in the platform's default charset.
						default:
							logger.warn("Viaweb Received data not parsed: " + response);
							getSocket().getOutputStream().write(response.getBytes());
							getSocket().getOutputStream().flush();	
							break;
					}
				}
			}
		}
	}

	
	/**
	 * Sends a command to the panel serving the given customer, wherever that panel is connected.
	 * The central's receptor comes from ViaWebMonitoringThread, and that receptor's active
	 * protocol does the writing. A plain message becomes one EXEC frame; a JSON queue message
	 * starts a QueueCommandState. Returns quietly when the central, receptor or protocol is
	 * missing, and wraps any exception in ProcessEventException.
	 */
	@Override
	public void processCommand(GPRSReceptedData data) throws ProcessEventException {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			
			Central central = facade.getCentralByIdCustomer(data.getIdCustomer());
			
			if(central == null){
				logger.warn("Command - Account not found for id: " + data.getIdCustomer());
				return;
			}
			
			ViaWebReceptor receptor = ViaWebMonitoringThread.getReceptorByCentral(central);
			
			if(receptor == null){
				logger.warn("Command - Receptor not found for account: " + central.getId());
				return;
			}
			
			logger.debug("Command - Receptor found for account: " + central.getId());
			ViaWebProtocol protocol = receptor.getActiveProtocol();
			
			if(protocol == null){
				return;
			}
			
			logger.debug("Command - Protocol found for receptor port: " + receptor.getPort());
			String imei = central.getIMEI();
			// A central linked to another panel is reached through that panel, so its IMEI becomes
			// the key into paineis.
			if(central.getPainelAssociadoId() != null && central.getPainelAssociadoId() > 0){
				imei = facade.getCentralByIdCustomer(central.getPainelAssociadoId()).getIMEI();
			}
			ViaWebPanel panel = protocol.getPaineis().get(imei);

			panel.setLastCentralCommandSent(central);
			if(!QueueManager.isQueueFormatOfCommandsToExecute(data.getMessage())) {
				// Marks the panel as handling a PGM command when the first byte is 0x04, the byte
				// getPgmActivateDeactivateCommand starts with. After the "06" reply this chooses
				// between a PGM status and a partition status follow-up.
				panel.setPgmCommand(data.getMessage().getBytes()[0] == (byte) 0x04 );
				// A PGM status reply can only be parsed once the siren count is known. If it is
				// not yet known, the original command is saved as lastCommandSent and the
				// system-info command is sent instead, and the "20" reply handler resends the
				// saved command. When the panel has no main central, nothing is sent; either way
				// this call returns here.
				if(isPgmStatusCommand(data) && panel.getQuantidadeSirenes() == null) {
					if(panel.getCentrais().size()>0) {
						Central c = panel.getCentrais().get(0);
						if(c !=null) {
							GPRSReceptedData sirene = new GPRSReceptedData();
							sirene.setIdCompany(c.getIdCompany());
							sirene.setIdCentral(c.getId());
							sirene.setMessage(getSystemInfoCommand());
							sirene.setIdCustomer(c.getIdCustomer());
							panel.setLastCommandSent(data);
							processCommand(sirene);
						}
					}
					return;
				}
				logger.debug("Command - Panel found for protocol in port: " + receptor.getPort());
				
				// Frame is "EXEC" + IMEI + "#" + message + newline. ISO-8859-1 turns each
				// character 0–255 into exactly one byte, so the binary strings built by the
				// get*Command methods reach the socket unchanged.
				byte[] command = ("EXEC" + imei + "#" + data.getMessage() + "\n").getBytes(StandardCharsets.ISO_8859_1);
				logger.info("Bytes sent: " + Arrays.toString(command));
				protocol.getSocket().getOutputStream().write((command));
				protocol.getSocket().getOutputStream().flush();
			}else {
				// Each queued request gets a new QueueManager installed on the target protocol,
				// and the zones from the CommandVO are kept for the next zone response. The state
				// is stored by customer id, and put replaces any earlier state for that customer.
				// Only the first command is sent now; handleCommandResponse sends the rest as
				// replies arrive.
				QueueManager manager = new QueueManager(protocol, new CommandAndValidatorViaWeb(imei, protocol));
				protocol.initQueueManager(manager);
				CommandVO queueVO = new ObjectMapper().readValue(data.getMessage(), CommandVO.class);
				protocol.setZonesToInhibit(queueVO.getZones());
				QueueCommandState commandState = manager.createQueueCommandStateWithCommands(queueVO);
				stateCommandQueue.put(getIdByCentralForQueueState(central), commandState); 
				
				QueueCommand nextCommandFromQueue = commandState.nextCommandFromQueue();
				protocol.sendByteResponse(nextCommandFromQueue.getCommand());
			}
		} catch(Exception e){
			throw new ProcessEventException(e);
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Falls back to key 0 for a null central or a null customer id, so all such cases share a
	 * single queue slot.
	 */
	private Long getIdByCentralForQueueState(Central central) {
		if(central == null) {
			return 0L;
		}
		return central.getIdCustomer() != null ? central.getIdCustomer().longValue() : 0L;
	}

	/**
	 * A message whose second byte is 0x31 is treated as a PGM status request; getPgmStatusCommand
	 * builds its frame with that byte.
	 */
	private boolean isPgmStatusCommand(GPRSReceptedData data) {
		return data.getMessage().getBytes()[1] == (byte) 0x31;
	}

	/**
	 * Returns the live map itself, which processCommand uses to find a panel on another protocol
	 * instance.
	 */
	public Map<String,ViaWebPanel> getPaineis() {
		return paineis;
	}
	
	/**
	 * Fixed 8-byte frame, carried as an ISO-8859-1 string so that processCommand can turn it back
	 * into the same bytes.
	 */
	public String getPartitionStatusCommand() {
		byte[]buf = new byte[8];
		buf[0] = 0x05;
		buf[1] = 0x32;
		buf[2] = 0x00;
		buf[3] = 0x01;
		buf[4] = 0x00;
		buf[5] = 0x01;
		buf[6] = 0x00;
		buf[7] = 0x08;
		
		return new String(buf, StandardCharsets.ISO_8859_1);
	}
	
	/**
	 * Fixed 8-byte frame; the (byte) cast stores 0xff as -1 so that it fits Java's signed byte.
	 */
	public String getZonesStatus() {
		byte[]buf = new byte[8];
		buf[0] = 0x05;//0
		buf[1] = 0x30;//1
		buf[2] = 0x00;//2
		buf[3] = 0x00;//3
		buf[4] = 0x00;//4
		buf[5] = 0x01;//5
		buf[6] = 0x00;//6
		buf[7] = (byte) 0xff;//7
		return new String(buf, StandardCharsets.ISO_8859_1);
	}
	
	/**
	 * Fixed 8-byte frame that isPgmStatusCommand recognises by its second byte.
	 */
	private String getPgmStatusCommand() {
		byte[]buf = new byte[8];
		buf[0] = 0x05;
		buf[1] = 0x31;
		buf[2] = 0x00;
		buf[3] = 0x01;
		buf[4] = 0x00;
		buf[5] = 0x01;
		buf[6] = 0x00;
		buf[7] = (byte) 0x80;
		return new String(buf, StandardCharsets.ISO_8859_1);
	}
	
	/**
	 * Fixed 4-byte frame sent ahead of a PGM status request when the panel's siren count is still
	 * unknown.
	 */
	private String getSystemInfoCommand() {
		byte[]buf = new byte[4];
		buf[0] = 0x01;
		buf[1] = 0x20;
		buf[2] = 0x00;
		buf[3] = 0x00;
		return new String(buf, StandardCharsets.ISO_8859_1);
	}
	
	/**
	 * The PGM number is padded to two digits and then parsed as hexadecimal, so its decimal digits
	 * are read as hex digits: PGM 12 gives "12", which becomes byte 0x12, or 18.
	 */
	private String getPgmActivateDeactivateCommand(byte commandTypeByte,int pgmNumber) {
		byte[] buf = new byte[6];
		
		String hexPgm = Utils.completeWithZeros(Integer.toString(pgmNumber), 2);
		
		buf[0] = 0x04;
		buf[1] = 0x06;
		buf[2] = commandTypeByte;
		buf[3] = (byte) Integer.parseInt(hexPgm,16);
		buf[4] = 0x00;
		buf[5] = 0x00; 
		
		return new String(buf, StandardCharsets.ISO_8859_1);
	}
	
	/**
	 * @param particao partition number (PGM number for PGM activate/deactivate commands)
	 * @param password password to execute command
	 */
	public String buildCommand(byte commandTypeByte, Integer particao, String password, int[] zones) {
		
		if(commandTypeByte == MySecurityCommandType.INHIBT_ARM_ZONE.getCommandCode()){
			return getInhibitAndArmZone(zones);
		}
		if(commandTypeByte ==  MySecurityCommandType.STATUS.getCommandCode()) {
			return getPartitionStatusCommand();
		}
		if(commandTypeByte == MySecurityCommandType.PGM_STATUS.getCommandCode()) {
			return getPgmStatusCommand();
		}
		if(commandTypeByte == MySecurityCommandType.PGM_DEACTIVATE.getCommandCode() || 
				commandTypeByte == MySecurityCommandType.PGM_ACTIVATE.getCommandCode()) {
			return getPgmActivateDeactivateCommand(commandTypeByte,particao);
		}
		
		return createExecuteCommand(password, particao, commandTypeByte);
	}

	/**
	 * Builds [size, 0x06, type, partition mask, password length, password bytes...]. For example,
	 * password "1234" on partition 1 gives passwordSize 4, packageSize 3 + 2 = 5 and a 7-byte
	 * array, with the pairs "12" and "34" at indexes 5 and 6. "12345" is padded to six characters,
	 * so packageSize is 6 and the array has 8 bytes.
	 */
	protected String createExecuteCommand(String password, Integer particao, byte commandTypeByte)
			throws IllegalArgumentException, NumberFormatException {
		
		validPasswordBeforeSend(password);
		
		//Define password size
		int passwordSize = getPassowordSize(password.length());

		password = preparePasswordToSend(password);

		byte executePartition = getExecutePartition(particao);
		
		int packageInfoSize = 3;
		int commandInfoSize = 2;
		byte executeCommandByte = 0x06;
		// The first byte always equals the array length minus two, the same rule
		// getInhibitAndArmZone follows.
		int packageSize = packageInfoSize + passwordSize / 2;
		
		byte[] command = new byte[packageSize + commandInfoSize]; // package + command = data
		
		command[0] = (byte) packageSize;
		command[1] = executeCommandByte;
		command[2] = commandTypeByte;
		command[3] = executePartition;
		command[4] = (byte) passwordSize;
		
		addPasswordIntoArray(passwordSize, password, command, 5);
		return new String(command, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Writes passwordSize / 2 bytes from startArray on, each made from one two-character pair of
	 * the password through Utils.hexToDec. The password must therefore hold at least passwordSize
	 * characters.
	 */
	protected void addPasswordIntoArray(int passwordSize, String password, byte[] command, int startArray)
			throws NumberFormatException {
		int index = 0;

		for (int i = startArray; i < (passwordSize / 2) + startArray; i++) {

			int b = Integer.parseInt(Utils.hexToDec(password.substring(index, index + 2), 2));

			command[i] = (byte) b;

			index += 2;
		}
	}

	/**
	 * Only lengths 4, 5 and 6 pass; any other length throws before any bytes are built.
	 */
	protected void validPasswordBeforeSend(String password) throws IllegalArgumentException {
		if(password.length() < 4 || password.length() > 6) {
			throw new IllegalArgumentException("password_must_be_between_4_and_6_characters");
		}
	}

	/**
	 * A five-character password is padded to six characters so it splits into whole pairs; lengths
	 * 4 and 6 are returned as they are.
	 */
	protected String preparePasswordToSend(String password) {
		if (password.length() == 5) {
			password = Utils.completeWithZeros(password, 6);
		}

		return password;
	}
	
	/**
	 * Layout is [length - 2, 0x06, 0x11, then two bytes per zone from Utils.shortToBytes]. For
	 * zones {3, 7} the buffer has 7 bytes and its first byte is 5; an empty array gives 3 bytes
	 * with first byte 1.
	 */
	private String getInhibitAndArmZone(int[] zones) {
		byte[] buffer = new byte[3 + zones.length*2];
		buffer[0] = (byte) (buffer.length - 2);
		buffer[1] = 0x06;//Command code
		buffer[2] = 0x11;//Zone action
		
		int x = 3;
		for(int zone : zones) {
			byte[] zoneInBytes = Utils.shortToBytes((short) zone);
			buffer[x++] = zoneInBytes[0];
			buffer[x++] = zoneInBytes[1];
		}
		return new String(buffer, StandardCharsets.ISO_8859_1);
	}
	
	/**
	 * Sets only bit (particao - 1). For partition 1, "10000000" reversed is "00000001", giving 1.
	 * For partition 3, "00100000" reversed is "00000100", giving 4. For partition 8 the value is
	 * 128, which the byte cast stores as -128. Values outside 1–8 make setCharAt throw.
	 */
	private byte getExecutePartition(Integer particao) {
		StringBuilder builder = new StringBuilder("00000000");
		
		builder.setCharAt(particao-1, '1');
		builder.reverse();
		
		int partitionI = Integer.parseInt(builder.toString(), 2);
		return (byte) partitionI;
	}

		
	/**
	 * After validation a length of 4 stays 4 and a length of 5 or 6 becomes 6, matching the
	 * padding applied by preparePasswordToSend.
	 */
	private int getPassowordSize(int passwordSize) {
		if(passwordSize == 4) {
			return 4;
		}
		return 6;
	}
	
	/**
	 * Handles a CO reply. The IMEI is at characters 4–7 and the payload starts at index 9, with
	 * its first two characters as the reply code. The central is the panel's last command target.
	 * When that central's queue has ARM or DISARM as its main command, replies only refresh the
	 * caches; otherwise they go to the full per-code handler. Any queue is then advanced. Once it
	 * finishes, an ARM/DISARM queue pushes the cached state, and the queue is removed.
	 */
	private void handleCommandResponse(String commandResponse){
		logger.info("Command response received: "+commandResponse);
		String imei = commandResponse.substring(4, 8);
		ViaWebPanel panel = paineis.get(imei);
		String response = commandResponse.substring(9);
		String cmd = response.substring(0,2);
		Central central = panel.getLastCentralCommandSent();
		
		ResourceBundle bundle = I18NUtils.getBundle();
		DateFormat dateTimeFormatter= DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);
		// Uses the same key that processCommand used to store the queue, so the reply is matched
		// through the panel's last command target.
		QueueCommandState queue = stateCommandQueue.get(getIdByCentralForQueueState(central));
		
		if(isMainCommandOfQueueWithCommandThatUseZoneCache(queue)) {
			
			switch (cmd) {
				case  RESPONSE_COMMAND : 
					updateCacheWithInformationToArmAndDisarm(queue);
					break;
				case  RESPONSE_ZONE_STATUS : 
					setCacheZones(responseBuilder.buildGPRSZonesFromResponse(response));
					break;
				case RESPONSE_PARTITION_STATUS : 
					cachePartitions = responseBuilder.buildPartitionStatusFromResponse(response);
					break;
				default:
					break;
			}
			
		}else {
			handleCommandResponse(cmd, central, dateTimeFormatter, bundle, commandResponse, panel, response,queue);
		}
		// Relies on this instance's queueManager, which processCommand installs on the protocol
		// serving the panel that is now replying.
		if(queue != null) {
			boolean finished = queueManager.processQueueCommandState(queue, commandResponse);
			if(finished) {
				if(isMainCommandOfQueueWithCommandThatUseZoneCache(queue)) {
					pushResponseFromCacheToMySecurityAndDesktop(panel, new MySecurityCommandType[]{queue.getMainCommandType()}, dateTimeFormatter, bundle, central);
				}
				// Removing the state sends later replies for this customer through the normal,
				// non-queue path.
				stateCommandQueue.remove(getIdByCentralForQueueState(central));
			}
		}
	}

	/**
	 * After an ARM or DISARM acknowledgement, every cached zone is reset to not inhibited with no
	 * worked flag. This happens only while the zone cache is under two minutes old.
	 */
	private void updateCacheWithInformationToArmAndDisarm(QueueCommandState queue) {
		if(hasCacheOfZones() && (queue.isRunningCommandOf(MySecurityCommandType.DISARM.name()) || queue.isRunningCommandOf(MySecurityCommandType.ARM.name()))) {
			for (GPRSZone zone : cacheZones) {
				zone.setInhibited(Boolean.FALSE);
				zone.setWorked(null);
			}
		}
	}

	/**
	 * Handles one reply code outside a cache-only ARM/DISARM queue. Only the "32" and "06"
	 * branches look at the queue.
	 */
	private void handleCommandResponse(String cmd, Central central, DateFormat dateTimeFormatter,
			ResourceBundle bundle, String commandResponse, ViaWebPanel panel, String response, QueueCommandState queue)
			throws NumberFormatException {
		switch (cmd) {
			case RESPONSE_COMMAND:
				// With no active queue steps, waits five seconds on the reading thread, so nothing
				// more is read meanwhile. It then reports success or failure and asks for fresh
				// status through processCommand: PGM status after a PGM command, partition status
				// otherwise. A failure to send is logged and not rethrown.
				if(queue== null || queue.isEmptyQueue()) {
					sleepThread(5);
					if(central != null){
						StringBuilder res = new StringBuilder();
						res.append(dateTimeFormatter.format(new Date())).append("\n  ");
						// A '1' at character 17 of the raw reply selects the failure text; any
						// other character selects success.
						res.append(bundle.getString(commandResponse.charAt(17) == '1' ? "COMMAND_EXECUTED_FAILURE" : "COMMAND_EXECUTED_SUCCESSFULLY"));
						addMessageResponse(res.toString(), central);
					}
					if(panel.getAllCentrais().size()>0) {
						if(central != null) {
							GPRSReceptedData data =  new GPRSReceptedData();
							data.setIdCompany(central.getIdCompany());
							data.setIdCentral(central.getId());
							data.setMessage(panel.isPgmCommand() ? getPgmStatusCommand() : getPartitionStatusCommand());
							data.setIdCustomer(central.getIdCustomer());
							logger.info("VWHC: Central: "+central.getId());
							try {
								processCommand(data);
							}catch (Exception e) {
								logger.error("VWHC: Unable to send status command: "+LogUtils.getExceptionMessage(e));
							}
						}else {
							logger.warn("VWHC: Central not found in list");
						}
					}
				}
				break;
			// Refreshes the zone cache, sets worked flags for zones from a pending inhibit
			// request, then pushes partitions and zones for the arm, disarm, status and inhibit
			// command types.
			case RESPONSE_ZONE_STATUS:
				setCacheZones(responseBuilder.buildGPRSZonesFromResponse(response));
				setWorkedGPRSZoneBasedOnZonesToInhibit(cacheZones);
				MySecurityCommandType[] typeOfCommands = new MySecurityCommandType[]{MySecurityCommandType.ARM,MySecurityCommandType.DISARM,MySecurityCommandType.STATUS,MySecurityCommandType.INHIBT_ARM_ZONE};
				pushResponseFromCacheToMySecurityAndDesktop(panel, typeOfCommands, dateTimeFormatter, bundle, central);
				break;
			// The partition cache is always refreshed. The desktop text and the mySecurityFacade
			// update happen only when no queue steps remain.
			case RESPONSE_PARTITION_STATUS:
				cachePartitions = responseBuilder.buildPartitionStatusFromResponse(response);
				if(queue== null || queue.isEmptyQueue()) {
					if (central != null) {
						
						StringBuilder respPartition = new StringBuilder();
						
						appendPartitionsStatusToDesktop(respPartition, dateTimeFormatter, cachePartitions, bundle);
						addMessageResponse(respPartition.toString(), central);
					}
					
					MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstance(
							panel.getAllCentrais(), cachePartitions, new MySecurityCommandType[]{MySecurityCommandType.ARM,MySecurityCommandType.DISARM,MySecurityCommandType.STATUS},ReceptorType.VIAWEB);
					mySecurityFacade.updateMySecurityResponse(mySecurityResponse);
				}
				break;
			// Decodes a PGM status reply. After removing dashes, the bytes in each 16-bit word are
			// swapped. The first byte gives the length, and a length above 10 adds 256 times the
			// byte at characters 4–5. Characters from 12 up to length * 2 + 6 are split into
			// 10-character records. The first quantidadeSirenes records are skipped as sirens, so
			// this step needs the siren count set beforehand by the "20" reply.
			case RESPONSE_PGM_STATUS:
				String pgmBytesInOrder = getStatusResponseInOrder(response.replace("-", ""));
				int maxBytes = 10;
				int lenInf = Integer.parseInt(pgmBytesInOrder.substring(0, 2), 16);
				int totalToRead = lenInf;
				if (totalToRead > maxBytes) {
					int lenSup = Integer.parseInt(pgmBytesInOrder.substring(4, 6), 16);
					totalToRead = lenInf + (lenSup * 256);
				}
				String toSubstring = pgmBytesInOrder.substring(12, totalToRead * 2 + 6);
				List<String> pgmsOrSirens = new ArrayList<String>();
				for (int i = 0; i < toSubstring.length(); i += 10) {
					pgmsOrSirens.add(toSubstring.substring(i, i + 10));
				}
				List<PgmStatus> pgmStatus = new ArrayList<PgmStatus>();
				for (int i = panel.getQuantidadeSirenes(); i < pgmsOrSirens.size(); i++) {
					
					String pgm = pgmsOrSirens.get(i);
					
					String binary = Utils.hexToBinary(pgm.substring(0, 2));
					
					// PGMs are numbered from 1 after the skipped sirens. A PGM is open when the
					// lowest bit of its record's first byte is set, for example "01" gives
					// "00000001" with '1' at index 7. With 2 sirens and 5 records, records 2–4
					// become PGMs 1–3.
					pgmStatus.add(new PgmStatus(pgmStatus.size() + 1, binary.charAt(7) == '1' ? 1 : 0));
				}
				
				if (central != null) {
					StringBuilder res = new StringBuilder();
					res.append(dateTimeFormatter.format(new Date())).append("\n");
					
					for (PgmStatus pgm : pgmStatus) {
						String msg = bundle.getString(pgm.getStatus() == 1 ? "PGM_X_OPEN" : "PGM_X_CLOSED");
						res.append("  " + MessageFormat.format(msg, pgm.getNumber())).append("\n");
					}

					addMessageResponse(res.toString(), central);
				}
				
				MySecurityCommandResponse mySecurityPgmResponse = MySecurityCommandResponseFactory.getInstancePgmStatus(
						panel.getAllCentrais(), pgmStatus, new MySecurityCommandType[]{MySecurityCommandType.PGM_STATUS,MySecurityCommandType.PGM_ACTIVATE,MySecurityCommandType.PGM_DEACTIVATE},ReceptorType.VIAWEB);
				mySecurityFacade.updateMySecurityResponse(mySecurityPgmResponse);
				break;
			// The siren count comes from characters 26–27 of the word-swapped hex. Once it is
			// stored, the saved lastCommandSent is run again through processCommand; the count is
			// no longer null, so the PGM status request is sent this time.
			case RESPONSE_SYSTEM_INFO:
				String infoBytesInOrder = getStatusResponseInOrder(response.replace("-", ""));
				String sirenesStr = infoBytesInOrder.substring(26,28);
				Integer sirenes = Integer.parseInt(sirenesStr,16);
				panel.setQuantidadeSirenes(sirenes);
				try {
					GPRSReceptedData data = panel.getLastCommandSent();
					processCommand(data);
				}catch (Exception e) {
					logger.error("VWPST: handleCommand: "+LogUtils.getExceptionMessage(e));
				}
				break;
			default:
				
		}
	}

	/**
	 * Builds one response from the cached partitions and zones for the given command types. It
	 * writes the desktop text only when a central is known and always updates mySecurityFacade.
	 */
	private void pushResponseFromCacheToMySecurityAndDesktop(ViaWebPanel panel, MySecurityCommandType[] typeOfCommands, DateFormat dateTimeFormatter,
			ResourceBundle bundle, Central central) {
		MySecurityCommandResponse mySecurityResponseteste = MySecurityCommandResponseFactory.getInstanceWithPartitionsAndZones(
				panel.getAllCentrais(), cachePartitions, typeOfCommands,ReceptorType.VIAWEB,cacheZones);
		if(central != null) {
			
			StringBuilder respFull = new StringBuilder();
			
			appendPartitionsStatusToDesktop(respFull, dateTimeFormatter, cachePartitions, bundle);
			appendZonesStatusToDesktop(respFull, cacheZones, bundle);
			addMessageResponse(respFull.toString(), central);
		}
		mySecurityFacade.updateMySecurityResponse(mySecurityResponseteste);
	}

	/**
	 * Appends a timestamp line, then one indented line per partition with its number and its
	 * localised status.
	 */
	protected void appendPartitionsStatusToDesktop(StringBuilder res, DateFormat dateTimeFormatter, List<PartitionStatus> partitionsStatus, ResourceBundle bundle) {
		res.append(dateTimeFormatter.format(new Date())).append("\n");
		for (PartitionStatus partitionStatus : partitionsStatus) {
			res.append("  ").append(bundle.getString("PARTITION")).append(" ").append(partitionStatus.getNumber()).append(": ").append(bundle.getString(partitionStatus.getDescriptionTag())).append("\n");
		}
	}
	
	/**
	 * Stores a desktop response for the central's customer, marked with the VIAWEB receptor type,
	 * after dropping one trailing newline. A failure to insert is logged and not thrown.
	 */
	public void addMessageResponse(String msg, Central central){
		GPRSResponse response = new GPRSResponse();
		response.setCdCliente(central.getIdCustomer().intValue());
		response.setMensagem(msg.endsWith("\n") ? msg.substring(0, msg.length() - 1) : msg);
		response.setTipoReceptora(ReceptorType.VIAWEB.getValue());
		
		GPRSFacade gprsFacade = null;
		
		try{
			gprsFacade = FacadePool.getInstance().borrowGPRSFacade();
			gprsFacade.insertGPRSResponse(response);
			
		}catch(Exception ex){
			logger.error("ViaWebProtocol.addMessageResponse: " + LogUtils.getExceptionMessage(ex));
		}finally{
			FacadePool.getInstance().returnFacade(gprsFacade);
		}
	}
	
	/**
	 * Swaps the two hex pairs inside every 4-character group, so "0A01" becomes "010A". The input
	 * length must be a multiple of four.
	 */
	private String getStatusResponseInOrder(String response) {
		StringBuilder builder = new StringBuilder();
		
		for (int i = 0; i < response.length(); i+=4) {
			builder.append(response.substring(i + 2, i + 4));
			builder.append(response.substring(i, i + 2));
		}
		return  builder.toString();
	}

	/**
	 * Blocks the calling thread for the given number of seconds; an interruption is only logged.
	 */
	private void sleepThread(int seconds) {
		try {
			Thread.sleep(TimeUnit.SECONDS.toMillis(seconds));
		} catch (InterruptedException e) {
			logger.error("VWPST: problem: "+LogUtils.getExceptionMessage(e));
		}
	}

	/**
	 * Error lines containing either of the two listed texts are ignored. Any other error records
	 * an authentication failure with value 1 for the IMEI at characters 4–7, unless it equals
	 * lastFailure.
	 */
	private void handleError(String commandResponse){
		if(commandResponse.contains("Sem dados") || commandResponse.contains("Pacote recebido"))
			return;
		
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			
			String imei = commandResponse.substring(4, 8);
			
			GPRSAutenticationFailure failure = new GPRSAutenticationFailure(
					null, 
					getReceptor().getCompany().getId(), 
					imei, 
					Integer.valueOf(1), 
					getReceptor());
			
			if(lastFailure != null && lastFailure.equals(failure)){
				logger.debug("Failure received equals to previous.");
			}else{
				failure.setId(facade.updateGPRSAutenticationFailures(failure,getReceptor().getToUpdateInterface()));
				String msg = I18NUtils.getString(I18N_A_M.IMEI_REFUSED_ARG, new Object[]{imei});
				logger.info(msg);
				addInterfaceMessage(msg);
				lastFailure = failure;
			}
		} catch (Exception e) {
			logger.error("PPPRO03: "+ LogUtils.getExceptionMessage(e));
		}finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	public void setLastFailure(GPRSAutenticationFailure lastFailure) {
	this.lastFailure = lastFailure;
	}

	public GPRSAutenticationFailure getLastFailure() {
		return lastFailure;
	}

	/**
	 * Characters 2–3 equal to "ON" bring the panel online; any other status disconnects it. The
	 * work done through this method's connection is committed once at the end.
	 */
	private void handleStatus(String commandResponse){
	
		IDAOCentral dao = null;
		IDAOGPRSReceptedData gprsReceptedDataDao = null;
		Connection con = null;
		IDAOAssociacaoCentralPainel associacaoCentralPainelDAO = null;
		
		try{
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);
			gprsReceptedDataDao = DAOPool.getInstance().borrowDAOGPRSReceptedData(con);
			associacaoCentralPainelDAO = DAOPool.getInstance().borrowDAOAssociacaoCentralPainel(con);
	
			String imei = commandResponse.substring(4, 8);
			if("ON".equals(subcommand(commandResponse))){
				setPanelOnline(imei, dao, gprsReceptedDataDao, con,associacaoCentralPainelDAO);
			}else{
				logger.info("ViaWeb module disconnected");
				disconnectPanel(imei);
			}
			con.commit();
		
		}catch(Exception e){
			logger.error("ViawebProtocol_handleStatus: "+LogUtils.getExceptionMessage(e));
		}finally{
			DAOPool.getInstance().returnDAO(dao);
			DAOPool.getInstance().returnDAO(associacaoCentralPainelDAO);
			DAOPool.getInstance().returnDAO(gprsReceptedDataDao);
			try{
				if(con != null)
					con.close();
			}catch(Exception e){
				logger.error("ViawebProtocol_handleStatus: "+LogUtils.getExceptionMessage(e));
			}
		}
	}

	/**
	 * Looks up every central registered for the IMEI and company. Each one gets this port and the
	 * receptor instance id, has its associated centrals marked connected, and is then marked
	 * connected itself. The panel entry for the IMEI is then replaced. Writes go through the
	 * caller's connection and are not committed here. With no centrals, a deduplicated failure is
	 * recorded and the panel is told it is not authenticated.
	 */
	private void setPanelOnline(String imei, IDAOCentral dao, IDAOGPRSReceptedData gprsReceptedDataDao,
			Connection con, IDAOAssociacaoCentralPainel associacaoCentralPainelDAO) throws Exception {
		List<Central> centraisAssociadas = new ArrayList<>();
		List<Central> centrais = dao.getCentralsByImei(imei, getReceptor().getCompanyId());
		
		if(centrais!= null && !centrais.isEmpty()){
			String msg = I18NUtils.getString(I18N_A_M.IMEI_ACCEPTED_ARG, new Object[]{imei});
			logger.info(msg);
			addInterfaceMessage(msg);
			for (Central c : centrais) {
				c.setPort(receptor.getPort());
				List<Central> associadas = dao.getCentralsComPainelAssociadoByIdCentral(c.getIdCustomer());
				if (associadas.size() > 0) {
					updateReceptorGPRSIdInCentrals(associadas);
					gprsReceptedDataDao.updateNewReceptorGPRSInstanceIdInCentrals(ReceptorsUI.getReceptorGPRSInstance().getHashId(), getIdsFromCentralCollection(centrais));
				}
				for (Central assoc : associadas) {
					assoc.setPort(receptor.getPort());
					processCentralConectada(assoc, dao, con);
					assoc.setReceptorGprsInstanceId(ReceptorsUI.getReceptorGPRSInstance().getHashId());
					centraisAssociadas.add(assoc);
					logger.info("Linked module on - Central: " + assoc.getId()+", P: "+assoc.getPartition());
				}
				associacaoCentralPainelDAO.updateAssociacaoCentralPainelStatus(c.getIdCustomer(), getReceptor().getPort(), true);
				dao.updateCentralReceptorGPRSInstance(c.getId(), c.getIdCompany(), ReceptorsUI.getReceptorGPRSInstance().getHashId());
				gprsReceptedDataDao.updateNewReceptorGPRSInstanceId(ReceptorsUI.getReceptorGPRSInstance().getHashId(), c.getId(), c.getIdCompany());
				c.setReceptorGprsInstanceId(ReceptorsUI.getReceptorGPRSInstance().getHashId());
				processCentralConectada(c, dao, con);
				logger.info("Main module on - Central: " + c.getId()+", P: "+c.getPartition());
			}
			// Replaces any earlier entry for the same IMEI with a new panel holding the main and
			// associated centrals found above.
			paineis.put(imei, new ViaWebPanel(imei, centrais,centraisAssociadas, (ViaWebReceptor) getReceptor(),this));			
			logger.info("ViaWeb module connected");

		} else{
			GPRSFacade facade = null;
			try {
				facade = FacadePool.getInstance().borrowGPRSFacade();
				GPRSAutenticationFailure failure = new GPRSAutenticationFailure(
						null,
						getReceptor().getCompany().getId(), 
						imei, 
						Integer.valueOf(1),
						getReceptor());
				if((lastFailure == null || !lastFailure.equals(failure))){
					failure.setId(facade.updateGPRSAutenticationFailures(failure,getReceptor().getToUpdateInterface()));
					String msg = I18NUtils.getString(I18N_A_M.IMEI_REFUSED_ARG, new Object[]{imei});
					logger.info(msg);
					addInterfaceMessage(msg);
					lastFailure = failure;
				}
				// Rejects the panel on the same socket with "REMO" + IMEI + "#NOTAUTHENTICATED"
				// and a newline.
				byte[] command = ("REMO" + imei + "#NOTAUTHENTICATED\n").getBytes();
				logger.info("Viaweb - Bytes sent: " + Arrays.toString(command));
				getSocket().getOutputStream().write(command);
				getSocket().getOutputStream().flush();
			} catch (Exception e) {
				logger.error("setPanelOnline: "+ LogUtils.getExceptionMessage(e));
			}finally {
				FacadePool.getInstance().returnFacade(facade);
			}
		}
	}

	/**
	 * The central's last reception time is loaded before generateRestoringEvents runs, and cleared
	 * after it. Status 1, the port and the cleared keep-alive failure are then saved, and the
	 * central is registered with ViaWebMonitoringThread so processCommand can find its receptor.
	 * Errors are logged, not thrown, so the caller's loop goes on with the other centrals.
	 */
	private void processCentralConectada(Central central, IDAOCentral dao,
			 Connection con) throws Exception {
		
		IDAOReceptedData rdDao = null;
	
		try{
			
			rdDao = DAOPool.getInstance().borrowDAOReceptedData(con);
			central.setLastGPRSReception(dao.getTimeInClient(central.getIdCustomer()));
			generateRestoringEvents(dao, central, rdDao);
			
			central.setStatusConexaoGPRS(1);
			central.setLastGPRSReception(null);
			central.setKeepAliveFailure(null);
			central.setPort(getReceptor() == null ? null : getReceptor().getPort());
			
			dao.updateConnectionStatus(central, central.getStatusConexaoGPRS().intValue() == 1);
			ViaWebMonitoringThread.addConnectedCentral(central, receptor);
		}catch(Exception e){
			logger.error("ViawebProtocol_processCentralConectada: "+LogUtils.getExceptionMessage(e));
		}finally{
			DAOPool.getInstance().returnDAO(rdDao);
		}
	}

	/**
	 * Each panel is handled by its own disconnectPanel call and transaction, so an error on one
	 * panel does not stop the others.
	 */
	public void disconnectAllPanels() {
		// disconnectPanel removes entries from paineis, so iterate over a copy of the keys
		for (String imei : new ArrayList<>(paineis.keySet())) {
			disconnectPanel(imei);
		}
	}
	
	/**
	 * Removes the panel and goes through its main centrals. A count of at most 1 connected
	 * association means this port is the last live link, so the central and the panel's associated
	 * centrals are set offline; with a count of 2 the central stays online. Every main central is
	 * then removed from the monitoring thread and its association for this port set offline. An
	 * unknown IMEI only commits.
	 */
	public void disconnectPanel(String imei) {
		IDAOCentral dao = null;
		Connection con = null;
		IDAOAssociacaoCentralPainel associacaoCentralPainelDAO = null;
	
		try{
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);
			associacaoCentralPainelDAO = DAOPool.getInstance().borrowDAOAssociacaoCentralPainel(con);
			
			ViaWebPanel painel = paineis.remove(imei);
			
			if(painel != null){
				logger.info("ViaWeb module disconnected: "+imei);
				for (Central c : painel.getCentrais()) {
					logger.debug("Trying disconnect account: "+c.getId());
					
					int numeroDeRedundanciasConectadas = associacaoCentralPainelDAO.countAssociacaoCentralPainelConnectado(c.getIdCustomer());
					
					if(numeroDeRedundanciasConectadas <= 1){
						logger.debug("All account connections: "+c.getId()+" are offline");
						for (Central assoc : painel.getCentraisAssociadas()) {
							assoc.setReceptorType(ReceptorType.VIAWEB);
							dao.updateConnectionStatusWithoutValidation(assoc, false);
						}
						c.setReceptorType(ReceptorType.VIAWEB);
						dao.updateConnectionStatusWithoutValidation(c, false);
					}else {
						logger.debug("Still has "+ (numeroDeRedundanciasConectadas -1)+" active connections to the account : "+ c.getId());
					}
					
					logger.info("Account: "+c.getId()+" disconnected");

					ViaWebMonitoringThread.removeConnectedCentral(c, getReceptor());
					
					associacaoCentralPainelDAO.updateAssociacaoCentralPainelStatus(c.getIdCustomer(), getReceptor().getPort(), false);
				}
			}
			
			con.commit();
		}catch(Exception e){
			logger.error("ViawebProtocol_disconnect: "+LogUtils.getExceptionMessage(e));
		}finally{
			DAOPool.getInstance().returnDAO(dao);
			DAOPool.getInstance().returnDAO(associacaoCentralPainelDAO);
			try{
				if(con != null)
					con.close();
			}catch(Exception e){
				logger.error("ViawebProtocol_disconnect_finally: "+LogUtils.getExceptionMessage(e));
			}
		}
	}

	/**
	 * Characters 2–3 of a message, for example "ON" from "STON".
	 */
	private String subcommand(String response) {
		return response.substring(2, 4);
	}

	/**
	 * Reply format is IMEI + "#" + password + newline.
	 */
	private String getResponsePassword(String imei, String password){
		String response = imei + "#" +  password + "\n";
		return response;
	}
	/**
	 * Answers every RP request with password "0".
	 */
	private String processViaWebPassword(String imei) {
		return getResponsePassword(imei, "0");
	}
	
	/**
	 * Gives "0" when centrals are registered for the IMEI, "-1" when none are and null when any
	 * exception occurs.
	 */
	public String getPasswordByISEP(String imei) {
		IDAOCentral dao = null;
		Connection con = null;
		
		try{
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);
			
			List<Central> centrais = dao.getCentralsByImei(imei, getReceptor().getCompanyId());
	
			return centrais != null && !centrais.isEmpty() ? "0" : "-1";
		}catch(Exception e){
			return null;
		}
		finally{
			DAOPool.getInstance().returnDAO(dao);
			try{
				if(con != null)
					con.close();
			}catch(Exception e){
				logger.error("ViawebProtocol_getPasswordByISEP: "+LogUtils.getExceptionMessage(e));
			}
		}
	}
	
	/**
	 * "RP" is answered with the IMEI from characters 4–7 and password "0". "CP" takes the
	 * identifier between index 4 and the first '#', stores the password that follows, and answers
	 * with "0" or "-1" from changePasswordByISEP.
	 */
	public void handlePassword(String commandResponse) throws IOException {
		if("RP".equals(subcommand(commandResponse)))
			handleIMEI(commandResponse.substring(4, 8).replace("\\n", "").replace("\\r",""));
		if("CP".equals(subcommand(commandResponse))){
			int firstIndex = commandResponse.indexOf("#") ;
			String isep = commandResponse.substring(4, firstIndex).replaceAll("\\n", "").replaceAll("\\r","");
			String password = getPassword(commandResponse);
			String changedPassword = changePasswordByISEP(password, isep,getReceptor().getCompanyId());
			getSocket().getOutputStream().write(getResponsePassword(isep, changedPassword).getBytes());
			getSocket().getOutputStream().flush();
		}
	}
	
	/**
	 * Changes the password of the panel/central association for every central of the given ISEP,
	 * using the receptor port to select the association (creating it when missing).
	 * */
	
	public String changePasswordByISEP(String passwd, String isepCode, Long companyId) {
		IDAOCentral dao = null;
		Connection con = null;
		IDAOAssociacaoCentralPainel associacaoCentralPainelDAO = null;
		
		try{
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);
			associacaoCentralPainelDAO = DAOPool.getInstance().borrowDAOAssociacaoCentralPainel(con);

			List<Central> centrals = dao.getCentralsByImei(isepCode, getReceptor().getCompany().getId());
			
			if (!centrals.isEmpty()) {
				Integer requestPort = getReceptor().getPort();
				for (Central central : centrals) {
					if (central != null) {
						AssociacaoCentralPainel oldAssoc = associacaoCentralPainelDAO.getAssociacaoCentralPainelByCentralIdAndPort(central.getIdCustomer(), requestPort);
						
						if (oldAssoc == null) {
							associacaoCentralPainelDAO.salvarNovaAssociacao(new AssociacaoCentralPainel(central.getIdCustomer(), requestPort, passwd, true));
							continue; 
						}
						associacaoCentralPainelDAO.updateAssociacaoCentralPainelPassword(oldAssoc.getId(), passwd, true);
	 				}
				}
				con.commit();
			} 
			return "0"; // "0" answers success to the panel, "-1" signals a failure
		}catch(Exception e){
			return "-1";
		}
		finally{
			DAOPool.getInstance().returnDAO(dao);
			DAOPool.getInstance().returnDAO(associacaoCentralPainelDAO);
			try{
				if(con != null)
					con.close();
			}catch(Exception e){
				logger.error("ViawebProtocol_changePassword: "+LogUtils.getExceptionMessage(e));
			}
		}
	}

	/**
	 * Returns the text after the first '#' with newline and carriage-return characters removed, so
	 * "ATCP1234#5678" followed by a newline gives "5678".
	 */
	private String getPassword(String response) {
		int firstIndex = response.indexOf("#") ;
		return response.substring(firstIndex+1).replaceAll("\\n", "").replaceAll("\\r","");
	}
	
	public void handleIMEI(String imei) throws IOException {
		getSocket().getOutputStream().write(processViaWebPassword(imei).getBytes());
		getSocket().getOutputStream().flush();
	}

	@Override
	public TcpReceptor getReceptor() {
		return receptor;
	}
	
	/**
	 * Blocks until one character arrives and throws IOException when the stream has ended. It then
	 * adds whatever is already buffered, in 100-character chunks, while chunks come back full and
	 * more is ready. With 250 characters waiting it reads 1 + 100 + 100 + 49. Only what is
	 * buffered at that moment is returned.
	 */
	public String readInput() throws IOException, InvalidEventException{
		String data = "";
		
		if(reader == null){
			reader = new BufferedReader(new InputStreamReader(getSocket().getInputStream()));
		}
		
		try{
			int cint = reader.read();
			
			if(cint < 0){
				throw new IOException(I18NUtils.getString(I18N_N_Z.SOCKET_HAS_BEEN_CLOSED));
			}

			data += (char)cint;
			
			if(reader.ready()){
				char[] buffer = new char[100];
				int length = reader.read(buffer);
				String aux = String.valueOf(buffer).substring(0, length);
				while(length == 100 && reader.ready()){
					data += aux;
					buffer = new char[100];
					length = reader.read(buffer);
					aux = String.valueOf(buffer).substring(0, length);
				}
				data += aux;
			}
			
			return data;
			
		} catch(IOException e){
			throw e;
		} catch (Exception e){
			throw new InvalidEventException();
		}
	}

	@Override
	public void setReceptor(TcpReceptor receptor) {
		this.receptor = receptor;
	}

	/**
	 * Does nothing, so the reader stays open until the socket itself closes.
	 */
	@Override
	public void closeReader() {
	}

	private void initQueueManager(QueueManager queueManager) {
		this.queueManager = queueManager;
	}

	/**
	 * For each zone in the pending inhibit request, the matching zone's worked flag is set to its
	 * inhibited state, and the request is then cleared so it applies to one zone response only. If
	 * either list is null nothing changes, and the pending zones are kept.
	 */
	protected void setWorkedGPRSZoneBasedOnZonesToInhibit(List<GPRSZone> zones) {
		if(zonesToInhibit != null && zones != null) {
			for (int zone : zonesToInhibit) {
				for (GPRSZone gprsZone : zones) {
					if(gprsZone.getNumber() == zone) {
						if(gprsZone.isInhibited()) {
							gprsZone.setWorked(Boolean.TRUE);
						}else {
							gprsZone.setWorked(Boolean.FALSE);
						}
						break;
					}
				}
			}
			zonesToInhibit = null;
		}else {
			return;
		}
	}


	public void setZonesToInhibit(int[] zonesToInhibit) {
		this.zonesToInhibit = zonesToInhibit;
	}
	
	/**
	 * Adds one line per zone with its number and an open or closed label; a null list adds
	 * nothing.
	 */
	private void appendZonesStatusToDesktop(StringBuilder respFull, List<GPRSZone> zones, ResourceBundle bundle) {
		if(zones == null) {
			return;
		}
		for (GPRSZone zone : zones) {
			respFull.append("  ").append(bundle.getString("ZONE")).append(" ").append(zone.getNumber()).append(":");
			if(zone.isOpened()) {
				respFull.append(bundle.getString("OPEN_FEMALE"));
			}else {
				respFull.append(bundle.getString("CLOSED_FEMALE"));
			}
			respFull.append("\n");
		}
		
	}

	/**
	 * True only for a queue whose main command is ARM or DISARM, the two types whose replies feed
	 * the caches.
	 */
	private boolean isMainCommandOfQueueWithCommandThatUseZoneCache(QueueCommandState queue) {
		return queue != null && (MySecurityCommandType.ARM.equals(queue.getMainCommandType()) || MySecurityCommandType.DISARM.equals(queue.getMainCommandType()));
	}
	
	/**
	 * The cache is valid when zones exist and were stored at most 2 * 60 * 1000 = 120000 ms ago.
	 */
	public boolean hasCacheOfZones() {
		boolean hasCacheAvailable = this.cacheZones != null && System.currentTimeMillis() - cacheZonesTime <= 2*60*1000;
		return hasCacheAvailable;
	}
	
}
