package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.ReceptedDataFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.Event;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSAutenticationFailure;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.ECPReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOCentral;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOReceptedData;
import br.com.zenlalin.sigmaReceptor.persistence.factory.DAOPool;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.util.DateUtils;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidClientAccountException;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidEventException;
import br.com.zenlalin.sigmaReceptor.util.exception.ProcessEventException;
import br.com.zenlalin.util.I18NUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * TCP handler for ECP modules. Every packet starts with a one-character header that selects its
 * length and handler. An accepted IMEI ties this connection to every central registered with that
 * IMEI for the receptor's company.
 */
public class ECPProtocol extends TcpProtocol {
	
	/**
	 * Created on the first read and then reused, so characters already buffered are not lost
	 * between packets. It is released by closeReader.
	 */
	private BufferedReader reader = null;
	
	Byte nivelSinal;

	String simCard;

	private String meioComunicacao;

	public static final int ID = 13;
	
	/** Central list associated to the object IMEI */
	private List<Central> centrals = null;
	
	public String IMEI = null;
	
	/** Id of the failure of autentication line */
	public Long idAutenticationFailure = null;
	
	
	/** Represents the header character which indicates the positive keep live */
	private static final char KEEP_ALIVE = '@';
	/** Represents the header character which indicates that is attempting the initial recognition process with the central */
	private static final char IMEI_HEADER = '*';
	/** Represents the string that indicates that the IMEI validation is ok */
	private static final String IMEI_VALIDATION_OK = "+";
	/** Represents the string that indicates that the IMEI validation failed */
	private static final String IMEI_VALIDATION_FAIL = "-";
	
	/** Represents the header character which indicates that is sending for the module the account */
	private static final char ACCOUNT_HEADER = '#';
	/** Represents the header character which indicates that is sending the panel event */
	private static final char EVENT_HEADER = '$';
	/** Represents the header character which indicates that is informing that the digital output has been opened */
	public static final char PGM_OPENED = 'O';
	/** Represents the header character which indicates that is informing that the digital output has been closed */
	private static final char PGM_CLOSED = 'C';
	/** Represents the header character which indicates that is informing that the module entered in the download mode */
	private static final char DOWNLOAD = 'D';
	/** Represents the header character which indicates that is informing the signal level */
	private static final char NIVEL_SINAL = 'S';
	/** Represents the header character which indicates the product name and / or its version */
	private static final char PRODUCT_VERSION = 'V';
	/** Represents the header character which indicates the version of the GPRS module */
	private static final char MODULE_VERSION = 'G';
	/** Represents the header character which indicates the name of the operator */
	private static final char NOME_OPERADORA = 'N';


	
	public ECPProtocol() {
		setReceptor(new ECPReceptor());
	}

	public ECPProtocol(TcpReceptor rec) {
		super(rec);
	}

	public ECPProtocol(TcpReceptor rec, Socket socket) {
		super(rec, socket);
	}

	@Override
	public Integer getId() {
		return ECPProtocol.ID;
	}
	
	/**
	 * Get the expected number of bytes for each type of received packets
	 * @param header - header of the packet
	 * @return the number of bytes, or -1 when the packet has variable length
	 */
	public int getNumBytesPackage(char header) {
		// Counts include the header character. For example, '$' is 1 + 15 = 16 chars and '*' is 1
		// + 6 IMEI chars. Headers not listed here ('#', 'O', 'C') return -1 and take the
		// variable-length path.
		switch (header) {	
		case IMEI_HEADER:
			return 7;
		case EVENT_HEADER:
			return 16;
		case KEEP_ALIVE:
			return 1;
		case DOWNLOAD:
			return 1;
		case NIVEL_SINAL:
			return 3;
		case MODULE_VERSION:
		case PRODUCT_VERSION:
			return 17;
		case NOME_OPERADORA:
			return 19;
		default:
			return -1;
		}
	}

