/*
 * Runs one MySecurity command for one central against the Griffon WebSocket service, as a chain of
 * requests and replies. A login is sent first, and each reply reaches processResponse through the
 * socket listener, which picks the next step from the reply's operation code. After a successful
 * login it either reports status or sends a partition or PGM save; after a save it asks for a
 * refresh; and a refresh reply is reported and closes the connection. The client id, user index
 * and token from the login reply are kept in fields and reused by every later request, so login
 * must succeed first.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.griffon;

import br.com.zenlalin.sigmaReceptor.business.facade.MySecurityCommandFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.SigmaSettingsFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.MySecurityCommandResponseFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommandResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.griffon.parser.GriffonParser;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.griffon.response.GriffonResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.griffon.response.Partition;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.griffon.response.Pgm;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.PgmStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.PartitionStatus;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GriffonCommandSender extends Thread{
	
	private final static Logger LOGGER = LogManager.getLogger();
	final private MySecurityCommandFacade mySecurityFacade = new MySecurityCommandFacade();
	/**
	 * Status values placed in save requests: DISARM and AWAY_ARM for partitions, and
	 * DEACTIVATE_PGM and ACTIVATE_PGM for PGMs.
	 */
	private final static Integer DISARM = 0;
	private final static Integer AWAY_ARM = 1;
	private final static Integer DEACTIVATE_PGM = 0;
	private final static Integer ACTIVATE_PGM = 1;
	/**
	 * Opened lazily by the first send and reused for every later request of this command.
	 */
	private WebSocket websocket;
	/**
	 * These three fields are filled from a successful LOGIN reply and are null until then; every
	 * save and refresh request carries them.
	 */
	private Integer idClient;
	private Integer userIndex;
	private String userToken;
	final private MySecurityCommand mysecurityCommand;
	final private Central central;
	/**
	 * Lets processResponse drop the first successful SERVER_PUSH and forward only the later ones.
	 */
	private boolean firstResponse = true;
	
	public GriffonCommandSender(MySecurityCommand mysecurityCommand, Central central) {
		this.mysecurityCommand = mysecurityCommand;
		this.central = central;
	}

	@Override
	public void run() {
		sendCommand(mysecurityCommand, central);
	}
	
	/**
	 * Starts the exchange by sending the login and returns once it is sent; later steps are driven
	 * by the replies. A failure to connect or send is logged with the account id, and any socket
	 * already opened is disconnected.
	 */
	public void sendCommand(final MySecurityCommand command, final Central central) {
		try {
			//Will try to connect on Griffon WS
			send(new LoginGriffonCommand(command.getUsername(), command.getPassword(), central.getIMEI()));
		} catch (final Exception e) {
			LOGGER.error("Problem to send: " + command.getCommandType() + " command to account: " + central.getId(), e);
			disconnect();
		} 
	}
	
	/**
	 * Called only after a successful login for a non-status command. ARM sends a partition save
	 * with AWAY_ARM and DISARM sends one with DISARM. The PGM types send a PGM save whose first
	 * argument is the command's partition value. Any other type has nothing to send, so the
	 * connection is closed.
	 */
	private void sendCommand() throws Exception {
		switch(mysecurityCommand.getCommandType()){
			case ARM:
				send(new PartitionSaveGriffonCommand(AWAY_ARM, mysecurityCommand.getPartition(), this.idClient, this.userIndex));
			break;
			
			case DISARM:
				send(new PartitionSaveGriffonCommand(DISARM, mysecurityCommand.getPartition(), this.idClient, this.userIndex));
			break;
			
			case PGM_ACTIVATE:
				send(new PgmSaveGriffonCommand(mysecurityCommand.getPartition(), ACTIVATE_PGM, this.idClient, this.userIndex));
			break;
			
			case PGM_DEACTIVATE:
				send(new PgmSaveGriffonCommand(mysecurityCommand.getPartition(), DEACTIVATE_PGM, this.idClient, this.userIndex));
			break;

			default:
				disconnect();
			break;
		}
	}
	
	/**
	 * Opens the connection on the first call, then sends the command's JSON envelope as a single
	 * text frame.
	 */
	private void send(GriffonCommand command) throws Exception{
		if(websocket == null){
			websocket = openConnection();
		}
		// The JSON may carry the user's password, so only the command type is logged
		LOGGER.info(String.format("GRIFFON: SEND MESSAGE: %s ", command.getClass().getSimpleName()));
		websocket.sendText(command.getAsJson());
	}
	
	private WebSocket openConnection() throws Exception{
		LOGGER.info(String.format("GRIFFON: Connecting TO: %s ", "ws://" + new SigmaSettingsFacade().get().getZeusServerUrl() + "/GMH/" ));
		return new WebSocketFactory()
				.setConnectionTimeout(30000)
				.createSocket("ws://" + new SigmaSettingsFacade().get().getZeusServerUrl() + "/GMH/" )
				.addListener(
					new WebSocketAdapter() {
						public void onTextMessage(WebSocket ws, String message) throws Exception {
							LOGGER.info(String.format("GRIFFON: Response to account: %s - %s", central.getId(), message));
							processResponse(message);
						}
					}
				).connect();
	}
	
	/**
	 * Dispatches one reply by its AppOperation code, and codes not listed are ignored. Any
	 * exception, such as a parse failure or a missing field in the reply, is logged and closes the
	 * connection, ending the exchange.
	 */
	private void processResponse(String response){		
		try {
			GriffonResponse griffonResponse = GriffonParser.parse(response);
			
			switch(griffonResponse.getGriffonMobile().getAppOperation()){
				case AppOperation.LOGIN:
					// Only response code 0 is treated as a successful login. Any other code closes
					// the connection without sending the command.
					if(griffonResponse.getGriffonMobile().getAppResponse().getMsgStatus().getResponseCode() == 0){
						this.userIndex = griffonResponse.getGriffonMobile().getAppResponse().getUserIndex();
						this.idClient = griffonResponse.getGriffonMobile().getAppResponse().getIdClient();
						this.userToken = griffonResponse.getGriffonMobile().getAppResponse().getUserToken();
						
						// A status command needs nothing beyond the login reply, so that reply is
						// forwarded and the exchange ends.
						if(mysecurityCommand.isStatusCommand()){
							sendResponseToMobile(griffonResponse);
							disconnect();
						}else{
							sendCommand();
						}
					}else{
						disconnect();
					}
				break;
				
				// Once a save is acknowledged, a refresh is requested so the resulting state can
				// be reported; the REFRESH reply then closes the connection.
				case AppOperation.PARTITION_SAVE:
					//Will refresh the status
					send(new RefreshGriffonCommand(this.userToken, this.idClient, this.userIndex));
				break;
				
				case AppOperation.PGM_SAVE:
					//Will refresh the status
					send(new RefreshGriffonCommand(this.userToken, this.idClient, this.userIndex));
				break;
				
				// Only pushes with response code 0 count. The first of these is skipped and each
				// later one is forwarded, without closing the connection.
				case AppOperation.SERVER_PUSH:
					if(griffonResponse.getGriffonMobile().getAppResponse().getMsgStatus().getResponseCode() == 0){
						if(!firstResponse){
							sendResponseToMobile(griffonResponse);	
						}
						firstResponse = false;
					}
				break;
				
				case AppOperation.REFRESH:
					sendResponseToMobile(griffonResponse);
					disconnect();
				break;
				
				// A failed command is logged with its code and text, for example 37 gives "Access
				// Denied!". A refresh still follows so the current state gets reported.
				case AppOperation.PUSH_ERROR:
					final int failStatus = griffonResponse.getGriffonMobile().getAppResponse().getCfs().getFailStatus();
					LOGGER.error("It was not possible to execute the command: "+failStatus + " - " + getFailStatusDescription(failStatus));
					
					send(new RefreshGriffonCommand(this.userToken, this.idClient, this.userIndex));
				break;
			}
		} catch (final Exception e) {
			LOGGER.error(LogUtils.getExceptionMessage(e));
			disconnect();
		}
	}
	
	/**
	 * Does nothing when no socket has been opened, as when the failure happened before the first
	 * send.
	 */
	private void disconnect(){
		if(websocket != null){
			websocket.disconnect();
		}
	}
	
	/**
	 * Stores the partition and PGM lists found in a reply's system status, each list that is
	 * present as its own response for the central. Partitions are registered under ARM, DISARM and
	 * STATUS, and PGMs under PGM_ACTIVATE, PGM_DEACTIVATE and PGM_STATUS. A reply without system
	 * status stores nothing, while a present but empty list stores a response with no entries.
	 */
	private void sendResponseToMobile(GriffonResponse griffonResponse) throws Exception{
		
		if(griffonResponse != null && griffonResponse.getGriffonMobile() != null && griffonResponse.getGriffonMobile().getAppResponse() != null
				&& griffonResponse.getGriffonMobile().getAppResponse().getSystemStatus() != null){
			
			if(griffonResponse.getGriffonMobile().getAppResponse().getSystemStatus().getPartitionList() != null){
				List<PartitionStatus> partitionsStatus = new ArrayList<PartitionStatus>();
				for(Partition partition : griffonResponse.getGriffonMobile().getAppResponse().getSystemStatus().getPartitionList()){
					// Each partition keeps its index, status and name; the name goes to the
					// constructor and is also set afterwards.
					PartitionStatus partitionStatus = new PartitionStatus(partition.getPartitionIndex(), partition.getPartitionStatus(), partition.getPartitionName());
					partitionStatus.setName(partition.getPartitionName());
					
					partitionsStatus.add(partitionStatus);
				}
		        MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstance(Arrays.asList(central), partitionsStatus, 
		        		new MySecurityCommandType[] { MySecurityCommandType.ARM, MySecurityCommandType.DISARM, MySecurityCommandType.STATUS }, ReceptorType.GRIFFON);
		        mySecurityFacade.updateMySecurityResponse(mySecurityResponse);
			}
			
			if(griffonResponse.getGriffonMobile().getAppResponse().getSystemStatus().getPgmList() != null){
				List<PgmStatus> pgmsStatus = new ArrayList<PgmStatus>();
				for(Pgm pgm : griffonResponse.getGriffonMobile().getAppResponse().getSystemStatus().getPgmList()){
					// Each PGM keeps its index and status, and its name is set separately.
					PgmStatus pgmStatus = new PgmStatus(pgm.getPgmIndex(), pgm.getPgmStatus());
					pgmStatus.setName(pgm.getPgmName());
					
					pgmsStatus.add(pgmStatus);
				}
				MySecurityCommandResponse mySecurityPgmResponse = MySecurityCommandResponseFactory.getInstancePgmStatus(Arrays.asList(central), pgmsStatus, 
						new MySecurityCommandType[] { MySecurityCommandType.PGM_ACTIVATE, MySecurityCommandType.PGM_DEACTIVATE, MySecurityCommandType.PGM_STATUS }, ReceptorType.GRIFFON);
				mySecurityFacade.updateMySecurityResponse(mySecurityPgmResponse);
			}
		}
	}
	
	/**
	 * Maps a Griffon fail status to log text. Codes 22 to 54 each have their own message, and any
	 * other code yields "Unknown".
	 */
	private String getFailStatusDescription(int reasonType){
		String reasonFail = "Unknown";
		switch(reasonType){
	    case 22:
	    	reasonFail = "commandFail";
	        break;
	    case 23:
	    	reasonFail = "Partition Armed!";
	        break;
	    case 24:
	    	reasonFail = "Force Armed!";
	        break;
	    case 25:
	    	reasonFail = "System Trouble!";
	        break;
	    case 26:
	    	reasonFail = "Force System Trouble!";
	        break;
	    case 27:
	    	reasonFail = "Partition Disarmed!";
	        break;
	    case 28:
	    	reasonFail = "Force Request!";
	        break;
	    case 29:
	    	reasonFail = "24h Alarm Cleared!";
	        break;
	    case 30:
	    	reasonFail = "Panic Clear!";
	        break;
	    case 31:
	    	reasonFail = "Quick Arm not enabled!";
	        break;
	    case 32:
	    	reasonFail = "Instant Arm not enabled!";
	        break;
	    case 33:
	    	reasonFail = "Partition In Away Arm!";
	        break;
	    case 34:
	    	reasonFail = "Partition In Stay Arm!";
	        break;
	    case 35:
	    	reasonFail = "Partition In Sleep Arm!";
	        break;
	    case 36:
	    	reasonFail = "Partition In Disarm Mode!";
	        break;
	    case 37:
	    	reasonFail = "Access Denied!";
	        break;
	    case 38:
	    	reasonFail = "User Partition access denied!";
	        break;
	    case 39:
	    	reasonFail = "User can't Disarmed!";
	        break;
	    case 40:
	    	reasonFail = "User can't Away Arm!";
	        break;
	    case 41:
	    	reasonFail = "User can't Stay Arm!";
	        break;
	    case 42:
	    	reasonFail = "User can't Sleep Arm!";
	        break;
	    case 43:
	    	reasonFail = "User can't Force Arm!";
	        break;
	    case 44:
	    	reasonFail = "User can't Quick Arm!";
	        break;
	    case 45:
	    	reasonFail = "No Force!";
	        break;
	    case 46:
	    	reasonFail = "Zone In Open!";
	        break;
	    case 47:
	    	reasonFail = "System In Trouble!";
	        break;
	    case 48:
	    	reasonFail = "Walk-Test!";
	        break;
	    case 49:
	    	reasonFail = "Tamper Latch!";
	        break;
	    case 50:
	    	reasonFail = "Fire Del in program!";
	        break;
	    case 51:
	    	reasonFail = "User Passcode expired!";
	        break;
	    case 52:
	    	reasonFail = "Panic lock!";
	        break;
	    case 53:
	    	reasonFail = "System in Configuration mode!";
	        break;
	    case 54:
	    	reasonFail = "Default Password!";
	        break;
	}
	return reasonFail;		
	}	
}
