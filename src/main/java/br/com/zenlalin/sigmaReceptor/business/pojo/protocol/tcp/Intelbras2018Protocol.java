package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.facade.CentralFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.ReceptedDataFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.SigmaSettingsFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.CommandVO;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.Event;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSAutenticationFailure;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.IntelbrasComandQueue;
import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOConfig;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.command.intelbras.IntelbrasCommandHandler;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.helper.IntelbrasCommandHelper;
import br.com.zenlalin.sigmaReceptor.business.pojo.queue.CommandAndValidatorBuilderToQueue;
import br.com.zenlalin.sigmaReceptor.business.pojo.queue.QueueCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.queue.QueueCommandState;
import br.com.zenlalin.sigmaReceptor.business.pojo.queue.QueueManager;
import br.com.zenlalin.sigmaReceptor.business.pojo.queue.validator.ValidatorToNextQueueCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.business.programmer.ProgrammerIntelbrasSocket;
import br.com.zenlalin.sigmaReceptor.business.thread.IntelbrasConnectionHandler;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.persistence.dao.DAOCentral;
import br.com.zenlalin.sigmaReceptor.persistence.factory.DAOPool;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.SystemPropertiesUtils;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidEventException;
import br.com.zenlalin.sigmaReceptor.util.exception.ProcessEventException;
import br.com.zenlalin.sigmaReceptor.view.ReceptorsUI;
import br.com.zenlalin.util.I18NUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.ThreadContext;

/**
 * Equality (see equals) uses the communication mean and MAC address, so one panel connected over
 * two means gives two unequal instances.
 */
public class Intelbras2018Protocol extends TcpProtocol {
	/**
	 * Holds the id returned by the last updateGPRSAutenticationFailures call and is fed back into
	 * the next failure object built on this instance; it stays null until the first refused
	 * authentication.
	 */
	public Long idAutenticationFailure = null;

	public final static int ID = 5; // 5- referente ao dispositivo Intelbras de
									// cod 5 no cadastro de dispositivos
	private final static String IDENTIFICATION = "94";
	private final static String EVENT = "B0";
	/**
	 * processInput routes only B0 frames to handleEvent; B5 is tested inside handleEvent(String,
	 * Long), and the image id is built only when a timestamp is passed in.
	 */
	private final static String EVENT_WITH_IMAGE = "B5";
	/**
	 * Single-byte replies written with sendByteResponse(int); NACK is sent only from handleTrash.
	 */
	private final static int ACK = 0xFE;
	private final static int NACK = 0xFD;
	/**
	 * Unlike the other frame types, this one is matched against the first byte, because a
	 * keep-alive frame is a single byte with no length prefix (see isKeepAlive).
	 */
	private final static String KEEP_ALIVE = "F7";
	/**
	 * Frame type for command responses decoded by handleCommand; processCommand also checks it at
	 * characters 2-4 of outgoing messages.
	 */
	public final static String COMMAND = "E7";
	/**
	 * A panel frame of this type asks for the current time and is answered by
	 * handleRequestDateCommand.
	 */
	private final static String COMMAND_DATE_TIME_REQUEST = "80";
	/**
	 * Frames of this type bypass decoding: they go to commandHandler or straight to
	 * intelbrasSocket.
	 */
	private final static String COMMAND_MOBILE = "E9";
	public final static String SOFTWARE_VERSION = "FF";
	
	public final static String COMANDO_VERIFICAR_SENHA = "11";// Início da
																// conexão (parte
																// 1).
	public final static String COMANDO_REFRESH_CONEXAO = "10"; // Início da
																// conexão (parte
																// 1).
	public final static String COMANDO_VERIFICAR_PARTICAO_CENTRAL = "12";// LeToNDois
																			// genérico
																			// (PARTICAO/PGM/ZONA/BYPASS)
	public final static String COMANDO_FINALIZAR_CONEXAO = "15"; // Finalizando
																	// conexão
																	// (cada
																	// aplicativo
																	// deve
																	// finalizar
																	// a
																	// conexão
																	// assim
																	// que
																	// possível)
	public final static String COMANDO_STATUS_PROBLEMAS = "14";// Verifica se há
																// trigger na
																// central
	public final static String COMANDO_TROCAR_ESTADO_CENTRAL = "16";// Troca o
																	// estado da
																	// central
	public final static String COMANDO_STATUS_GERAL = "17";// Consultado no
															// status interno da
															// central
	public final static String COMANDO_AJUSTAR_DATA_HORA = "18";// Faz o ajuste
																// da data e
																// hora da
																// central
	public final static String COMANDO_CONTROLAR_PGM_SIRENE = "19";// (Ligar /
																	// desligar /
																	// reverter
																	// / pulsar
																	// / temporizar)

	public final static String COMANDO_ANULAR_ZONAS = "1B";// Anulação temporária
															// (bypass) de zonas
	public final static String COMANDO_STATUS_ZONAS_ANULADAS = "1D";// Pedido do status
																	// das zonas
																	// anuladas (bypass)
	public final static String COMANDO_LIMPAR_MEMORIA_ZONAS_VIOLADAS = "1C";// Limpar memória
																			// de zonas
																			// violadas
	public final static String COMANDO_OBTER_VERSAO_FIRMWARE = "C0";
	
	/**
	 * Also used as a frame type at characters 2-4, both in processInput and in processCommand.
	 */
	public final static String COMANDO_OBTER_ICCID = "C6";// Comando referente ao ICCID

		
	// Respostas esperadas
	public final static int RESPOSTA_VERIFICAR_SENHA_CORRETA = 0x50;
	public final static int RESPOSTA_VERIFICAR_SENHA_INCORRETA = 0x53;
	public final static int RESPOSTA_REFRESH_CONEXAO = 0x90;
	public final static int RESPOSTA_VERIFICAR_PARTICAO_CENTRAL = 0x92;
	public final static int RESPOSTA_FINALIZAR_CONEXAO = 0x95;
	public final static int RESPOSTA_STATUS_PROBLEMAS = 0x94;
	public final static int RESPOSTA_TROCAR_ESTADO_CENTRAL = 0x96;
	public final static int RESPOSTA_STATUS_GERAL = 0x97;
	public final static int RESPOSTA_AJUSTAR_DATA_HORA = 0x98;
	public final static int RESPOSTA_CONTROLAR_PGM_SIRENE = 0x99;
	public final static int RESPOSTA_ANULAR_ZONAS = 0x9B;
	public final static int RESPOSTA_STATUS_ZONAS_ANULADAS = 0x9D;
	public final static int RESPOSTA_LIMPAR_MEMORIA_ZONAS_VIOLADAS = 0x9C;
	public final static int RESPOSTA_ACIONAMENTO_PGMS = 0x9E;
	public final static int RESPOSTA_OBTER_VERSAO_FIRMWARE = 0xC0;
	public final static int RESPOSTA_OBTER_ICCID = 0xC6;
	
	/**
	 * Length of the zone bit string built for the bypass command: one '0' or '1' character per
	 * zone before Utils.binaryToHex converts it.
	 */
	public final static int ZONE_NUMBER = 48;
	
	/**
	 * Compared with a strict '>' in panelModelVersionCompatible, so a panel reporting exactly
	 * "2.1" on an AMT 2018 E/EG is not accepted (2.1 > 2.1 is false).
	 */
	public final static double ICCID_MINIMAL_VERSION_2018 = 2.1;
	public final static double ICCID_MINIMAL_VERSION_2118 = 1.3;
	public final static double ICCID_MINIMAL_VERSION_4010 = 1.6;

	/**
	 * Six hex characters taken from positions 10-16 of the authentication frame; used for the
	 * panel lookup, the thread name and equals.
	 */
	String macAddress = "";
	/**
	 * Two hex characters from the authentication frame, parsed as a decimal number: "47" gives 47
	 * = 0x2F, which getMeioComunicacao maps to "GPRS/SimCard 1". It stays 0 if parsing fails, and
	 * 0 maps to null.
	 */
	int meioComunicacao;
	/**
	 * Assigned only in handleAutentication, to every panel returned for the MAC; it is null before
	 * a successful authentication.
	 */
	private List<Central> centrals;
	protected IntelbrasCommandHandler commandHandler = new IntelbrasCommandHandler(this);

	/**
	 * Pending outgoing frames per panel, shared by all instances; addCommand fills it,
	 * sendCommands drains it, clearCommands drops it. Lookups depend on Central's equals and
	 * hashCode.
	 */
	private static Map<Central, List<GPRSReceptedData>> commands = new HashMap<Central, List<GPRSReceptedData>>();

	/**
	 * One handler thread shared by every instance; addConnectionCentral creates it lazily and
	 * replaces it once it has stopped.
	 */
	private static IntelbrasConnectionHandler connectionHandler;

	/**
	 * The two characters that follow a state-change command byte (characters 8-10), captured in
	 * processCommand.
	 */
	protected String lastArmDisarmCommandPartitionSend;

