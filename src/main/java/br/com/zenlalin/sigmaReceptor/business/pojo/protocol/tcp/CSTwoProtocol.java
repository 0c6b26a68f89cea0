/*
 * Serves one TCP connection from a panel that sends text packages carrying an IMEI, and answers
 * each with "seq=…&stat=1&f" or "seq=…&stat=0&f" replies. Each read is parsed into packages, and
 * each package is handled in order. The IMEI is looked up once per connection. That lookup fills
 * centrals and the current central, which the keep-alive, event, panel-status and command-response
 * handlers then use, so isValidImei must succeed before they run. lastSeq is overwritten by every
 * package and reused in outgoing commands. processCommand moves the socket to the connection
 * holding a central with the same IMEI before it writes.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.MySecurityCommandFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.ReceptedDataFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.factory.MySecurityCommandResponseFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.Event;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSAutenticationFailure;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommandResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.cs.CSPackage;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.cs.PackageParser;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.cs.PanelStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.PartitionStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.CSTwoReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.util.DateUtils;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidEventException;
import br.com.zenlalin.sigmaReceptor.util.exception.ProcessEventException;
import br.com.zenlalin.util.I18NUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSTwoProtocol extends TcpProtocol {

	public static final int ID = 27;
	/**
	 * Id returned by the last failure update in handleEvent, fed back on the next refused event so
	 * later refusals on this connection reuse it.
	 */
	public Long idAutenticationFailure = null;

	/**
	 * Stays null until isValidImei finds centrals for the IMEI; handleEvent tells an unidentified
	 * connection from a wrong account by this null.
	 */
	private List<Central> centrals = null;
	private String imei;

	/**
	 * Instance facade used only by addMessageResponse; the other methods borrow their own from
	 * FacadePool and return it.
	 */
	private final GPRSFacade facade = new GPRSFacade();
	private BufferedReader reader = null;
	/**
	 * Starts at "01" and takes the seq of each handled package, so buildCommand and
	 * getStatusCommand reuse the panel's latest sequence.
	 */
	private String lastSeq = "01";
	private final MySecurityCommandFacade mySecurityFacade = new MySecurityCommandFacade();

	protected static Logger logger = LogManager.getLogger();

	/**
	 * Installs a new CSTwoReceptor; the other constructor takes the receptor from the caller.
	 */
	public CSTwoProtocol() {
		super();
		setReceptor(new CSTwoReceptor());
	}

	public CSTwoProtocol(TcpReceptor rec) {
		super(rec);
	}

	@Override
	public void processInput() throws InvalidEventException, IOException {
		String input = readInput();
		logger.debug(input + "(" + ArrayUtils.toString(input.getBytes()) + ")");
		// One read may hold several packages; each is checked and answered in turn, and a bad IMEI
		// on one does not stop the rest.
		List<CSPackage> list = PackageParser.parseString(input);
		for (CSPackage csPackage : list) {
			imei = csPackage.getImei();
			// Runs a database lookup only while the connection is not yet identified; after that
			// it returns true at once.
			if (isValidImei()) {
				// Types other than 0 to 3 get no reply, but lastSeq is still updated below.
				switch (csPackage.getType()) {
				// Keep alive
				case 0:
					handleKeepAlive();
					sendResponse(getResponseSuccess(csPackage));
					break;
				// Evento
				case 1:
					if (handleEvent(csPackage)) {
						sendResponse(getResponseSuccess(csPackage));
					} else {
						sendResponse(getResponseFailure(csPackage));
					}
					break;
				// M2M - Panel Status
				case 2:
					// Panel status gets no seq reply; it only stores text and command responses.
					handlePanelStatus(csPackage);
					break;
				// Command Response
				case 3:
					handleCommandResponse(csPackage);
					break;
				}
			} else {
				sendResponse(getResponseFailure(csPackage));
			}
			// Updated for refused packages too, so commands follow the last seq seen, whatever its
			// outcome.
			lastSeq = csPackage.getSeq();
		}
	}

	private String getResponseSuccess(CSPackage csPackage) {
		// For example, seq "07" gives "seq=07&stat=1&f"; the failure form differs only in stat=0.
		return "seq=" + csPackage.getSeq() + "&stat=1&f";
	}

	private String getResponseFailure(CSPackage csPackage) {
		return "seq=" + csPackage.getSeq() + "&stat=0&f";
	}

	/**
	 * Returns true only when the event is inserted into received data. A refusal or any exception
	 * returns false, so processInput sends the failure reply. The event is matched against
	 * centrals by account, partition and company through contains.
	 */
	private boolean handleEvent(CSPackage csPackage) {
		ReceptedDataFacade facade = null;
		GPRSFacade gprsFacade = null;
		try {
			gprsFacade = FacadePool.getInstance().borrowGPRSFacade();
			facade = FacadePool.getInstance().borrowReceptedDataFacade();

			setEvent(csPackage.getEvent());
			ReceptedData rd = new ReceptedData();
			rd.setPort(getReceptor().getPort());
			rd.setIdReceptor(Config.getDefaultReceptorType());
			rd.setAux(getEvent().getAux());
			rd.setIdCompany(getReceptor().getCompany().getId());
			rd.setEvent(getEvent().getEventCode());
			rd.setPartition(getEvent().getPartition());
			rd.setReceptorName(getReceptor().getName());
			rd.setIdCentral(getEvent().getAccount());
			Central central = new Central();
			central.setId(getEvent().getAccount());
			central.setPartition(getEvent().getPartition());
			central.setIdCompany(getReceptor().getCompany().getId());
			if (centrals != null && centrals.contains(central)) {
				facade.insertReceptedData(rd);
				return true;
			} else {
				// Every refused event is first written to refused data, before the reason is
				// worked out.
				sendToRefusedEvents(getEvent());
				String msg = null;
				if (centrals == null) {
					msg = I18NUtils.getString(I18N_A_M.EVENT_REFUSED_UNAUTHENTICATED_CLIENT_ARG, getEvent().toLegendedString());
				} else {
					// Records failure kind 3 with the event's account; an unknown IMEI in
					// isValidImei records kind 1 with no account.
					GPRSAutenticationFailure failure = new GPRSAutenticationFailure(getEvent().getAccount(), getReceptor().getCompany().getId(), imei,
							Integer.valueOf(3), getReceptor());
					failure.setId(idAutenticationFailure);
					idAutenticationFailure = gprsFacade.updateGPRSAutenticationFailures(failure, getReceptor().getToUpdateInterface());
					msg = I18NUtils.getString(I18N_A_M.EVENT_REFUSED_DIFFERENT_ACCOUNT_ARGS, getEvent().getAccount(),
							idsCentralsToString(centrals));
					TcpSocketListener.insertFailure(getSocket(), failure);
				}
				logger.info(msg);
				addInterfaceMessage(msg);
			}
		} catch (Exception e) {
			// Exceptions are only logged, so control reaches the final return false.
			logger.error("CSTPE5: " + LogUtils.getExceptionMessage(e));
		} finally {
			FacadePool.getInstance().returnFacade(facade);
			FacadePool.getInstance().returnFacade(gprsFacade);
		}
		return false;
	}

	/**
	 * Writes a not-recognized record naming company, IMEI, account and event code. When the
	 * receptor has no company or company id, the "all" label stands in for the company.
	 */
	public void sendToRefusedEvents(Event ev) {
		ReceptedDataFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowReceptedDataFacade();
			ReceptedData rd = new ReceptedData();
			rd.setIdReceptor(Config.getDefaultReceptorType());
			rd.setPort(getReceptor().getPort());
			String empresa = getReceptor().getCompany() != null && getReceptor().getCompany().getId() != null ? getReceptor().getCompany().getId()
					.toString() : I18NUtils.getString(I18N_A_M.ALL_FEMALE);
			String msg = I18NUtils.getString(I18N_A_M.COM_IMEI_C_EV_ARGS, empresa, imei, ev.getAccount(), ev.getEventCode());
			rd.setNotRecognized(msg);
			logger.info(I18NUtils.getString(I18N_A_M.EVENT_REFUSED_MODULE_NOT_AUTHENTICATED, msg));
			// Stores the record through insertRefusedData with kind 3, the same number used for
			// account refusals in handleEvent.
			facade.insertRefusedData(rd, 3);
		} catch (Exception e) {
			logger.error("PRPRO06: " + LogUtils.getExceptionMessage(e));
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Marks each central of the IMEI as connected, with status 1 and no last reception time.
	 * Clearing the notified set first lets every keep-alive notify each account again, while
	 * isNotified still skips duplicate ids within the list.
	 */
	private void handleKeepAlive() {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			if (isIdentified()) {
				clearNotifiedCentrals();
				// Notifica a conexão para cada conta da central.
				for (Central central : centrals) {
					if (!isNotified(central.getId())) {
						addNotifiedCentral(central.getId());
						central.setStatusConexaoGPRS(1);
						central.setLastGPRSReception(null);
						facade.updateConnectionStatus(central, true);
						addInterfaceMessage(I18NUtils.getString(I18N_A_M.KEEP_ALIVE_RECEIVED_ACCOUNT_ARG, getCentral().getId()));
						addInterfaceMessage(I18NUtils.getString(I18N_A_M.ACK_SENT_ACCOUNT_ARG, getCentral()));
					}
				}
			}
		} catch (Exception e) {
			logger.error("CSTPE3: " + LogUtils.getExceptionMessage(e));
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * On first success it processes an identification for each not-yet-notified central on one
	 * database connection and commits. It then keeps the list and makes its first entry the
	 * current central. An empty or null result records an authentication failure of kind 1 with
	 * the socket listener. Exceptions are logged and give false; the connection is closed in every
	 * case.
	 */
	public boolean isValidImei() {
		GPRSFacade facade = null;
		Connection con = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			facade = FacadePool.getInstance().borrowGPRSFacade();
			if (!isIdentified()) {
				List<Central> centralsIMEI = facade.getCentralsByImei(imei, getReceptor().getCompany().getId());
				if (centralsIMEI != null && centralsIMEI.size() > 0) {
					clearNotifiedCentrals();
					setIdentified(true);
					for (Central c : centralsIMEI) {
						if (!isNotified(c.getId())) {
							addNotifiedCentral(c.getId());
							GPRSReceptedData data = new GPRSReceptedData(c.getId(), c.getIdCompany(), "TRUE", 0, getReceptor().getPort(), getId());
							processIdentification(data, con);
							addInterfaceMessage(I18NUtils.getString(I18N_A_M.IDENTIFICATION_PACKET_RECEIVED_ACCOUNT_ARG, c.getId()));
							addInterfaceMessage(I18NUtils.getString(I18N_A_M.CONFIRMATION_PACKET_SENT_ACCOUNT_ARG, c.getId()));
						}
					}
					// Commits the identification writes that processIdentification made through
					// con together, after the loop.
					con.commit();
					centrals = centralsIMEI;
					// The first central becomes the one getCentral returns to the keep-alive,
					// command-response and panel-status handlers.
					setCentral(centrals.get(0));
					return true;
				} else {
					GPRSAutenticationFailure failure = new GPRSAutenticationFailure(null, getReceptor().getCompany().getId(), imei, Integer.valueOf(1),
							getReceptor());
					Long idAutenticationFailure = facade.updateGPRSAutenticationFailures(failure, getReceptor().getToUpdateInterface());
					failure.setId(idAutenticationFailure);
					TcpSocketListener.insertFailure(getSocket(), failure);
				}
			} else {
				return true;
			}
		} catch (Exception e) {
			logger.error("CSTPE1: " + LogUtils.getExceptionMessage(e));
		} finally {
			FacadePool.getInstance().returnFacade(facade);
			try {
				if (con != null) {
					con.close();
				}
			} catch (Exception e) {
				logger.error("CSTPE2: " + LogUtils.getExceptionMessage(e));
			}
		}
		return false;
	}

	@Override
	public Integer getId() {
		return ID;
	}

	@Override
	public void processEvent(GPRSReceptedData data) throws SQLException, InvalidEventException {
		// Do nothing;
	}

	@Override
	public void closeReader() {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				// Do nothing
			}
		}
	}

	/**
	 * Blocks for one character; end of stream (-1) becomes an IOException. It then drains whatever
	 * is ready in 100-character chunks, going on only while the last read filled the buffer. For
	 * example, with 250 characters ready after the first, it reads 100, 100 and 50 and returns 251
	 * characters.
	 */
	public String readInput() throws IOException, InvalidEventException {
		String data = "";
		if (reader == null) {
			reader = new BufferedReader(new InputStreamReader(getSocket().getInputStream()));
		}
		try {
			int cint = reader.read();
			if (cint < 0) {
				throw new IOException(I18NUtils.getString(I18N_N_Z.SOCKET_HAS_BEEN_CLOSED));
			}
			data += (char) cint;
			if (reader.ready()) {
				char[] buffer = new char[100];
				int length = reader.read(buffer);
				// Cuts off buffer slots the read did not fill.
				String aux = String.valueOf(buffer).substring(0, length);
				while (length == 100 && reader.ready()) {
					data += aux;
					buffer = new char[100];
					length = reader.read(buffer);
					aux = String.valueOf(buffer).substring(0, length);
				}
				data += aux;
			}
			return data;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			// Errors other than IOException, such as a failing substring, are reported as
			// InvalidEventException.
			throw new InvalidEventException();
		}
	}

	@Override
	public void processCommand(GPRSReceptedData data) throws ProcessEventException {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			List<Central> centrals = facade.getCentralsSameImei(data.getIdCentral(), data.getIdCompany());
			Socket s = null;
			for (Central c : centrals) {
				s = TcpSocketListener.getSocketByIdCentral(c);
				if (s != null) {
					break;
				}
			}
			setSocket(s);
			sendResponse(data.getMessage());
		} catch (Exception e) {
			throw new ProcessEventException(e);
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	private void handleCommandResponse(CSPackage csPackage) {
		// Answers a command response with a status query, which leads the panel to send its state
		// as a type 2 package.
		sendResponse(getStatusCommand());
		StringBuilder log = new StringBuilder(I18NUtils.getString(I18N_A_M.COMMAND_SENT_SUCCESSFULLY));
		addMessageResponse(log, getCentral());

	}

	/**
	 * Builds one line per partition and per PGM, status 1 reading as armed or switched on and any
	 * other value as off. It stores the text for the current central, then records responses for
	 * arm/disarm/status and for PGM commands across all centrals of the IMEI.
	 */
	private void handlePanelStatus(CSPackage csPackage) {
		PanelStatus panelStatus = csPackage.getPanelStatus();
		StringBuilder log = new StringBuilder();
		for (PartitionStatus partition : panelStatus.getPartitions()) {
			String msgStatus = I18NUtils.getString(partition.getStatus() == 1 ? "ARMED" : "DISARMED");
			log.append(I18NUtils.getString("PARTITION")).append(" ").append(partition.getNumber()).append(": ").append(msgStatus)
					.append("\n");
		}
		for (Iterator<PgmStatus> iterator = panelStatus.getPgms().iterator(); iterator.hasNext();) {
			PgmStatus pgmStatus = iterator.next();
			String msgStatus = I18NUtils.getString(pgmStatus.getStatus() == 1 ? "SWITCHED_ON_LOWER" : "SWITCHED_OFF_LOWER");
			log.append(I18NUtils.getString("PGM")).append(" ").append(pgmStatus.getNumber()).append(": ").append(msgStatus);
			// Adds a line break only between PGM lines, so the text has no trailing newline.
			if (iterator.hasNext()) {
				log.append("\n");
			}
		}
		addMessageResponse(log, getCentral());

		MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstance(centrals, panelStatus.getPartitions(),
				new MySecurityCommandType[] { MySecurityCommandType.ARM, MySecurityCommandType.DISARM, MySecurityCommandType.STATUS },
				ReceptorType.CS_TWO);
		mySecurityFacade.updateMySecurityResponse(mySecurityResponse);

		MySecurityCommandResponse mySecurityResponsePgm = MySecurityCommandResponseFactory.getInstancePgmStatus(centrals, panelStatus.getPgms(),
				new MySecurityCommandType[] { MySecurityCommandType.PGM_ACTIVATE, MySecurityCommandType.PGM_DEACTIVATE, MySecurityCommandType.PGM_STATUS },
				ReceptorType.CS_TWO);
		mySecurityFacade.updateMySecurityResponse(mySecurityResponsePgm);
	}

	/**
	 * Maps a command to its cmd code: ARM 011, DISARM 010, PGM on 021, PGM off 020. For example,
	 * ARM on partition 2 with lastSeq "05" gives "seq=05&cmd=011&vc=2&f ". Any other type, STATUS
	 * included, becomes the status query.
	 */
	public String buildCommand(MySecurityCommandType commandType, Integer pgmPartition) {
		switch (commandType) {
		case ARM:
			return "seq=" + lastSeq + "&cmd=011&vc=" + pgmPartition + "&f ";
		case DISARM:
			return "seq=" + lastSeq + "&cmd=010&vc=" + pgmPartition + "&f ";
		case PGM_ACTIVATE:
			return "seq=" + lastSeq + "&cmd=021&vc=" + pgmPartition + "&f ";
		case PGM_DEACTIVATE:
			return "seq=" + lastSeq + "&cmd=020&vc=" + pgmPartition + "&f ";
		default:
			return getStatusCommand();
		}
	}

	private String getStatusCommand() {
		return "seq=" + lastSeq + "&sea&f ";
	}

	/**
	 * Prefixes the message with the current time, company and account, and stores it as a response
	 * for the central's customer. Insert errors are only logged.
	 */
	private void addMessageResponse(CharSequence msg, Central central) {
		StringBuilder header = new StringBuilder(DateUtils.nowToString()).append(" - ").append(I18NUtils.getString(I18N_A_M.COMPANY_COLON)).append(" ")
				.append(central.getIdCompany()).append(" ").append(I18NUtils.getString(I18N_A_M.ACCOUNT_COLON)).append(" ").append(central.getId())
				.append("\n").append(msg);
		GPRSResponse response = new GPRSResponse();
		response.setCdCliente(central.getIdCustomer().intValue());
		response.setMensagem(header.toString());
		response.setTipoReceptora(ReceptorType.CS_TWO.getValue());
		try {
			facade.insertGPRSResponse(response);
		} catch (Exception ex) {
			logger.error("CSCloud.addMessageResponse: " + LogUtils.getExceptionMessage(ex));
		}

	}

}