	/**
	 * It reads the data received through the established connection
	 * @return the String lida
	 * @throws IOException if it occurs any error in the process of reading
	 * @throws InvalidEventException when doesn´t have the expected columns
	 */
	public String readInput() throws IOException, InvalidEventException {
		String data = "";

		if (reader == null)
			reader = new BufferedReader(
					new InputStreamReader(getSocket().getInputStream()));

		try {

			int code = reader.read();

			// End of stream becomes an IOException, so the caller treats it as a closed socket
			// rather than bad data.
			if (code < 0)
				throw new IOException(I18NUtils.getString(I18N_N_Z.SOCKET_HAS_BEEN_CLOSED));

			char c = (char) code;

			int numBytes = getNumBytesPackage(c);
			// Variable-length packets read more only if data is already waiting. A lone header
			// such as "O" is therefore returned as is.
			if (numBytes < 0) {
				data += c;

				if (reader.ready()) {
					char[] buffer = new char[15];

					reader.read(buffer);

					// Unfilled buffer slots stay '\0', and trim() strips them along with blanks.
					// Only a full 15-character first chunk causes one more read of up to 10.
					String last = String.valueOf(buffer).trim();

					while (last.trim().length() == 15) {
						data += last;
						buffer = new char[10];
						reader.read(buffer);
						last = String.valueOf(buffer).trim();
					}
					data += last;
				}
			} else {
				data += c;
				// Blocks until the remaining numBytes - 1 characters arrive, failing early if the
				// stream closes mid-packet.
				for (int i = 0; i < numBytes - 1; i++) {
					code = reader.read();
					c = (char) code;
					if (code < 0) {
						throw new IOException(I18NUtils.getString(I18N_N_Z.SOCKET_HAS_BEEN_CLOSED));
					}
					data += c;
				}
			}
		} catch (IOException e) {
			// Rethrown unchanged so a closed socket stays distinct from a malformed packet.
			throw e;
		} catch (Exception e) {
			throw new InvalidEventException();
		}

		return data;
	}

	/**
	 * Read the information in the input and process according the command
	 * header
	 * @throws InvalidEventException when doesn´t have the expected columns
	 * @throws IOException 
	 */
	@Override
	public  void processInput() throws InvalidEventException, IOException {
		String input = readInput();

		logger.debug("Recebido ECP (via " + getSocket() + ", " + IMEI + "): " + input);
		
		/** Converts control characters of the input into hexadecimal (example: \n) */
		input = translateToHexa(input);
		
		// The string always has at least the header, because readInput appends it before anything
		// else.
		char header = getHeader(input);

		switch (header) {
		case IMEI_HEADER:
			handleIMEI(input);
			break;
		case EVENT_HEADER:
			handleEvent(input);
			break;
		case ACCOUNT_HEADER:
			handleClientAccount(input);
			break;
		case PGM_OPENED:
			handlePGMOpened(input);
			break;
		case KEEP_ALIVE:
			handleKeepAlive();
			break;
		case DOWNLOAD:
			handleDownload();
			break;
		case NIVEL_SINAL:
			handleNivelSinal(input);
			break;
		case NOME_OPERADORA:
			handleNomeOperadora(input);
			break;
		case PRODUCT_VERSION:
			handleProductVersion(input);
			break;
		case MODULE_VERSION:
			handleModuleVersion(input);
			break;
		case PGM_CLOSED:
			handlePGMClosed(input);
			break;
		default:
			// Unknown headers go to handleTrash, with the keep-alive character as the reply.
			handleTrash(input, KEEP_ALIVE+"");
			break;
		}

	}
	
	/**
	 * Treat the product version
	 * @param input String with the data received
	 */
	private void handleProductVersion(String input) {
		String desc;
		// 'V' packets are 17 chars, so index 4 exists. A leading "UNL" after the header is dropped
		// from the text shown.
		if ("UNL".equals(input.substring(1, 4))) {
				desc = input.substring(4);
		} else {
			desc = input.substring(1);
		}
		addMessageTextArea(I18NUtils.getString(I18N_N_Z.PRODUCT_VERSION) + ": " + desc);
	}