	/**
	 * When set, command and mobile frames from the panel are written to this socket unchanged
	 * instead of being decoded here.
	 */
	public ProgrammerIntelbrasSocket intelbrasSocket;

	/**
	 * Key into stateCommandQueue; a null central maps to 0L, so every lookup without a central
	 * shares key 0.
	 */
	public Long getIdForQueue(Central cent) {
	    return cent != null ? cent.getIdCustomer() : 0L;
	}

	/**
	 * Returns true when no queue exists for the panel; otherwise QueueManager decides from the hex
	 * response.
	 */
	public boolean processQueue(final String hexResponse) {
	    // The panel comes from the socket receptor's TCP protocol, which need not be this
	    // instance.
	    Central cent = super.getSocketReceptor() != null ?
		    super.getSocketReceptor().getTCPProtocol().getCentral() : null;
	    QueueCommandState queue = stateCommandQueue.get(getIdForQueue(cent));
	    
	    if (queue != null) {
	    	 logger.debug("Queue process (" + hexResponse + ")");
		return queueManager.processQueueCommandState(queue, hexResponse);
	    }
	   
	    return true;
	}

	/**
	 * This builder is handed to queueManager at construction. It turns queued hex strings into
	 * bytes and chooses the validator that governs advancing to the next queued command.
	 */
	public CommandAndValidatorBuilderToQueue builderCommandToQueue() {
	    return new CommandAndValidatorBuilderToQueue() {

		@Override
		public byte[] prepareDataForProcessCommand(final String cmd) throws NumberFormatException {
		    return Utils.hexToByteArray(cmd);
		}
		
		@Override
		public ValidatorToNextQueueCommand buildValidatorToNextQueueCommand(Command command,
			CommandVO vo) {
		    ValidatorToNextQueueCommand v;
			    // STATUS and STATUS_INHIBIT requests get QueueGoNextCommand. An INHIBT_ARM_ZONE
			    // request whose command is labelled ARM gets QueueNotGoNextCommand only while the
			    // zone-status cache is filled. Everything else gets QueueGoNextCommand.
			    if (MySecurityCommandType.STATUS.equals(vo.getMainTypeFromMySecurity()) ||
			    		MySecurityCommandType.STATUS_INHIBIT.equals(vo.getMainTypeFromMySecurity())) {
			    	v = new QueueGoNextCommand();
			    } else if(MySecurityCommandType.INHIBT_ARM_ZONE.equals(vo.getMainTypeFromMySecurity()) 
			    		&& MySecurityCommandType.ARM.name().equals(command.getLabel())) {
			    	if(commandHandler.getIntelbrasCache().hasStatusZoneCache()) {
			    		v = new QueueNotGoNextCommand();
			    	} else {
				    	v = new QueueGoNextCommand();
			    	}
			    } else {
				v = new QueueGoNextCommand();
			    }
		    
		    return v;
		}
	    };
	}
	
	/**
	 * Returns the live static map, so callers see and change the shared pending lists.
	 */
	public static Map<Central, List<GPRSReceptedData>> getCommands() {
		return commands;
	}

	/**
	 * Panel → (communication mean name → protocol instance). The inner TreeMap is ordered by name,
	 * so getProtocol tries "ETHERNET" before "GPRS/SimCard 1" and "GPRS/SimCard 2".
	 */
	private static Map<Central, TreeMap<String, Intelbras2018Protocol>> tcpProtocols = new ConcurrentHashMap<>();
	/**
	 * Three states: null means the partitioning is not known yet, which makes the queue path
	 * prepend a PARTITIONED query; isPartitioned reads null as false.
	 */
	private Boolean partitioned = null;
	/**
	 * Holds the command waiting on the partition query; processCommand replaces it when it is null
	 * or has timed out without a response.
	 */
	private IntelbrasComandQueue intelbrasCommandQueue;
	/**
	 * True while an ICCID request was triggered automatically at authentication. In that state the
	 * SIM number is not posted as a user response, and the flag is passed through to requestICCID.
	 */
	private boolean automaticIccId;
	protected IntelbrasCommandHelper commandHelper = new IntelbrasCommandHelper();
	private MySecurityCommandType originalCommandFromQueue;
	
	/**
	 * Static queue state per customer id (see getIdForQueue); a new queue for the same customer
	 * replaces the previous one.
	 */
	public static final Map<Long, QueueCommandState> stateCommandQueue = new ConcurrentHashMap<>();
	protected final QueueManager queueManager = new QueueManager(this, builderCommandToQueue());

	/**
	 * Set by send just before writing; nextCommandToSend holds the part of a mobile message that
	 * follows '-'.
	 */
	private String lastCommandSent = null;
	private String nextCommandToSend = null;
	
	public Intelbras2018Protocol() {
	}

	public Intelbras2018Protocol(TcpReceptor receptor) {
		super(receptor);
	}

	@Override
	public Integer getId() {
		return ID;
	}

	public ProgrammerIntelbrasSocket getIntelbrasSocket() {
		return intelbrasSocket;
	}

	public void setIntelbrasSocket(ProgrammerIntelbrasSocket intelbrasSocket) {
		this.intelbrasSocket = intelbrasSocket;
	}

	/**
	 * Reads exactly one frame per call and sends at most one immediate reply; a null read result
	 * means nothing is dispatched.
	 */
	@Override
	public void processInput() throws InvalidEventException, IOException {
		byte[] data = readIntelbrasProtocol();

		if (data != null) {
			String s = convertByteArrayToHexString(data);
			logger.debug("Recebido intelbras " + s);

			// This exact frame is dropped without any reply.
			if ("010180".equals(s)) {
				// este frame é ignorado
				return;
			}
			// The keep-alive test must come first: its hex text is only two characters, so
			// substring(2, 4) would throw on it.
			if (s.substring(0, 2).equals(KEEP_ALIVE))
				handleKeepAlive();
			else {
				// Example: bytes 0x05 0xB0 … give "05B0…", so str is "B0" and the frame goes to
				// handleEvent.
				String str = s.substring(2, 4);

				if (str.equals(IDENTIFICATION))
					handleAutentication(s);
				else if (str.equals(EVENT))
					handleEvent(s);
				else if (str.equals(COMMAND))
					handleCommand(s);
				else if (str.equals(COMMAND_MOBILE))
					handleMobileCommand(s);
				else if (str.equals(COMMAND_DATE_TIME_REQUEST))
					handleRequestDateCommand();
				else if (str.equals(COMANDO_OBTER_VERSAO_FIRMWARE)) {
					handleRequestFirmwareVersionCommand(s);
				} else if (str.equals(COMANDO_OBTER_ICCID)) {
					handleRequestICCIDCommand(s);
				} else {
					// Anything unmatched is stored as refused data and answered with NACK.
					handleTrash(s);
				}
			}
		}
	}

	/**
	 * Replies to the panel's time request with the customer's time from CentralFacade, packed as
	 * seven two-digit fields. No reply is sent when the connection is unidentified or no panel is
	 * known.
	 */
	public void handleRequestDateCommand() {
		CentralFacade facade = null;
		try {
			if (isIdentified()) {
				if (centrals != null && centrals.size() > 0) {
					facade = FacadePool.getInstance().borrowCentralFacade();
					// The first panel of the MAC decides whose time is used.
					Date date = facade.getCentralDateByClientId(centrals.get(0).getIdCustomer());
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(date.getTime());
					// Calendar months start at 0, hence +1; DAY_OF_WEEK - 1 turns Sunday (1) into
					// 0; the year keeps its last two digits.
					Integer year = calendar.get(Calendar.YEAR) % 100;
					Integer month = calendar.get(Calendar.MONTH) + 1;
					Integer day = calendar.get(Calendar.DAY_OF_MONTH);
					Integer dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
					Integer hour = calendar.get(Calendar.HOUR_OF_DAY);
					Integer minute = calendar.get(Calendar.MINUTE);
					Integer second = calendar.get(Calendar.SECOND);
					// Decimal values are written as hex text, so each field becomes one byte whose
					// hex digits read as the decimal value: 9 → "09" → 0x09, 12 → "12" → 0x12.
					String yearString = Utils.completeWithZeros(year.toString(), 2);
					String monthString = Utils.completeWithZeros(month.toString(), 2);
					String dayString = Utils.completeWithZeros(day.toString(), 2);
					String dayOfWeekString = Utils.completeWithZeros(dayOfWeek.toString(), 2);
					String hourString = Utils.completeWithZeros(hour.toString(), 2);
					String minuteString = Utils.completeWithZeros(minute.toString(), 2);
					String secondString = Utils.completeWithZeros(second.toString(), 2);

					String content = yearString + monthString + dayString + dayOfWeekString + hourString + minuteString
							+ secondString;
					// The content is 7 bytes, so getResponseCommandData writes a length byte of 8
					// (data bytes plus the command byte).
					String response = getResponseCommandData(COMMAND_DATE_TIME_REQUEST, content);
					sendByteResponse(Utils.hexToByteArray(response));
				}
			}
		} catch (Exception e) {
			logger.error("Intelbras.handleRequestDateCommand: " + LogUtils.getExceptionMessage(e));
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}

	}

	/**
	 * Routes one outgoing request to the connected instance for its panel. Message layout:
	 * characters 2-4 hold the frame type, 6-8 the command byte, and 8-10 the first data byte.
	 */
	@Override
	public void processCommand(GPRSReceptedData data) throws ProcessEventException {

		Central central = getCentral(data);
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			// Panels sharing the target's IMEI are searched, since the socket may be registered
			// under a sibling panel.
			List<Central> centrais = facade.getCentralsSameImei(data.getIdCentral(), data.getIdCompany());
			Intelbras2018Protocol prot = findProtocol(centrais, data);
		
		
			if (central != null && prot != null) {
				
				// Requests in the queue format skip all the checks below and start a QueueManager
				// queue on the chosen instance.
				if (QueueManager.isQueueFormatOfCommandsToExecute(data.getMessage())) {
				    prot.createCommandQueueAndSendFirstCommand(data, central);
				    return;
				}
				
				prot.setLastCommandCentral(central);
	
				boolean verificarSenha = false;

				// Messages shorter than 8 characters skip the command-byte tests; substring(2, 4)
				// below still needs at least 4 characters.
				if (data.getMessage().length() >= 8) {

					// comando finalizar conexão
					boolean commandToFinalizeConnection = data.getMessage().substring(6, 8)
							.equals(COMANDO_FINALIZAR_CONEXAO);
					// A finalize-connection command is written at once, with no password or
					// partition handling.
					if (commandToFinalizeConnection) {
						prot.send(data);
						return;
					}

					verificarSenha = data.getMessage().substring(6, 8)
							.equals(Intelbras2018Protocol.COMANDO_VERIFICAR_SENHA);

					if (data.getMessage().substring(6, 8).equals(COMANDO_TROCAR_ESTADO_CENTRAL)) {
						// Keeps the partition field of an arm/disarm request for later response
						// handling.
						lastArmDisarmCommandPartitionSend = data.getMessage().substring(8, 10);
					}
				}

				// Command and ICCID frames that are not themselves a password check go through the
				// pending-list logic; mobile frames are split; anything else is written directly.
				boolean mobileCommand = data.getMessage().substring(2, 4).equals(COMMAND_MOBILE);
				if (!mobileCommand && (data.getMessage().substring(2, 4).equals(COMMAND)
						|| data.getMessage().substring(2, 4).equals(COMANDO_OBTER_ICCID)) && !verificarSenha) {

					boolean add = true;
					// The duplicate check and password generation run when the panel has no list
					// or a non-empty one; an existing empty list keeps add true without a new
					// password.
					if (commands.get(central) == null || !commands.get(central).isEmpty()) {

						add = !commandWasAlreadySent(central, data);
						if (add) {
							// generateSenha passes the password frame to the shared
							// connection-handler thread and returns false when the password is
							// missing or not six characters long.
							add = prot.generateSenha(central);
						}
					}
		
					// A new wait slot is opened when none exists, or when the old one timed out
					// without a response. ICCID frames never open one.
					if ((prot.getIntelbrasCommandQueue() == null
							|| (prot.getIntelbrasCommandQueue() != null
							&& (prot.getIntelbrasCommandQueue().isTimeOver()
									&& !prot.getIntelbrasCommandQueue().isResponseReceived())))
								&& !data.getMessage().substring(2, 4).equals(COMANDO_OBTER_ICCID)) {
						try {
							IntelbrasComandQueue queue = new IntelbrasComandQueue();
							queue.setCommandToSend(data);
							queue.setQueueCreateDate(new Date());
							prot.setIntelbrasCommandQueue(queue);
							// Nothing is written here: the partition query is appended to the
							// pending list, and the requested command waits inside the queue
							// object.
							sendCommandStatusPartition(central);
						} catch (Exception e) {
							// Clearing the slot lets the next request start over instead of
							// waiting for a timeout.
							prot.setIntelbrasCommandQueue(null);
							logger.error("IntelbrasProtocol.processCommand: " + LogUtils.getExceptionMessage(e));
						}

					} else {
						// A request arriving while a slot is open joins the pending list, unless
						// it is a duplicate or the password was rejected.
						if (add) {
							addCommand(central, data);
						}
					}
				} else if (mobileCommand) {
					// A message "<first>-<second>" sends <first> now and stores <second> on the
					// instance as the next command.
					String[] message = data.getMessage().split("-");
					if (message.length > 1) {
						prot.setNextCommandToSend(message[1]);
						data.setMessage(message[0]);
						prot.send(data);
					} else {
						prot.send(data);
					}
				} else {
					prot.send(data);
				}
			}

		} catch (Exception e) {
			// Any failure, including facade and JSON errors, reaches the caller as
			// ProcessEventException.
			throw new ProcessEventException(e);
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}

	}

    /**
     * Builds the command list for the queue: PASSWORD first when the password is valid, then
     * PARTITIONED while partitioning is unknown, then the requested commands. The list is stored
     * under the customer id and its first command is sent immediately. Example: valid password,
     * unknown partitioning and a single ARM request give [PASSWORD, PARTITIONED, ARM], and
     * PASSWORD is sent now.
     */
    private void createCommandQueueAndSendFirstCommand(final GPRSReceptedData data, final Central centralForQueue)
                    throws Exception {
	CommandVO vo = new ObjectMapper().readValue(data.getMessage(), CommandVO.class);
	
	this.setOriginalCommandFromQueue(vo.getMainTypeFromMySecurity());

	if (MySecurityCommandType.INHIBT_ARM_ZONE.equals(vo.getMainTypeFromMySecurity())) {
	    // Replaces the inhibit-zone cache so zones from an earlier request do not carry over.
	    cleanCacheAndAddNewZonesToInhibit(vo);
	}

	List<Command> commandList = new ArrayList<Command>();
	// An invalid password only drops the PASSWORD step; isValidPasswordToSend has already posted a
	// response message and cleared the pending list.
	if (this.isValidPasswordToSend(centralForQueue)) {
		String pass = createVerificarSenhaEvent(centralForQueue.getSenhaComandoIntelbras());
	    commandList.add(new Command("PASSWORD", pass));
	}
	
	/*
	 * Enquanto o particionamento não é conhecido, a consulta é enfileirada
	 * antes dos comandos recebidos
	 */
	if(partitioned == null) {
		GPRSReceptedData dataPartitioned = createCommandStatusPartition(centralForQueue);
		commandList.add(new Command("PARTITIONED", dataPartitioned.getMessage()));
	}
	
	commandList.addAll(vo.getCommandList());
	vo.setCommandList(commandList);

	QueueCommandState manager = queueManager.createQueueCommandStateWithCommands(vo);
	// put replaces any queue already held for this customer.
	Intelbras2018Protocol.stateCommandQueue.put((getIdForQueue(centralForQueue)), manager);

	QueueCommand commandRunning = manager.nextCommandFromQueue();

	super.sendByteResponse(commandRunning.getCommand());

    }

    protected void cleanCacheAndAddNewZonesToInhibit(final CommandVO vo) {
	commandHandler.removeInhibitZonesCache();
	for (int zoneToInhibt : vo.getZones()) {
		commandHandler.addInhibitZone(zoneToInhibt);
	}
    }

	/**
	 * Returns the first connected instance among the panels. A password-check request (command
	 * byte 11) only stops at an instance that already has a lastCommandCentral. If nothing stops
	 * the loop, the result for the last panel examined is returned, which may be null.
	 */
	protected Intelbras2018Protocol findProtocol(List<Central> centrais, GPRSReceptedData data) {
		Intelbras2018Protocol prot = null;
		for (Central central : centrais) {
			prot = getProtocol(central);
			if (prot != null) {

				if (data.getMessage().length() >= 8 && data.getMessage().substring(6, 8).equals(COMANDO_VERIFICAR_SENHA)) {
					if (prot.getLastCommandCentral() != null)
						break;
				} else
					break;
			}
		}
		return prot;
	}

	/**
	 * Returns the first connected instance registered for the panel, in TreeMap key order; null
	 * when the panel has no entry or none of its sockets is connected.
	 */
	private Intelbras2018Protocol getProtocol(Central c) {
		Map<String, Intelbras2018Protocol> sockets = tcpProtocols.get(c);
		if (sockets != null) {
			for (Intelbras2018Protocol intelbrasProtocol : sockets.values()) {
				if (intelbrasProtocol.getSocket().isConnected()) {
					return intelbrasProtocol;
				}
			}
		} else {
			return null;
		}
		return null;
	}

	/**
	 * Writes the hex message as bytes. Without a socket, a communication error is reported through
	 * commandHandler and nothing is thrown; a write failure reports the error and rethrows it
	 * wrapped.
	 */
	public void send(GPRSReceptedData data) throws ProcessEventException {
		try {
			if (getSocket() != null){
				lastCommandSent = data.getMessage();
				sendByteResponse(Utils.hexToByteArray(data.getMessage()));
			}
			else
				commandHandler.erroComunicacao(getCentral(data));
		} catch (Exception e) {
			commandHandler.erroComunicacao(getCentral(data));
			throw new ProcessEventException(e);
		}
	}

	public void sendCommands(Central central) throws ProcessEventException {
		// The list is taken out of the map before sending, so commands added meanwhile start a new
		// list. If one send throws, the rest of the removed list is not put back.
		List<GPRSReceptedData> cmds = commands.remove(central);
		if (cmds != null) {
			while (!cmds.isEmpty()) {
				send(cmds.remove(0));
			}
		}
	}

	public void clearCommands(Central central) {
		commands.remove(central);
	}

	@Override
	public GPRSReceptedData generateVerificarSenhaEvent(Central central, String senha) throws Exception {
		// Stores the password frame through insertData and returns the stored record.
		return insertData(central, createVerificarSenhaEvent(senha));
	}

	private String createVerificarSenhaEvent(String senha) {
		// Every '0' of the password becomes 'A' and "FF" is appended: "102030" becomes "1A2A3AFF".
		return commandHelper.getData(Intelbras2018Protocol.COMANDO_VERIFICAR_SENHA,
				senha.replaceAll("0", "A") + "FF");
	}

	@Override
	public void generateRefreshConexaoEvent(Central central) throws Exception {
		// Each generate* method below builds a frame and stores it through insertData; none of
		// them writes to the socket itself.
		insertData(central, getData(Intelbras2018Protocol.COMANDO_REFRESH_CONEXAO));
	}

	@Override
	public void generateFinalizaConexaoEvent(Central central) throws Exception {
		insertData(central, getData(Intelbras2018Protocol.COMANDO_FINALIZAR_CONEXAO));
	}

	@Override
	public void generateStatusProblemasEvent(Central central) throws Exception {
		insertData(central, getData(Intelbras2018Protocol.COMANDO_STATUS_PROBLEMAS));
	}

	@Override
	public void generateAtivacaoDesativacaoRemotaEvent(Central central, String comando) throws Exception {
		insertData(central, commandHelper.getData(Intelbras2018Protocol.COMANDO_TROCAR_ESTADO_CENTRAL, comando));
	}

	@Override
	public void generateStatusGeralEvent(Central central) throws Exception {
		insertData(central, getData(Intelbras2018Protocol.COMANDO_STATUS_GERAL));
	}

	@Override
	public void generateAjusteDataHoraEvent(Central central, Date date) throws Exception {
		// yyMMddHHmmss gives twelve decimal digits, read as six bytes; unlike
		// handleRequestDateCommand there is no day-of-week field.
		insertData(central, commandHelper.getData(Intelbras2018Protocol.COMANDO_AJUSTAR_DATA_HORA,
				new SimpleDateFormat("yyMMddHHmmss").format(date)));
	}

	@Override
	public void generateControlePGMSireneEvent(Central central, String comando) throws Exception {
		insertData(central, commandHelper.getData(Intelbras2018Protocol.COMANDO_CONTROLAR_PGM_SIRENE, comando));
	}

	@Override
	public void generateAnulacaoTemporariaZonasEvent(Central central, List<Integer> possitionZonesInBinary)
			throws Exception {
		// 48 '0' characters; setAnnulledZones marks the requested ones before the string is
		// converted to hex.
		StringBuilder sb = createZonesOrPgmString(ZONE_NUMBER);
		setAnnulledZones(possitionZonesInBinary, sb);
		insertData(central,
				commandHelper.getData(Intelbras2018Protocol.COMANDO_ANULAR_ZONAS, Utils.binaryToHex(sb.toString())));
	}

	@Override
	public void generateGetFirmwareVersionEvent(Central central) throws Exception {
		// A fixed frame with literal length and checksum bytes, not built by commandHelper.
		insertData(central, "01" + COMANDO_OBTER_VERSAO_FIRMWARE + "3E");
	}

	@Override
	public void generateGetICCIDEvent(Central central) throws Exception {
		insertData(central, "01" + COMANDO_OBTER_ICCID + "38");
	}

	/**
	 * Bit order is reversed inside each group of eight: index 0 → 0/8*8 + 7 - 0 = 7, index 9 → 8 +
	 * 7 - 1 = 14. An index of 48 or more throws StringIndexOutOfBoundsException; a repeated index
	 * just sets the same character again.
	 */
	protected void setAnnulledZones(List<Integer> zonas, StringBuilder sb) {
		for (int i = 0; i < zonas.size(); i++)
			sb.setCharAt(zonas.get(i) / 8 * 8 + 7 - zonas.get(i) % 8, '1');// Isso eh para pegar o indice de
											// cada zona e
											// marcar ela com 1 no StringBulder,
											// o 0 eh a zona 1, 1 eh a 2 e assim
											// por diante
	}

	protected StringBuilder createZonesOrPgmString(int size) {
		StringBuilder sb = new StringBuilder(size);
		for (int i = 0; i < size; i++)
			sb.append("0");// esta preparando a String, ou seja, botando todas
							// as posições como 0, ou seja
							// como não anuladas
		return sb;
	}

	@Override
	public void generateStatusZonasAnuladasEvent(Central central) throws Exception {
		insertData(central, getData(Intelbras2018Protocol.COMANDO_STATUS_ZONAS_ANULADAS));
	}

	@Override
	public void generateLimpaMemoriaZonasVioladasEvent(Central central) throws Exception {
		insertData(central, getData(Intelbras2018Protocol.COMANDO_LIMPAR_MEMORIA_ZONAS_VIOLADAS));
	}

	/**
	 * Answers a keep-alive. When identified, it marks every panel of the MAC as connected, updates
	 * GPRSFacade and posts two UI messages per panel. ACK is sent whether or not the connection is
	 * identified.
	 */
	public void handleKeepAlive() {

		GPRSFacade facade = null;

		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			if (isIdentified()) {
				for (Central c : centrals) {
					addNotifiedCentral(c.getId());
					c.setStatusConexaoGPRS(1);
					c.setLastGPRSReception(null);
					facade.updateConnectionStatus(c, true);
					addInterfaceMessage(I18NUtils.getString(I18N_A_M.KEEP_ALIVE_RECEIVED_ACCOUNT_ARG,
							new Object[] { getCentral() }));
					addInterfaceMessage(
							I18NUtils.getString(I18N_A_M.ACK_SENT_ACCOUNT_ARG, new Object[] { getCentral() }));
				}

			}
			// Skipped if a facade update above throws.
			sendByteResponse(ACK);
		} catch (Exception e) {
			logger.error(new StringBuilder("PEPRO08: ").append(LogUtils.getExceptionMessage(e)).toString());
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}

	}

	/**
	 * Frame layout: characters 4-6 hold the communication mean, 6-10 the account, and 10-16 the
	 * MAC. There are three outcomes: panels found and the account is one of them (accepted);
	 * panels found but not the account (failure code 3); no panels for the MAC (failure code 1).
	 * Every outcome replies with ACK.
	 */
	public void handleAutentication(String s) throws IOException {

		GPRSFacade gprsFacade = null;
		try {
			gprsFacade = FacadePool.getInstance().borrowGPRSFacade();

			String idCentral = s.substring(6, 10);

			try {
				// Decimal parse of hex text; on failure the previous value stays, which starts out
				// as 0.
				meioComunicacao = Integer.valueOf(s.substring(4, 6));
			} catch (Exception e) {
				logger.error("Intelbras: meio de comunicação invalido:" + LogUtils.getExceptionMessage(e));
			}

			// Set before the lookup, so an unknown mean code reaches the receptor as null.
			getSocketReceptor().setCommunicationMean(getMeioComunicacao());

			macAddress = s.substring(10, 16);

			getSocketReceptor().setName(buildThreadName(macAddress));
			// Puts the MAC-based name into the log4j ThreadContext, so later log lines from this
			// thread carry it.
			ThreadContext.put("panel_identifier", buildThreadName(macAddress));

			logger.debug("Central/MAC Address: " + idCentral + "/" + macAddress);
			List<Central> centralsIMEI = gprsFacade.getCentralsByImei(macAddress,
					getReceptor().getCompany().getId());
			if (centralsIMEI != null && centralsIMEI.size() > 0) {
				// Used only as a probe for contains and indexOf, which rely on Central.equals over
				// the account and company.
				Central central = new Central(idCentral, getReceptor().getCompany().getId());
				if (centralsIMEI.contains(central)) {
					setCentral(centralsIMEI.get(centralsIMEI.indexOf(central)), true);
					getMapSockets(central).put(getMeioComunicacao(), this);

					// The notified set is cleared first, so each panel of this MAC goes through
					// processIdentification again on each authentication.
					clearNotifiedCentrals();
					for (Central c : centralsIMEI) {

						//1 - Add socket no protocolo
						getMapSockets(c).put(getMeioComunicacao(), this);
						
						//2 - Trata central ainda não notificada
						if (!isNotified(c.getId())) {	
							addNotifiedCentral(c.getId());
							GPRSReceptedData gprsData = new GPRSReceptedData(c.getId(), c.getIdCompany(), "TRUE",
									0, getReceptor().getPort(), this.getId());
							processIdentification(gprsData);
							c.setReceptorGprsInstanceId(ReceptorsUI.getReceptorGPRSInstance().getHashId());
							addInterfaceMessage(I18NUtils.getString(I18N_A_M.IDENTIFICATION_PACKET_RECEIVED_ACCOUNT_ARG,
									new Object[] { c.getId() }));
							addInterfaceMessage(I18NUtils.getString(I18N_A_M.CONFIRMATION_PACKET_SENT_ACCOUNT_ARG,
									new Object[] { c.getId() }));
							
						}
					}
					centrals = centralsIMEI;
					
					// Builds "ETHERNET, GPRS/SimCard 1"-style text from the registered means and
					// drops the trailing ", ". Errors here are logged and do not stop
					// authentication.
					try {
						String means = "";
						Map<String, Intelbras2018Protocol> map = getMapSockets(central);
						for (String item : map.keySet()) {
							means += item + ", ";
						}
						means = means.substring(0, means.length() - 2);
						if (!means.isEmpty()) {
							gprsFacade.updateCommunicationMean(getCentralsIds(centrals), means);
						}
					} catch (Exception ex) {
						Logger.getLogger(Intelbras2018Protocol.class.getName()).log(Level.SEVERE, null, ex);
					}

					String msg = I18NUtils.getString(I18N_A_M.AUTHENTICATION_SUCCESSFULLY_ACCOMPLISHED_ACCOUNT_MAC_ARGS,
							new Object[] { idCentral, macAddress });
					// The flag is set before the ACK, so frames arriving after the reply pass the
					// isIdentified checks.
					setIdentified(true);
					sendByteResponse(ACK);
					addInterfaceMessage(msg);
					// An automatic request for the first panel; requestICCID throttles it (see
					// below).
					if (SystemPropertiesUtils.isRequestIntelbrasICCID()) {
						automaticIccId = true;
						requestICCID(centralsIMEI.get(0), automaticIccId);
					}
				} else {

					// The account is not registered for this MAC: the failure is recorded, the
					// socket is reported to TcpSocketListener, and ACK is still sent.
					GPRSAutenticationFailure failure = new GPRSAutenticationFailure(idCentral,
							getReceptor().getCompany().getId(), macAddress,
							Integer.valueOf(3), getReceptor());
					failure.setId(idAutenticationFailure);	
					idAutenticationFailure = gprsFacade.updateGPRSAutenticationFailures(failure, getReceptor().getToUpdateInterface());
					String msg = I18NUtils.getString(I18N_A_M.AUTHENTICATION_DENIED_ACCOUNT_MAC_ARGS,
							new Object[] { idCentral, macAddress });
					TcpSocketListener.insertFailure(getSocket(), failure);
					sendByteResponse(ACK);
					addInterfaceMessage(msg);
				}
			} else {

				GPRSAutenticationFailure failure = new GPRSAutenticationFailure(idCentral,
						getReceptor().getCompany().getId(), macAddress,
						Integer.valueOf(1), getReceptor());
				failure.setId(idAutenticationFailure);
				idAutenticationFailure = gprsFacade.updateGPRSAutenticationFailures(failure, getReceptor().getToUpdateInterface());
				String msg = I18NUtils.getString(I18N_A_M.AUTHENTICATION_DENIED_ACCOUNT_MAC_ARGS,
						new Object[] { idCentral, macAddress });
				TcpSocketListener.insertFailure(getSocket(), failure);
				sendByteResponse(ACK);
				addInterfaceMessage(msg);
			}
		} catch (Exception e) {
			logger.error("PEPRO01: " + LogUtils.getExceptionMessage(e));
			// Wrapped as IOException, so it propagates out of processInput.
			throw new IOException(e);
		} finally {
			if (gprsFacade != null) {
				FacadePool.getInstance().returnFacade(gprsFacade);
			}
		}

	}

	/**
	 * Creates and registers an empty TreeMap the first time a panel is seen, so the result is
	 * never null.
	 */
	private Map<String, Intelbras2018Protocol> getMapSockets(Central central) {
		TreeMap<String, Intelbras2018Protocol> sockets = tcpProtocols.get(central);
		if (sockets == null) {
			sockets = new TreeMap<String, Intelbras2018Protocol>();
			tcpProtocols.put(central, sockets);
		}
		return sockets;
	}

	/**
	 * Comma-joined ids of the known panels with the trailing comma removed; an empty string while
	 * centrals is null.
	 */
	public String getIdsCentrals() {
		String s = "";

		if (centrals != null) {
			for (Central c : centrals) {
				s += c.getId() + ",";
			}

			s = s.substring(0, s.length() - 1);
		}

		return s;
	}

	/**
	 * Copies idCustomer from the equal entry in centrals onto the given object; it is left
	 * unchanged when there is no match.
	 */
	public void findIdCustomer(Central central) {
		for (Central c : centrals) {
			if (central.equals(c)) {
				central.setIdCustomer(c.getIdCustomer());
			}
		}
	}

	/**
	 * Método responsável por requisitar o ICCID
	 * @param central
	 * @param automatic 
	 * @throws java.sql.SQLException
	 */
	@Override
	public void requestICCID(Central central, boolean automatic) throws SQLException {
		Connection con = null;
		DAOCentral centralDAO = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			centralDAO =  (DAOCentral) DAOPool.getInstance().borrowDAOCentral(con);
			
			// Quando automático, o ICCID é requisitado no máximo a cada 5 dias
			if (!automatic || central.getDtRequestICCID() == null
					|| centralDAO.getTimeInClient(central.getIdCustomer()).getTime()
							- central.getDtRequestICCID().getTime() >= TimeUnit.DAYS.toMillis(5)){
				// The request chain follows what is known. With no firmware version, the firmware
				// is asked for; its answer triggers a status request, and that answer leads back
				// here through handleCommand. With a known version and a known model, or a
				// 4010SMART panel, the ICCID is requested if the version qualifies. Otherwise a
				// general status request is sent.
				if (StringUtils.isBlank(central.getVersaoPainel())) {
					requestFirmwareVersion(central);
					logger.info("Panel firmware version request sent");
				} else if (central.getReceptorType().equals(ReceptorType.INTELBRAS_4010SMART) || StringUtils.isNotBlank(central.getIntelbrasModel())) {
					if(panelModelVersionCompatible(central)){
						generateGetICCIDEvent(central);
						logger.info("ICCID request sent");
					}else{
						logger.info("requestICCID: The firmware version of this panel (" + central.getVersaoPainel() + ") is not compatible with ICCID command.");
					}
				} else {
					generateStatusGeralEvent(central);
				}
			}
		} catch (Exception ex) {
			// Failures, including a non-numeric version from panelModelVersionCompatible, are
			// logged; only closing the connection can throw SQLException to the caller.
			logger.error("PEPRO03: " + LogUtils.getExceptionMessage(ex));
		}finally{
			if (centralDAO != null){
				DAOPool.getInstance().returnDAO(centralDAO);
			}
			if(con != null){
				con.close();
			}
		}
	}

	
	/**
	 * Failures while building or storing the frame are logged rather than thrown.
	 */
	public void requestFirmwareVersion(Central central) throws SQLException {
		Connection con = null;
		DAOCentral centralDAO = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			centralDAO =  (DAOCentral) DAOPool.getInstance().borrowDAOCentral(con);
			generateGetFirmwareVersionEvent(central);
		} catch (Exception ex) {
			logger.error("PEPRO04: " + LogUtils.getExceptionMessage(ex));
		}finally{
			if (centralDAO != null){
				DAOPool.getInstance().returnDAO(centralDAO);
			}
			if(con != null){
				con.close();
			}
		}
	}

	/**
	 * For INTELBRAS, "AMT 2018 E/EG" is compared with 2.1 and any other model with 1.3; 4010SMART
	 * is compared with 1.6; other receptor types give false. Example: "1.4" on a non-2018 model
	 * gives true, "1.3" gives false.
	 */
	private boolean panelModelVersionCompatible(Central central) {
		switch (central.getReceptorType()){
			case INTELBRAS:
				if (central.getIntelbrasModel().equals("AMT 2018 E/EG")) {
					if((Double.valueOf(central.getVersaoPainel()) > ICCID_MINIMAL_VERSION_2018)){
						return true;
					} else return false;
				}else{
					if((Double.valueOf(central.getVersaoPainel()) > ICCID_MINIMAL_VERSION_2118)){
						return true;
					} else return false;
				}
			case INTELBRAS_4010SMART:
				if((Double.valueOf(central.getVersaoPainel()) > ICCID_MINIMAL_VERSION_4010)){//1.6
					return true;
				}break;
			default:
				break;
		}
		return false;
	}

	private void handleRequestFirmwareVersionCommand(String data) {
		// Drops the two-byte header and the checksum byte. Bytes 1 and 3 of the payload become
		// characters joined by '.', and the middle byte is skipped: 0x31 0x2E 0x35 gives "1.5".
		String firmwareVersion = data.substring(4, data.length() - 2);
		StringBuilder firmwareVersionString = new StringBuilder();

		firmwareVersionString.append((char)Integer.parseInt(firmwareVersion.substring(0, 2), 16)).append(".");
		firmwareVersionString.append((char)Integer.parseInt(firmwareVersion.substring(4, 6), 16));

		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			for (Central c : centrals) {
				facade.updatePanelVersionAndModel(c.getModeloPainel(), firmwareVersionString.toString(), c.getIdCustomer());
				
				c.setVersaoPainel(firmwareVersionString.toString());

				logger.info("handleRequestFirmwareVersionCommand: The firmware version of this panel is: " + c.getVersaoPainel());
				// Every model is checked against the 2118 minimum here, whatever its type.
				if (Double.parseDouble(c.getVersaoPainel()) > ICCID_MINIMAL_VERSION_2118) {
					generateStatusGeralEvent(c);
				}else{
					logger.info("handleRequestFirmwareVersionCommand: The firmware version of this panel (" + c.getVersaoPainel() + ") is not compatible with ICCID command.");
				}
			}
			// The version is also copied onto the current and the last-command panel objects; an
			// exception here is logged as PEPRO05.
			getCentral().setVersaoPainel(firmwareVersionString.toString());
			getLastCommandCentral().setVersaoPainel(firmwareVersionString.toString());
		} catch (Exception ex) {
			logger.error("PEPRO05: " + LogUtils.getExceptionMessage(ex));
		}finally{
			FacadePool.getInstance().returnFacade(facade);
		}

	}

	private void handleRequestICCIDCommand(String data) {
		// The payload between the header and the checksum goes through Utils.hexToDec. The result
		// is read two decimal digits at a time, each pair taken as a character code: "5152" gives
		// '3' and '4'. With an odd length the last digit is ignored.
		data = Utils.hexToDec(data.substring(4, data.length() - 2));

		String simCardNum = "";
		String aux;
		for (int i = 2; i < data.length() + 1; i += 2) {
			aux = data.substring(i - 2, i);
			simCardNum += (char) Integer.parseInt(aux);
		}

		// A result of twenty '0' characters leaves the stored SIM data untouched.
		if (!simCardNum.equals("00000000000000000000")) {
			GPRSFacade facade = null;
			try {
				facade = FacadePool.getInstance().borrowGPRSFacade();
				for (Central c : centrals) {
					addNotifiedCentral(c.getId());
					c.setSimCard(simCardNum);
					c.setDtRequestICCID(new Date());
					facade.updateICCID(c);
					addInterfaceMessage(I18NUtils.getString(I18N_A_M.ICCID_RECEIVED, new Object[]{getCentral().getId()}));
					if (!automaticIccId) {
						commandHandler.addMessageResponse(I18NUtils.getStringEndingColonSpace(I18N_N_Z.SIMCARD_NUMBER_COLON) + simCardNum, c);
					}
					// Reset inside the loop, so in automatic mode only the first panel skips the
					// user response message.
					automaticIccId = false;
				}
			} catch (Exception ex) {
                logger.error("PEPRO06: " + LogUtils.getExceptionMessage(ex));
            } finally {
				FacadePool.getInstance().returnFacade(facade);
			}
		}

		// A finalize-connection command is stored even when the SIM data was skipped or its update
		// failed.
		Central central = getLastCommandCentral() == null ? getCentral() : getLastCommandCentral();
		try {
			generateFinalizaConexaoEvent(central);
		} catch (Exception ex) {
			logger.error("ERRO FINALIZE CONNECTION: " + LogUtils.getExceptionMessage(ex));
		}
	}

	public void handleEvent(String data) {
		handleEvent(data, null);
	}

	/**
	 * Events are decoded, stored and acknowledged. Unauthenticated events are acknowledged but not
	 * stored. If storing fails the exception is logged and no ACK is sent.
	 */
	public void handleEvent(String data, Long timestamp) {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			String event = "";
			// Skips the three header bytes and ends on the checksum's first character. The loop
			// takes only the second character of each byte and stops before that last one, so
			// bytes 0x31 0x32 give "12".
			String aux = data.substring(6, data.length() - 1);
			for (int i = 1; i < aux.length() - 1; i += 2) {
				event += aux.charAt(i);
			}

			// 'A' stands for a zero digit in the frame, matching the replacement used for
			// passwords.
			event = event.replaceAll("A", "0");

			logger.debug("evento:" + event);
			// Only a '1' or '3' at position 6 is rewritten, to 'E' or 'R'; any other character is
			// kept.
			if (event.charAt(6) == '1') {
				event = event.substring(0, 6) + "E" + event.substring(7);
			} else if (event.charAt(6) == '3') {
				event = event.substring(0, 6) + "R" + event.substring(7);
			}
			setEvent(getEventFromInput(event));

			if (data.substring(2, 4).equals(EVENT_WITH_IMAGE) && timestamp != null) {
				// The image id is the timestamp, '_', and the four hex characters just before the
				// checksum.
				getEvent().setImageId(timestamp + "_" + data.substring(data.length() - 6, data.length() - 2));
			}

			Central central = new Central();
			central.setId(getEvent().getAccount());
			central.setIdCompany(getReceptor().getCompany().getId());
			// Padded to three characters for the partition match in getCentralByPartition.
			central.setPartition(Utils.completeWithZeros(getEvent().getPartition(), 3));

			if (isIdentified()) {
				Central centralByPartition = getCentralByPartition(centrals, central);
				GPRSReceptedData d = null;
				// Without a partition match, the event's account is used with the company of the
				// current panel.
				if (centralByPartition == null) {
					d = new GPRSReceptedData(getEvent().getAccount(), getCentral().getIdCompany(), event,
							16, getReceptor().getPort(), this.getId());
				} else {
					d = new GPRSReceptedData(centralByPartition, event, 16, getReceptor().getPort(),
							this.getId());
				}

				d.setReceptorName(getReceptor().getName());

				// Stored before the ACK; a failure here skips the ACK through the catch below.
				processEvent(d);

				String msg = I18NUtils.getString(I18N_A_M.EVENT_RECEIVED_ARG,
						new Object[] { getEvent().toLegendedString() });
				sendByteResponse(ACK);
				addInterfaceMessage(msg);
			} else {
				String msg = I18NUtils.getString(I18N_A_M.EVENT_REFUSED_UNAUTHENTICATED_CLIENT_ARG,
						new Object[] { getEvent().toLegendedString() });
				sendByteResponse(ACK);
				addInterfaceMessage(msg);
				logger.info(msg);

			}
		} catch (Exception e) {
			logger.error("PEPRO02: " + LogUtils.getExceptionMessage(e));
		} finally {
			if (facade != null)
				FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Without an external socket the frame goes to commandHandler; otherwise it is forwarded
	 * unchanged.
	 */
	public void handleMobileCommand(String frame) {
		if(intelbrasSocket == null){
			commandHandler.handleMobileCommand(frame);
		}else{
			intelbrasSocket.write(frame);
		}
	}

	/**
	 * Checks the outer frame first: length byte N, N bytes, then a checksum over the first N+1
	 * bytes. For "05E7…", N = 5, so the checksum covers characters 0-12 and is read at 12-14. Any
	 * failure reports a communication error and stops.
	 */
	public void handleCommand(String frameISECnet) {
		if(intelbrasSocket == null){
			int numBytesISECnet = Integer.valueOf(frameISECnet.substring(0, 2), 16);
			String chkSumCalculado = IntelbrasCommandHelper
					.calcularCheckSum(frameISECnet.substring(0, numBytesISECnet * 2 + 2));
			String chkSum = frameISECnet.substring(numBytesISECnet * 2 + 2, numBytesISECnet * 2 + 4);

			if (!chkSumCalculado.equals(chkSum)) {
				commandHandler.erroComunicacao(getCentral());
				return;
			}

			// Skips the outer length byte and the E7 type byte, leaving the inner frame with its
			// own length byte.
			String frameISECProgram = frameISECnet.substring(4, numBytesISECnet * 2 + 2);

			int numBytesISECProgram = Integer.valueOf(frameISECProgram.substring(0, 2), 16);

			if (numBytesISECProgram == 0) {
				commandHandler.erroComunicacao(getCentral());
				return;
			}

			String cmd = frameISECProgram.substring(2, 4);
			// The inner length M counts the command byte plus the data. With M = 3 the data is
			// characters 4-8, CRC high is 8-10 and CRC low is 10-12.
			String dados = frameISECProgram.substring(4, numBytesISECProgram * 2 + 2);

			// The length goes in as unpadded hex from Integer.toHexString, so 5 becomes "5".
			IntelbrasCommandHelper.CRC crc = commandHelper.calcularCRC(cmd, Integer.toHexString(numBytesISECProgram), dados);
			String crcHi = frameISECProgram.substring(numBytesISECProgram * 2 + 2, numBytesISECProgram * 2 + 4);
			String crcLo = frameISECProgram.substring(numBytesISECProgram * 2 + 4, numBytesISECProgram * 2 + 6);

			// Responses are attributed to the panel of the last processCommand call when there is
			// one.
			Central central = getLastCommandCentral() == null ? getCentral() : getLastCommandCentral();

			if (!crc.getCRCHI().equals(crcHi) || !crc.getCRCLO().equals(crcLo)) {
				commandHandler.erroComunicacao(getCentral());
				return;
			}
			
			commandHandler.handle(cmd, dados, central);
			
			/*
			 * Apos obter o modelo do painel é possivel enviar pedido de ICCID
			 * Ao identifica, ao processar Status Geral ou Firmware version
			 */
			if((Integer.valueOf(cmd, 16) == RESPOSTA_STATUS_GERAL || Integer.valueOf(cmd, 16) == RESPOSTA_OBTER_VERSAO_FIRMWARE) && 
					(SystemPropertiesUtils.isRequestIntelbrasICCID() || !automaticIccId)){
				try {
					// Copies the model just decoded onto the first panel, which requestICCID
					// reads.
					centrals.get(0).setIntelbrasModel(central.getIntelbrasModel()); //Central esta com os dados atualdoc 
					requestICCID(centrals.get(0), automaticIccId);
				} catch (SQLException ex) {
					Logger.getLogger(Intelbras2018Protocol.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		}else{
			intelbrasSocket.write(frameISECnet);
		}
		
	}

	/**
	 * Stores the unrecognised frame as refused data, then replies NACK; if storing fails, no NACK
	 * is sent.
	 */
	public void handleTrash(String data) {
		ReceptedDataFacade facade = null;

		try {
			facade = FacadePool.getInstance().borrowReceptedDataFacade();
			ReceptedData rd = new ReceptedData();
			rd.setIdReceptor(Config.getDefaultReceptorType());
			rd.setPort(getReceptor().getPort());
			rd.setNotRecognized(data);
			facade.insertRefusedData(rd);

			sendByteResponse(NACK);

		} catch (Exception e) {
			logger.error("PRPRO06: " + LogUtils.getExceptionMessage(e));
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Marks every panel of the MAC as connected, then stores the event. The event string is sliced
	 * at the same positions as getEventFromInput: event 6-10, partition 10-12, aux 12-15.
	 * SQLException is rethrown as is; other failures become InvalidEventException.
	 */
	@Override
	public void processEvent(GPRSReceptedData data) throws SQLException, InvalidEventException {
		ReceptedDataFacade facade = null;
		GPRSFacade gprsFacade = null;
		try {

			gprsFacade = FacadePool.getInstance().borrowGPRSFacade();
			updateConnectionStatusForConnectedCentrals(gprsFacade);

			ReceptedData rd = new ReceptedData();
			rd.setData(data.getData());
			rd.setIdCentral(data.getIdCentral());
			rd.setPort(data.getPort());
			rd.setIdReceptor(Config.getDefaultReceptorType());
			rd.setAux(data.getMessage().substring(12, 15));
			rd.setPartition(data.getMessage().substring(10, 12));
			rd.setEvent(data.getMessage().substring(6, 10));
			rd.setIdCompany(data.getIdCompany());
			rd.setReceptorName(data.getReceptorName());
			// The image id of the current event, set only for image events in handleEvent.
			rd.setSystem5UniqueId(getEvent().getImageId());
			
			facade = FacadePool.getInstance().borrowReceptedDataFacade();
			rd.setIdCustomer(data.getIdCustomer());
			facade.insertReceptedData(rd);

		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			logger.error("PEPRO04: " + LogUtils.getExceptionMessage(e));
			throw new InvalidEventException();
		} finally {
			FacadePool.getInstance().returnFacade(gprsFacade);
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Requires centrals to be set; runs for every stored event.
	 */
	private void updateConnectionStatusForConnectedCentrals(GPRSFacade gprsFacade) throws Exception {
		for (Central c : centrals) {
			addNotifiedCentral(c.getId());
			c.setStatusConexaoGPRS(1);
			c.setLastGPRSReception(null);
			gprsFacade.updateConnectionStatus(c, true);
		}
	}

	public byte[] readIntelbrasProtocol() throws IOException {
		return readInputIntelbrasProtocol(getSocket().getInputStream());
	}
	
	@Override
	public void removeSocketFromCommunicationMeanControl(){
		// Removes this instance's mean from the first panel's entry, and drops the panel from
		// tcpProtocols once no mean remains.
		if(centrals != null && centrals.size() > 0){
			Central central = centrals.get(0);
			if(central != null){
				Map map = getMapSockets(central);
				if(map != null && getMeioComunicacao() != null){
					map.remove(getMeioComunicacao());
					
					if (map.keySet().isEmpty()){
						tcpProtocols.remove(central);
					}
				}
			}
		}
	}
	
	/**
	 * Blocks until one whole frame is read. End of stream raises IOException, either on the first
	 * byte or in the middle of a frame.
	 */
	protected byte[] readInputIntelbrasProtocol(InputStream inputStream) throws IOException {

		byte[] messageByte = null;
		try {
			/*
			 * O primeiro byte lido indica a quantidade de bytes de dados
			 * do frame (ou é um keep alive)
			 */
			int byteValue = inputStream.read();

			if (byteValue < 0)
				throw new IOException(I18NUtils.getString(I18N_N_Z.SOCKET_HAS_BEEN_CLOSED));

			// 0xF7 is returned alone as a one-byte frame, with no length or checksum.
			if (isKeepAlive(byteValue)) {

				messageByte = new byte[1];
				messageByte[0] = (byte) byteValue;

				return messageByte;

			} else {
				/*
				 * Tamanho total: bytes de dados + o byte de tamanho + o byte
				 * de checksum
				 */
				int bytesToRead = byteValue + 2;

				if (bytesToRead > 0) {

					messageByte = new byte[bytesToRead];
					boolean finished = false;

					int count = 1;
					messageByte[0] = (byte) byteValue;

					while (!finished) {

						// read may return fewer bytes than asked, so the loop continues until the
						// buffer is full.
						int countReadedBytes = inputStream.read(messageByte, count, bytesToRead - count);
						if (countReadedBytes < 0)
							throw new IOException(I18NUtils.getString(I18N_N_Z.SOCKET_HAS_BEEN_CLOSED));
						count += countReadedBytes;
						finished = count == bytesToRead;
					}

				}
			}

		} catch (IOException exception) {
			throw exception;
		}

		return messageByte;

	}

	private static boolean isKeepAlive(final int byteValue) {
		// Integer.toHexString(247) is "f7"; the comparison ignores case.
		return Integer.toHexString(byteValue).equalsIgnoreCase(KEEP_ALIVE);
	}

	/**
	 * Upper-case hex is required, since the dispatch compares with case-sensitive equals against
	 * "B0", "F7" and the like. Null or empty input gives null.
	 */
	public static String convertByteArrayToHexString(byte[] in) {
		String[] pseudo = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };
		if ((in == null) || (in.length <= 0)) {
			return null;
		}
		StringBuffer out = new StringBuffer(in.length * 2);

		for (int i = 0; i < in.length; i++) {

			byte ch = (byte) (in[i] & 0xF0);
			ch = (byte) (ch >>> 4);
			// The mask removes sign-extension bits: for 0xB0 the shifted value is cast to byte
			// 0xFB, and & 0x0F leaves 11, giving "B".
			ch = (byte) (ch & 0x0F);
			out.append(pseudo[ch]);
			ch = (byte) (in[i] & 0x0F);
			out.append(pseudo[ch]);
		}
		String rslt = new String(out);
		return rslt;
	}

	@Override
	public void closeReader() {
		// An IOException on close is ignored.
		try {
			getSocket().getInputStream().close();
		} catch (IOException ex) {
		}
	}

	/**
	 * Characters 4-6 and anything after 15 are not used: account 0-4, event code 6-10, partition
	 * 10-12, aux 12-15.
	 */
	public Event getEventFromInput(String input) {
		Event event = new Event();
		event.setAccount(input.substring(0, 4));
		event.setEventCode(input.substring(6, 10));
		event.setAux(input.substring(12, 15));
		event.setPartition(input.substring(10, 12));
		return event;
	}

	@Override
	public String getMeioComunicacao() {
		// Codes other than 0x2D, 0x2F and 0x30, including the default 0, give null.
		switch (meioComunicacao) {
		case 0x2D:
			return "ETHERNET";
		case 0x2F:
			return "GPRS/SimCard 1";
		case 0x30:
			return "GPRS/SimCard 2";
		}
		return null;
	}
	
	public int getMeio(){
		return meioComunicacao;
	}

	/**
	 * Wraps the frame with the panel's id, company and customer id and stores it through
	 * GPRSFacade. The facade is returned even when storing throws, and the exception is then
	 * rethrown.
	 */
	public GPRSReceptedData insertData(Central central, String frame) throws Exception {
		GPRSReceptedData data = null;
		GPRSFacade facade = null;
		try {
			data = new GPRSReceptedData(central.getId(), central.getIdCompany(), frame, 8,
					Config.getDefaultPort(), this.getId());
			data.setIdCustomer(central.getIdCustomer());
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.insertGPRSReceptedData(data, central);
		} catch (Exception e) {
			throw e;
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}

		return data;
	}

	public String getData(String cmd) {
		return commandHelper.getData(cmd, "");
	}

	/**
	 * Builds length, command, data and checksum: the length byte counts the data bytes plus the
	 * command byte, and the checksum covers everything before it.
	 */
	private String getResponseCommandData(String cmd, String dados) {
		int numBytesDados = dados.length() / 2;
		StringBuilder frame = new StringBuilder();
		frame.append(commandHelper.toHex(numBytesDados + 1));
		frame.append(cmd);
		frame.append(dados);

		frame.append(IntelbrasCommandHelper.calcularCheckSum(frame.toString()));

		return frame.toString();
	}

	/**
	 * Reuses the shared thread while it is alive; otherwise a new thread is started with this
	 * panel and frame as its first entry.
	 */
	private void addConnectionCentral(Central central, GPRSReceptedData data) {
		if (connectionHandler != null && connectionHandler.isAlive()) {
			connectionHandler.add(central, data);
		} else {
			connectionHandler = new IntelbrasConnectionHandler(central, data);
			connectionHandler.start();
		}
	}

	public void removeConnectionCentral(Central central) {
		if(connectionHandler == null)
			return;
		connectionHandler.remove(central);
	}

	private void addCommand(Central central, GPRSReceptedData data) {
		if (commands.get(central) == null) {
			commands.put(central, new ArrayList<GPRSReceptedData>());
		}
		commands.get(central).add(data);
	}

	/**
	 * A database lookup by id and company; any failure becomes ProcessEventException.
	 */
	private Central getCentral(GPRSReceptedData data) throws ProcessEventException {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			return facade.getCentralById(data.getIdCentral(), data.getIdCompany());
		} catch (Exception e) {
			throw new ProcessEventException(e);
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Returns the panel's own password or, when the global password is enabled, copies the global
	 * one onto the panel object and returns it; null otherwise.
	 */
	private String getSenhaByCentral(Central central) throws Exception {

		if (central == null)
			return null;

		if (central.getSenhaComandoIntelbras() == null) {
			TOConfig config = new SigmaSettingsFacade().get();
			if (!config.isHabilitarSenhaGlobalComandoIntelbras())
				return null;
			central.setSenhaComandoIntelbras(config.getSenhaGlobalComandoIntelbras());
		}

		return central.getSenhaComandoIntelbras();
	}

	/**
	 * Fills a missing password from the global setting when that setting is enabled. The password
	 * must be exactly six characters. Each rejection posts a response message (except for a null
	 * panel) and drops the panel's pending commands.
	 */
	protected boolean isValidPasswordToSend(Central central) throws Exception {
		if (central == null) {
			clearCommands(central);
			return false;
		}

		if (central.getSenhaComandoIntelbras() == null) {
			TOConfig config = new SigmaSettingsFacade().get();
			if (!config.isHabilitarSenhaGlobalComandoIntelbras()) {
				commandHandler.addMessageResponse(
						I18NUtils.getString(I18N_N_Z.PASSWORD_NOT_INFORMED_ENTER_SIGMA_OR_SETTINGS), central);
				clearCommands(central);
				return false;
			}
			central.setSenhaComandoIntelbras(config.getSenhaGlobalComandoIntelbras());
		}

		if (central.getSenhaComandoIntelbras().length() != 6) {
			commandHandler.addMessageResponse(I18NUtils.getString(I18N_N_Z.PASSWORD_MUST_HAVE_6_NUMBERS), central);
			clearCommands(central);
			return false;
		}

		return true;
	}

	private GPRSReceptedData generatePasswordCheckingIfIsValid(Central central) throws ProcessEventException {
		try {
			if (!isValidPasswordToSend(central)) {
				return null;
			}
			return generateVerificarSenhaEvent(central, central.getSenhaComandoIntelbras());
		} catch (Exception e) {
			throw new ProcessEventException(e);
		}
	}

	/**
	 * Returns false when no valid password exists; otherwise it queues the password frame on the
	 * connection-handler thread.
	 */
	private boolean generateSenha(Central central) throws ProcessEventException {
		try {
			GPRSReceptedData dataSenha = generatePasswordCheckingIfIsValid(central);
			if (dataSenha == null) {
				return false;
			}
			addConnectionCentral(central, dataSenha);
		} catch (Exception e) {
			throw new ProcessEventException(e);
		}

		return true;
	}

	private Central getLastCommandCentral() {
		return lastCommandCentral;
	}

	private void setLastCommandCentral(Central central) {
		lastCommandCentral = central;
	}

	/**
	 * The panel of the last non-queue request routed to this instance; handleCommand and the ICCID
	 * and firmware handlers attribute responses to it.
	 */
	private Central lastCommandCentral;

	/**
	 * Scans every pending list of every panel with the same IMEI for an identical message; IMEI
	 * must be non-null on the stored panels.
	 */
	protected boolean commandWasAlreadySent(Central central, GPRSReceptedData data) {
		Set<Central> panels = Intelbras2018Protocol.commands.keySet();
		if(panels != null) {		
			for (Central p : panels) {
				List<GPRSReceptedData> sentCommands = Intelbras2018Protocol.commands.get(p);
				if(sentCommands != null) {
					for (GPRSReceptedData cmd : sentCommands) {
						if (p.getIMEI().equals(central.getIMEI()) && cmd.getMessage().equals(data.getMessage())) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private void sendCommandStatusPartition(Central central) throws Exception {
		GPRSReceptedData data = createCommandStatusPartition(central);
		addCommand(central, data);
	}

	private GPRSReceptedData createCommandStatusPartition(Central central) {
		// The partition query is a fixed payload wrapped by commandHelper.getData; it is never
		// written here, only queued or returned.
		String comandoStatusParticionamento = commandHelper
				.getData(Intelbras2018Protocol.COMANDO_VERIFICAR_PARTICAO_CENTRAL, "02A301");
		GPRSReceptedData data = new GPRSReceptedData(central.getId(), central.getIdCompany(),
				comandoStatusParticionamento, 8, Config.getDefaultPort(), this.getId());
		return data;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Intelbras2018Protocol other = (Intelbras2018Protocol) obj;
		if (meioComunicacao != other.meioComunicacao)
			return false;
		if (!Objects.equals(this.macAddress, other.macAddress))
			return false;
		return true;
	}

	public List<Central> getCentrals() {
		return centrals;
	}

	public boolean isPartitioned() {
		// Unknown (null) partitioning reads as false.
		return partitioned != null && partitioned;
	}

	public void setPartitioned(boolean partitioned) {
		this.partitioned = partitioned;
	}

	public void setIntelbrasCommandQueue(IntelbrasComandQueue intelbrasCommandQueue) {
		this.intelbrasCommandQueue = intelbrasCommandQueue;
	}
	
	public IntelbrasComandQueue getIntelbrasCommandQueue() {
		return intelbrasCommandQueue;
	}

	public String getLastArmDisarmCommandPartitionSend() {
		return lastArmDisarmCommandPartitionSend;
	}

	public void setLastArmDisarmCommandPartitionSend(String lastArmDisarmCommandPartitionSend) {
		this.lastArmDisarmCommandPartitionSend = lastArmDisarmCommandPartitionSend;
	}

	public void setOriginalCommandFromQueue(MySecurityCommandType originalCommand) {
		this.originalCommandFromQueue = originalCommand;
	}

	public MySecurityCommandType getOriginalCommandFromQueue() {
		return originalCommandFromQueue;
	}

	public String getLastCommandSent() {
		return lastCommandSent;
	}

	public void setLastCommandSent(String lastCommandSent) {
		this.lastCommandSent = lastCommandSent;
	}

	public String getNextCommandToSend() {
		return nextCommandToSend;
	}

	public void setNextCommandToSend(String nextCommandToSend) {
		this.nextCommandToSend = nextCommandToSend;
	}
}