	/**
	 * Treat the module version
	 * @param input String with the data received
	 */
	private void handleModuleVersion(String input) {
		addMessageTextArea(I18NUtils.getString(I18N_A_M.GPRS_MODULE_VERSION) + ": " + input.substring(1));
	}
	
	/**
	 * Treat the download response
	 */
	private void handleDownload() {
		addMessageTextArea(I18NUtils.getString(I18N_A_M.DOWNLOAD_REQUEST_ACCEPTED));
	}
	
	/**
	 * Treat the signal level
	 * @param input String with the data received
	 */
	private void handleNivelSinal(String input) {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			// Parses the characters after the header, e.g. "S75" gives 75. A non-number or a value
			// above 127 throws and is only logged, leaving the previous level in place.
			this.nivelSinal = Byte.valueOf(input.substring(1));
			
			addMessageTextArea(I18NUtils.getString(I18N_A_M.GSM_SIGNAL_LEVEL) + ": " + this.nivelSinal + "%");
			
			facade.updateSignLevel(getCentralsIds(centrals), this.nivelSinal.intValue());
		} catch (Exception e) {
			logger.error("ECPProtocol.handleNivelSinal: " + LogUtils.getExceptionMessage(e));
		} finally {
			if (facade != null)
				FacadePool.getInstance().returnFacade(facade);
		}
	}
	
	/**
	 * Treat the operator name
	 * @param input String with the data received
	 */
	private void handleNomeOperadora(String input) {
		// Skips the header and the next two characters. The 19-char 'N' packet therefore shows at
		// most 16 characters.
		addMessageTextArea(I18NUtils.getString(I18N_A_M.GSM_OPERATOR_NAME) + ": " + input.substring(3));
	}
	
	/**
	 * Treat the opened PGM
	 * @param input String with the data received
	 */
	private void handlePGMOpened(String input) {
		// Only exact packets are recognised: "O" for PGM 1 and "O2" for PGM 2. Anything else shows
		// nothing.
		if ("O".equals(input)) {
			addMessageTextArea(I18NUtils.getString(I18N_N_Z.PGM_1_IS_OPEN));
		} else if ("O2".equals(input)) {
			addMessageTextArea(I18NUtils.getString(I18N_N_Z.PGM_2_IS_OPEN));
		}
	}
	
	/**
	 * Treat the closed PGM
	 * @param input String with the data received
	 */
	private void handlePGMClosed(String input) {
		if ("C".equals(input)) {
			addMessageTextArea(I18NUtils.getString(I18N_N_Z.PGM_1_IS_CLOSED));
		} else if ("C2".equals(input)) {
			addMessageTextArea(I18NUtils.getString(I18N_N_Z.PGM_2_IS_CLOSED));
		}
	}

	/**
	 * Identify the module through the IMEI
	 * @param input String contendo a linha lida
	 */
	public void handleIMEI(String input) throws IOException {

		GPRSReceptedData data;
		GPRSFacade facade = null;
		IDAOCentral dao = null;
		Connection con = null;
		
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(null);
			dao.setConnection(con);
			
			facade = FacadePool.getInstance().borrowGPRSFacade();
			// Characters 1 to 6 of the 7-char '*' packet. The value is kept even when refused,
			// because later failure records carry it.
			IMEI = input.substring(1, 7);
			
			String msg = I18NUtils.getString(I18N_A_M.IMEI_ACCEPTED_ARG, new Object[] {IMEI});
			String response = ECPProtocol.IMEI_VALIDATION_OK;
			
			List<Central> centralsIMEI = dao.getCentralsByImei(IMEI, getReceptor().getCompany().getId());
			
			if (centralsIMEI != null && centralsIMEI.size() > 0) {
				// Cleared first so that each central's identification is registered once, even if
				// the list repeats an id.
				clearNotifiedCentrals();
				setIdentified(true);
				
				/** Closes any socket already connected for each account and registers its identification */
				for (Central c : centralsIMEI) {
					// Only this connection may stay bound to the account, so an older socket for
					// it is closed.
					if (TcpSocketListener.isConnected(c)) {
						logger.info("Ja existe um socket para a conta. Fechando o primeiro...");
						TcpSocketListener.clientDisconnect(c, null);
					}
					if (!isNotified(c.getId())) {
						addNotifiedCentral(c.getId());
						// Registra a identificacao desta central
						data = new GPRSReceptedData(c.getId(), c.getIdCompany(), "TRUE", 0, getReceptor().getPort(), this.getId());
						
						// Uses the same connection that is committed below, so all identifications
						// are committed together. If any step throws, no commit happens and
						// IOException is raised.
						processIdentification(data, con);
						
						addInterfaceMessage(I18NUtils.getString(I18N_A_M.IDENTIFICATION_PACKET_RECEIVED_ACCOUNT_ARG, new Object[]{c.getId()}));
						addInterfaceMessage(I18NUtils.getString(I18N_A_M.CONFIRMATION_PACKET_SENT_ACCOUNT_ARG, new Object[]{c.getId()}));
					}
				}
				con.commit();
				
				// Replaced only on acceptance. The first central becomes the current one, used for
				// messages and for AAAA/0000 routing.
				centrals = centralsIMEI;
				
				if (centrals.size() > 0)
					setCentral(centrals.get(0));

				sendResponse(response);
			}
			else {
				GPRSAutenticationFailure failure = new GPRSAutenticationFailure(null, getReceptor().getCompany().getId(), IMEI, 1, getReceptor());
				// The id from the previous failure on this connection is passed along, and the
				// facade's returned id is kept for the next one.
				failure.setId(idAutenticationFailure);
				
				idAutenticationFailure = facade.updateGPRSAutenticationFailures(failure, getReceptor().getToUpdateInterface());
				
				msg = I18NUtils.getString(I18N_A_M.IMEI_REFUSED_ARG, new Object[] {IMEI});
				response = ECPProtocol.IMEI_VALIDATION_FAIL;
				
				TcpSocketListener.insertFailure(getSocket(), failure);
				
				sendResponse(response);
			}
			
			logger.info(msg);
			addInterfaceMessage(msg);
		} catch (Exception e) {
			logger.error("ECPPRO03: " + LogUtils.getExceptionMessage(e));
			// Any failure is wrapped so the caller handles it like a read error.
			throw new IOException(e);
		} finally {
			FacadePool.getInstance().returnFacade(facade);
			DAOPool.getInstance().returnDAO(dao);
			try {
				if (con != null)
					con.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Check if the conection is active
	 */
	public void handleKeepAlive() {
		GPRSFacade facade = null;
		
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			
			// '@' is answered whether identified or not. Connection status is updated only for an
			// identified connection, once per distinct central.
			if (isIdentified()) {
				sendResponse(KEEP_ALIVE + "");
				
				clearNotifiedCentrals();
				for (Central central : centrals) {
					if (!isNotified(central.getId())) {
						addNotifiedCentral(central.getId());
						
						central.setStatusConexaoGPRS(1);
						central.setLastGPRSReception(null);
						
						facade.updateConnectionStatus(central, true);
						
						addInterfaceMessage(I18NUtils.getString(I18N_A_M.KEEP_ALIVE_RECEIVED_ACCOUNT_ARG, new Object[]{getCentral().getId()}));
						addInterfaceMessage(I18NUtils.getString(I18N_A_M.ACK_SENT_ACCOUNT_ARG, new Object[]{getCentral()}));
					}
				}
			}
			else {
				sendResponse(KEEP_ALIVE + "");
			}
		} catch (Exception e) {
			logger.error("ECPPRO04: " + LogUtils.getExceptionMessage(e));
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	
	/**
	 * Checks if the received account is valid and is associated with the
	 * identified module. If it is not, an authentication failure is registered
	 * @param input String with the information received
	 */
	public void handleClientAccount(String input) {
		String clientAccount;
		GPRSFacade facade = null;
		
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			// The text after the header is padded with zeros to 4 characters before comparison.
			clientAccount = getClientAccountFromInput(input);
	
			// null means no IMEI was accepted on this connection.
			if (centrals != null) {
					Central central = new Central();
					central.setId(clientAccount);
					central.setIdCompany(getReceptor().getCompany().getId());
					// Membership is tested with a Central carrying only the account and company.
					if (!centrals.contains(central)) {
						GPRSAutenticationFailure failure = new GPRSAutenticationFailure(clientAccount, getReceptor().getCompany().getId(), IMEI, 3, getReceptor());
						failure.setId(idAutenticationFailure);
						
						idAutenticationFailure = facade.updateGPRSAutenticationFailures(failure, getReceptor().getToUpdateInterface());
						
						sendResponse(KEEP_ALIVE + "");
						String msg = I18NUtils.getString(I18N_A_M.IDENTIFICATION_REFUSED_DIFFERENT_ACCOUNT_ARGS, new Object[]{clientAccount, getCentral().getId()});
						logger.info(msg);
						
						TcpSocketListener.insertFailure(getSocket(), failure);
						addInterfaceMessage(msg);
					}
			} else {
				sendResponse(KEEP_ALIVE + "");
				
				GPRSAutenticationFailure failure = new GPRSAutenticationFailure(clientAccount, getReceptor().getCompany().getId(), IMEI, 5, getReceptor());
				failure.setId(idAutenticationFailure);
				
				// The failure type is switched to 3 whenever an IMEI was received, even a refused
				// one.
				if (IMEI != null)
					failure.setType(3);
				
				idAutenticationFailure = facade.updateGPRSAutenticationFailures(failure, getReceptor().getToUpdateInterface());
				
				TcpSocketListener.insertFailure(getSocket(), failure);

				String msg = I18NUtils.getString(I18N_N_Z.UNAUTHENTICATED_CLIENT_TRIED_SEND_IDENTIFICATION_PACKET_ACCOUNT_ARG, new Object[]{clientAccount});
				logger.info(msg);
				addInterfaceMessage(msg);
			}
			
			// Every account packet ends with this '@', including a matching account that got no
			// reply above.
			sendResponse(KEEP_ALIVE + "");
		} catch (Exception e) {
			logger.error("ECPPRO05:" + LogUtils.getExceptionMessage(e));
		} finally {
			if (facade != null)
				FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Process the received event in the communication, taking your information and
	 * storing in the database. In this method is also tested again the
	 * identified central, in order to make sure you are identified a registered
	 * account which the package sent to.
	 * @param input String received through the communication
	 */
	public void handleEvent(String input) {
		GPRSReceptedData data;
		GPRSFacade facade = null;
		
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			
			// Rewrites the first event-code character before parsing, so the stored code carries
			// the substitution.
			String treatedInput = treatInput(input);
			setEvent(getEventFromInput(treatedInput));

			/** The answer is always positive */
			String response = KEEP_ALIVE + "";
			
			/** Get the identifier of this event */
			String idLastEvent = input.substring(14, 15);
			
			int msgId = 22;
			
			Central central = new Central();
			// Accounts "AAAA" and "0000" (any case) stand for the current central, so they pass
			// the membership check below.
			if ((getEvent().getAccount().equalsIgnoreCase("AAAA") || getEvent().getAccount().equalsIgnoreCase("0000")) && getCentral() != null)
				central.setId(getCentral().getId());
			else
				central.setId(getEvent().getAccount());
			central.setIdCompany(getReceptor().getCompany().getId());
			

			
			/** Check if you must or not handle the event */ 
			
			//	Check if not is repeated (by the same id) 
			if (!equalsLatestEvent(idLastEvent, getEvent().getAccount())) {
				// If there is a list of centrals, the event account and one of the
				// elements of this list are matching
				if (centrals != null && centrals.contains(central)) {
					// If the system is not identified
					if (!isIdentified()) {
						// The first accepted event on an unidentified connection identifies it.
						// Every central of the list gets its identification registered once.
						setCentral(central);
						clearNotifiedCentrals();
						for (Central c: centrals) {
							if (!isNotified(c.getId())) {
								addNotifiedCentral(c.getId());

								// Registra a identificacao desta central
								data = new GPRSReceptedData(c.getId(), c.getIdCompany(), "TRUE", 0, getReceptor().getPort(), this.getId());
								
								processIdentification(data);
							}
						}
						setIdentified(true);
						String msg = I18NUtils.getString(I18N_A_M.CLIENT_SUCCESSFULLY_AUTHENTICATED_ACCOUNT_ARG, new Object[]{central.getId()});
						logger.debug(msg);
					}
					
					/** Events of the accounts AAAA and 0000 are delivered to every central of the module */
					String centralEvent = !getEvent().getAccount().equalsIgnoreCase("AAAA") && !getEvent().getAccount().equalsIgnoreCase("0000")
							? getEvent().getAccount() : getCentral().getId(); 
					// For AAAA/0000, '@' is sent before storing and one record is stored per
					// central. For other accounts, storage comes first, so a storage failure means
					// no '@'.
					if (getEvent().getAccount().equalsIgnoreCase("AAAA") || getEvent().getAccount().equalsIgnoreCase("0000")) {
						sendResponse(response);
						
						for (Central c : centrals) {
							data = new GPRSReceptedData(c.getId(), getReceptor().getCompany().getId(), treatedInput, msgId, getReceptor().getPort(), this.getId());
							data.setReceptorName(getReceptor().getName());
							processEvent(data);
							
							addInterfaceMessage(I18NUtils.getString(I18N_A_M.EVENT_RECEIVED_ARGS, new Object[]{getEvent().getAccount(), c.getId(), getEvent().getEventCode(), getEvent().getAux()}));
						}
						
					} else {
						data = new GPRSReceptedData(centralEvent, getReceptor().getCompany().getId(), treatedInput, msgId, getReceptor().getPort(), this.getId());
						data.setReceptorName(getReceptor().getName());
						processEvent(data);
	
						/** Send confirmation */
						sendResponse(response);
						
						addInterfaceMessage(I18NUtils.getString(I18N_A_M.EVENT_RECEIVED_ARG, new Object[]{getEvent().toLegendedString()}));
					}
				} else {
					// Refused events are always recorded. A failure record is added only when an
					// IMEI list exists.
					sendToRefusedEvents(getEvent());
					if (centrals != null) {
						GPRSAutenticationFailure failure = new GPRSAutenticationFailure(getEvent().getAccount(), getReceptor().getCompany().getId(), IMEI, 3, getReceptor());
						failure.setId(idAutenticationFailure);
						idAutenticationFailure = facade.updateGPRSAutenticationFailures(failure, getReceptor().getToUpdateInterface());
						
						String msg = I18NUtils.getString(I18N_A_M.EVENT_REFUSED_DIFFERENT_ACCOUNT_ARGS, new Object[]{getEvent().getAccount(), idsCentralsToString(centrals)});
						
						TcpSocketListener.insertFailure(getSocket(), failure);
						
						logger.info(msg);
						addInterfaceMessage(msg);
					}
				}
			}
			else {
				//	If the instance is identified, let´s send the confirmation
				if (isIdentified()) {
					/** Send confirmation */
					sendResponse(response);
				}
				
				// A repeated event is discarded, and only an identified connection gets '@'.
				setEvent(null);
			}
		} catch (Exception e) {
			logger.error("ECPPRO06: " + LogUtils.getExceptionMessage(e));
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Generates an event from a String following a template
	 * @param input String with the received event
	 * @return an event with the inputed information
	 * @throws InvalidEventException 
	 */
	private Event getEventFromInput(String input) throws InvalidEventException {
		Event e = null;
		try {

			e = new Event();
			/** Account field */
			e.setAccount(input.substring(1, 5));
			/** Event code */
			e.setEventCode(input.substring(5, 9));
			/** Field used to display the zone (but can be used to add more event information) */
			e.setAux(input.substring(11, 14));
		} catch (Exception ex) {
			// Errors are only logged, so a short input yields an Event with just the fields read
			// so far.
			logger.error("ECPPRO08: " + LogUtils.getExceptionMessage(ex));
		}

		return e;
	}

	/**
	 * Get the header character of the received event
	 * @param input - Event string
	 * @return the header character
	 */
	private char getHeader(String input) {
		return input.charAt(0);
	}

	/**
	 * @param input String received in the input
	 * @return the account of the central which is trying to communicate with
	 *         the receptor, completed with zeros up to 4 characters
	 * @throws InvalidClientAccountException if the client account is invalid
	 */
	private String getClientAccountFromInput(String input)
			throws InvalidClientAccountException {
		return Utils.completeWithZeros(input.substring(1), 4);
	}
	
	/**
	 * Modifies a character to your correspondent event in the DB
	 * @param input
	 * @return Modified input
	 */
	private String treatInput(String input) {
		// Index 5 is the first event-code character. ASCII '1' (0x31) becomes 'E' and '3' (0x33)
		// becomes 'R'; other values are unchanged. A shorter input throws, and handleEvent catches
		// it.
		switch (input.charAt(5)) {
		case 0x31:
			input = substituiCharPosicao(input, 5, 'E');
			break;
		case 0x33:
			input = substituiCharPosicao(input, 5, 'R');
			break;
		}

		return input;
	}
	
	/**
	 * This method is responsible for saving in the event in the ReceptedData
	 * table.
	 * @param data the event received
	 * @throws SQLException 
	 * @throws InvalidEventException 
	 */
	@Override
	public  void processEvent(GPRSReceptedData data) throws SQLException, InvalidEventException {
		IDAOReceptedData dao = null;
		IDAOCentral centralDao = null;
		Connection con = null;
		
		try {
			// The insert and the connection-status update share one connection and one commit.
			// SQLException is rethrown as is; other errors become InvalidEventException.
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOReceptedData(con);
			centralDao = DAOPool.getInstance().borrowDAOCentral(con);
			
			ReceptedData rd = new ReceptedData();
			rd.setData(data.getData());
			rd.setIdCentral(data.getIdCentral());
			rd.setPort(data.getPort());
			rd.setIdReceptor(Config.getDefaultReceptorType());
			// Same offsets as getEventFromInput, applied to the treated message.
			rd.setAux(data.getMessage().substring(11, 14));
			rd.setIdCompany(data.getIdCompany());
			rd.setEvent(data.getMessage().substring(5, 9));
			rd.setPartition(data.getMessage().substring(9,11));
			rd.setReceptorName(data.getReceptorName());
	
			dao.insertReceptedData(rd);
	
			Central updatedCentral = new Central();
			updatedCentral.setId(data.getIdCentral());
			updatedCentral.setKeepAliveFailure(null);
			updatedCentral.setLastGPRSReception(data.getData());
			updatedCentral.setIdCompany(data.getIdCompany());
			updatedCentral.setStatusConexaoGPRS(1);
			
			centralDao.updateConnectionStatus(updatedCentral, true);
			con.commit();
		} catch (SQLException e) {
			logger.error("ECPPRO11: " + LogUtils.getExceptionMessage(e));
			throw e;
		} catch (Exception e) {
			logger.error("ECPPRO11: " + LogUtils.getExceptionMessage(e));
			throw new InvalidEventException();
		} finally {
			if (con != null)
				con.close();
			DAOPool.getInstance().returnDAO(dao);
			DAOPool.getInstance().returnDAO(centralDao);
		}
	}
	
	/**
	 * This method sends the command to the module through the socket of one of the
	 * centrals sharing its IMEI. The command is in the message field of GPRSReceptedData
	 * @param data the event received
	 * @throws ProcessEventException 
	 */
	@Override
	public void processCommand(GPRSReceptedData data) throws ProcessEventException {
		GPRSFacade facade = null;
		
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
	
			// Uses the first connected socket among centrals sharing the IMEI. If none is
			// connected, nothing is sent and no error is raised.
			List<Central> list = facade.getCentralsSameImei(data.getIdCentral(), data.getIdCompany());
			
			Socket s = null;
			for (Central c: list) {
				s = TcpSocketListener.getSocketByIdCentral(c);
				if (s != null)
					break;
			}
			
			if (s != null) {
				// Rebinds this instance to that socket before writing.
				setSocket(s);
				sendResponse(data.getMessage());
			}
		} catch (Exception e) {
			throw new ProcessEventException(e);
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}
	
	
	/**
	 * Closes the reader of the socket
	 */
	@Override
	public void closeReader() { 
		if (reader != null)
			try {
				reader.close();
			} catch (IOException e) {
				// Closes reader and nothing will occur in the case of an error
			}
	}
	
	public void sendToRefusedEvents(Event ev) {
		ReceptedDataFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowReceptedDataFacade();
			
			ReceptedData rd = new ReceptedData();
			rd.setIdReceptor(Config.getDefaultReceptorType());
			rd.setPort(getReceptor().getPort());

			// Falls back to the localized "all" text when the receptor has no company id.
			String empresa = (getReceptor().getCompany() == null || getReceptor().getCompany().getId() == null) ? I18NUtils.getString(I18N_A_M.ALL_FEMALE) : getReceptor().getCompany().getId().toString(); 
			String msg = I18NUtils.getString(I18N_A_M.COM_IMEI_C_EV_ARGS, new Object[] {empresa, IMEI, ev.getAccount(), ev.getEventCode()});
			rd.setNotRecognized(msg);
			logger.info(I18NUtils.getString(I18N_A_M.EVENT_REFUSED_MODULE_NOT_AUTHENTICATED, new Object[] {msg}));
			
			facade.insertRefusedData(rd, 3);
		} catch (Exception e) {
			logger.error("ECPPRO06: " + LogUtils.getExceptionMessage(e));
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	
	
	@Override
	public String getMeioComunicacao() {
		return meioComunicacao;
	}
	

	@Override
	public Byte getNivelSinal() {
		return nivelSinal;
	}
	
	@Override
	public void generateCommand(Central central, Command command)
			throws Exception {
		// Only stores the command through insertData; nothing is written to the socket here.
		insertData(central, command.getCommandString());
	}
	
	/**
	 * Add a message in the info section of the interface
	 * @param msg String to be shown
	 */
	private void addMessageTextArea(String msg) {
		StringBuilder header = new StringBuilder();
		
		header.append(DateUtils.nowToString());
		// The header shows only the first central of the list, and only when a list exists.
		if (centrals != null && !centrals.isEmpty()) {
			header.append(" - ").append(I18NUtils.getString(I18N_A_M.COMPANY_COLON)).append(" ");
			header.append(centrals.get(0).getIdCompany());
			header.append(" ").append(I18NUtils.getString(I18N_A_M.ACCOUNT_COLON)).append(" ");
			header.append(centrals.get(0).getId());
			header.append(" ").append(I18NUtils.getString(I18N_N_Z.PARTITION_COLON)).append(" ");
			header.append(centrals.get(0).getPartition());
		}
		header.append("\n");
		
		getReceptor().getToUpdateInterface().addMesageResponseECP(header.toString() + msg);
	}
	
	/**
	 * Insert command in the ReceptedData table of the database
	 * @param central associated Central
	 * @param message Message which has to be sent
	 * @throws Exception
	 */
	private GPRSReceptedData insertData(Central central, String message) throws Exception {
		GPRSReceptedData data = null;
		GPRSFacade facade = null;
		try {
			// Uses the configured default port rather than the receptor's port.
			data = new GPRSReceptedData(central.getId(), central.getIdCompany(), message, 8, Config.getDefaultPort(), getId());
			data.setReceptorGPRSInstanceId(central.getReceptorGprsInstanceId());
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.insertGPRSReceptedData(data, central);
		} catch (Exception e) {
			throw e;
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
		return data;
	}
	
}
