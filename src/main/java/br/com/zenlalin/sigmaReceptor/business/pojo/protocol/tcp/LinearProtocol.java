/*
 * Speaks a binary relay and event protocol over a TCP socket, where processInput reads each packet
 * and the Parser sorts it into event packets or client commands (keep-alive, authentication,
 * total-events reply). After authentication succeeds the server asks how many events are stored,
 * then fetches them one at a time with iterate commands, counted by pendingEvents and
 * pendingEventsProcessed. Unsolicited event packets are stored and marked as read one by one.
 * processCommand runs the other way: it turns a JSON command into a relay activation sent to the
 * central's latest socket, plus a synthetic XL00 event and a command log entry. Database steps
 * borrow facades from FacadePool and return them in finally blocks.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.protocols.linear.ActivateRelay;
import br.com.zenlalin.protocols.linear.Authentication;
import br.com.zenlalin.protocols.linear.ClientCommand;
import br.com.zenlalin.protocols.linear.Event;
import br.com.zenlalin.protocols.linear.IterateEventsCommand;
import br.com.zenlalin.protocols.linear.KeepAlive;
import br.com.zenlalin.protocols.linear.Parser;
import br.com.zenlalin.protocols.linear.QueryTotalEventsCommand;
import br.com.zenlalin.protocols.linear.QueryTotalEventsResponse;
import br.com.zenlalin.protocols.linear.ServerCommand;
import br.com.zenlalin.protocols.utils.Utils;
import br.com.zenlalin.protocols.utils.crc.InvalidCRCException;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.LogFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.ReceptedDataFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.CommandLogDesktop;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSAutenticationFailure;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.AuthenticationException;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.enumeration.RefusingMotive;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidEventException;
import br.com.zenlalin.sigmaReceptor.util.exception.ProcessEventException;
import br.com.zenlalin.util.I18NUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.Socket;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings({ "squid:S3077", "squid:S1854", "squid:S1166" })
public class LinearProtocol extends TcpProtocol {

	// Total reported by the last QueryTotalEventsResponse; fetching stops once
	// pendingEventsProcessed reaches it.
	private short pendingEvents;
	// Counts iterate responses handled on this connection and is compared against pendingEvents to
	// decide whether to request another event.
	private short pendingEventsProcessed;
	// One Parser per connection, used both to read packets and to build the ack and mark-as-read
	// replies.
	private final Parser parser = new Parser();

	public static final int ID = 34;
	private static final Logger LOG = LogManager.getLogger();

	public LinearProtocol() {
		super();
	}

	public LinearProtocol(TcpReceptor receptor) {
		super(receptor);
	}

	// Reads the Command from the message JSON with Jackson, looks up the central and sends through
	// the last socket TcpSocketListener holds for it. With no socket the command is only logged
	// and dropped. Any exception, including bad JSON, is logged and swallowed. If it happens
	// before borrowing, returnFacade receives null.
	@Override
	public void processCommand(GPRSReceptedData gprsReceptedData) throws ProcessEventException {
		GPRSFacade gprsFacade = null;

		try {
			Command command = new ObjectMapper().readValue(gprsReceptedData.getMessage(), Command.class);
			gprsFacade = FacadePool.getInstance().borrowGPRSFacade();
			Central central = gprsFacade.getCentralById(gprsReceptedData.getIdCentral(), gprsReceptedData.getIdCompany());

			List<Socket> sockets = TcpSocketListener.getSocketsByIdCentral(central);
			if (sockets != null && !sockets.isEmpty()) {
				setSocket(sockets.get(sockets.size() - 1));
			} else {
				LOG.error("Socket not found. Central id: " + central.getId());
				return;
			}

			// Times below 999 pick the ActivateRelay constructor that takes a time, and 999 or
			// more the one without. For example, time 30 sends the timed form and time 999 the
			// untimed one.
			if (Integer.compare(command.time, 999) < 0) {
				sendResponse(new ActivateRelay(command.receptorType, command.numReceptor, command.numOutput, command.time, false));
			} else {
				sendResponse(new ActivateRelay(command.receptorType, command.numReceptor, command.numOutput, false));
			}
			
			// The XL00 event is stored before the command log, so if storing throws, no log entry
			// is written and the catch below logs the error.
			generateEventXL00(command, central);
			saveCommandLog(central, command);
			
		} catch (Exception e) {
			LOG.error("Error while sending command to LinearHCS receptor", e);
		} finally {
			FacadePool.getInstance().returnFacade(gprsFacade);
		}
	}

	// Stores an event with the fixed code XL00 carrying the user name and command text, through
	// the same storing overload used for panel events.
	private void generateEventXL00(Command command, Central cental) throws Exception {
		ReceptedData receptedData = new ReceptedData();
		receptedData.setUser(command.nameUser);
		receptedData.setLinearCommand(command.command);
		Event event = new Event();
		event.setEvent("XL00");
		
		processEvent(event, cental, receptedData);
	}

	// Records who issued the command (id, login, name) and a text made of the localized ACTUATION
	// label, a space and the command text.
	private void saveCommandLog(Central cental, Command command) throws Exception {
		CommandLogDesktop commandLog = new CommandLogDesktop();
		commandLog.setCentral(Collections.singletonList(cental));
		commandLog.setIdPessoa(command.idUser);
		commandLog.setLoginPessoa(command.loginUser);
		commandLog.setNomePessoa(command.nameUser);
		commandLog.setTxCommando(String.format("%s %s", I18NUtils.getString("ACTUATION"), command.command));
		
		LogFacade logFacade = new LogFacade();
		logFacade.insert(commandLog);
	}

	// Handles one read per call. Event packets are recognized first, and anything else is parsed
	// as a client command. A CRC failure refuses the packet as garbage instead of throwing, so the
	// caller's read loop continues. An IOException from a denied authentication propagates.
	@Override
	public void processInput() throws InvalidEventException, IOException {
		byte[] data = readBytesFromInput();

		logger.debug("Recebido " + Arrays.toString(data));

		try {
			if (parser.isEventPacket(data)) {
				processEvents(data);
			} else {
				ClientCommand clientCommand = parser.parse(data);
				logger.debug(clientCommand);
				if (clientCommand instanceof KeepAlive) {
					processKeepAlive();
				} else if (clientCommand instanceof Authentication) {
					processAuthentication((Authentication) clientCommand);
					// Only reached when processAuthentication returned normally, so the event
					// count is never requested after a denial.
					QueryTotalEventsCommand queryTotalEventsCommand = new QueryTotalEventsCommand();
					sendResponse(queryTotalEventsCommand);
				}
				// The total-events reply starts the fetch that processEvents continues.
				if (clientCommand instanceof QueryTotalEventsResponse) {
					processPendingEvents((QueryTotalEventsResponse) clientCommand);

				}
			}

		} catch (InvalidCRCException ice) {
			refusePacket(data, RefusingMotive.GARBAGE);
		}
	}
	
	private void sendResponse(ServerCommand command) {
		sendByteResponse(command.getBytes());
	}

	// With a total of zero or less nothing more is requested; otherwise the first
	// IterateEventsCommand starts the one-by-one fetch.
	private void processPendingEvents(QueryTotalEventsResponse queryTotalEventsResponse) {
		pendingEvents = queryTotalEventsResponse.getTotalEvents();
		if (pendingEvents > 0) {
			IterateEventsCommand iterateEventsCommand = new IterateEventsCommand();
			sendResponse(iterateEventsCommand);
		}
	}

	// Stores the packet as unrecognized hex for this receptor's port under
	// RefusingMotive.GARBAGE's value; storage errors are logged, not rethrown.
	private void refusePacket(byte[] packet, RefusingMotive type) {
		ReceptedDataFacade facade = FacadePool.getInstance().borrowReceptedDataFacade();
		try {
			LOG.warn("Refusing packet " + Arrays.toString(packet));
			ReceptedData receptedData = new ReceptedData();
			receptedData.setIdReceptor(Config.getDefaultReceptorType());
			receptedData.setPort(getReceptor().getPort());
			receptedData.setNotRecognized(Utils.toHexString(packet));
			facade.insertRefusedData(receptedData, RefusingMotive.GARBAGE.getValue());

		} catch (Exception ex) {
			LOG.error("Error while refusing event: " + Arrays.toString(packet), ex);
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	// An iterate response carries a requested event. The counter goes up, only its first parsed
	// event is handled, and the next one is requested while processed stays below pending. For
	// example, with pendingEvents 3 the third response sends no further request. Other event
	// packets are handled event by event, each stored and then marked as read.
	private void processEvents(byte[] data) {
		List<Event> events = parser.parseEvents(data);

		if (parser.isIterareEventResponse(data)) {
			pendingEventsProcessed++;
			processEvent(events.iterator().next(), getCentral());
			if (pendingEventsProcessed < pendingEvents) {
				ServerCommand next = IterateEventsCommand.next();
				sendResponse(next);
			}
		} else {
			for (Event event : events) {
				processEvent(event, getCentral());
				sendResponse(parser.getMarkEventAsRead());
			}
		}
	}

	// Wraps the storing overload and adds an interface message of the form C:central E:event
	// A:aux. Failures are only logged, so one bad event does not stop the rest of the packet.
	private void processEvent(Event event, Central central) {
		try {
			ReceptedData rd = processEvent(event, central, new ReceptedData());
			addInterfaceMessage(I18NUtils.getString(I18N_A_M.EVENT_RECEIVED_ARG, String.format("C:%s E:%s A:%s", rd.getIdCentral(), rd.getEvent(), rd.getAux())));
		} catch (Exception e) {
			LOG.error("Linear.handleEvent: " + LogUtils.getExceptionMessage(e));
		}
	}

	// Copies central, company, event code and the Linear serial, block and unity into rd, then
	// inserts it. Aux joins receptor type code, receptor number and output with no separator, so
	// values 1, 2 and 5 give "125". Without a receptor, the default port and an empty name are
	// used. Exceptions propagate after the finally block returns the facades.
	private ReceptedData processEvent(Event event, Central central, ReceptedData rd) throws Exception {
		logger.debug(event);
		ReceptedDataFacade facade = null;
		GPRSFacade gprsFacade = null;
		try {
			rd.setLinear(true);
			rd.setIdCentral(central.getId());
			rd.setIdReceptor(Config.getDefaultReceptorType());
			rd.setEvent(event.getEvent());
			rd.setIdCompany(central.getIdCompany());
			rd.setLinearSerial(event.getSerial());
			rd.setLinearBlock(event.getBlock());
			rd.setLinearUnity(event.getUnity());
			rd.setAux(String.format("%s%s%s", event.getReceptorTypeCode(), event.getNumReceptor(), event.getOutput()));

			TcpReceptor receptor = getReceptor();
			rd.setPort(receptor != null ? receptor.getPort() : Config.getDefaultPort());
			rd.setReceptorName(receptor != null ? receptor.getName() : "");
			gprsFacade = FacadePool.getInstance().borrowGPRSFacade();
			facade = FacadePool.getInstance().borrowReceptedDataFacade();
			facade.insertReceptedData(rd);

			return rd;
		} finally {
			FacadePool.getInstance().returnFacade(gprsFacade);
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	// On an identified connection, marks the central connected with status 1 and a cleared last
	// reception, then informs the interface. The ack is sent identified or not, but not if an
	// earlier step throws.
	private void processKeepAlive() {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			if (isIdentified()) {
				Central central = getCentral();
				addNotifiedCentral(central.getId());
				central.setStatusConexaoGPRS(1);
				central.setLastGPRSReception(null);
				facade.updateConnectionStatus(central, true);
				addInterfaceMessage(I18NUtils.getString(I18N_A_M.KEEP_ALIVE_RECEIVED_ACCOUNT_ARG, central));
				addInterfaceMessage(I18NUtils.getString(I18N_A_M.ACK_SENT_ACCOUNT_ARG, central));
			}

			sendResponse(parser.getAck());
		} catch (Exception e) {
			LOG.error("PEPRO08: " + LogUtils.getExceptionMessage(e));
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	// Finds centrals whose IMEI matches the packet's MAC within the receptor's company. No match
	// leads to error code 1, and a password mismatch to error code 4. In both cases
	// authenticationDenied throws, and the exception is rethrown here as IOException, which
	// SocketReceptor.run treats as the end of the connection.
	private void processAuthentication(Authentication authentication) throws IOException {
		GPRSFacade gprsFacade = null;
		try {
			Long companyId = getReceptor().getCompany().getId();
			String mac = authentication.getMac();

			gprsFacade = FacadePool.getInstance().borrowGPRSFacade();
			List<Central> centrals = gprsFacade.getCentralsByImei(authentication.getMac(), getReceptor().getCompany().getId());
			if (centrals.isEmpty()) {
				authenticationDenied("", mac, companyId, 1);
			}
			for (Central central : centrals) {
				if (!Objects.equals(central.getGprsPassword(), authentication.getPassword())) {
					authenticationDenied(central.getId(), mac, companyId, 4);
				}
				// When several centrals share the MAC, each pass overwrites the current central,
				// so the last one in the list stays set.
				setCentral(central, true);
				setIdentified(true);
				clearNotifiedCentrals();
				addNotifiedCentral(central.getId());

				GPRSReceptedData gprsData = new GPRSReceptedData(central.getId(), central.getIdCompany(), "TRUE", 0, getReceptor().getPort(), getId());
				processIdentification(gprsData);
				addInterfaceMessage(I18NUtils.getString(I18N_A_M.IDENTIFICATION_PACKET_RECEIVED_ACCOUNT_ARG, central.getId()));
				addInterfaceMessage(I18NUtils.getString(I18N_A_M.CONFIRMATION_PACKET_SENT_ACCOUNT_ARG, central.getId()));
				addInterfaceMessage(I18NUtils.getString(I18N_A_M.AUTHENTICATION_SUCCESSFULLY_ACCOMPLISHED_ACCOUNT_MAC_ARGS, central.getId(), central.getIMEI()));
			}
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			if (gprsFacade != null) {
				FacadePool.getInstance().returnFacade(gprsFacade);
			}
		}
	}

	// Records the failure with its error code, informs the interface, registers it with
	// TcpSocketListener for this socket and answers the panel with the bytes of "Negado". It then
	// throws AuthenticationException, so a call to it never returns normally.
	private void authenticationDenied(String centralId, String mac, Long companyId, int authenticationError) {
		GPRSFacade gprsFacade = null;
		try {
			gprsFacade = FacadePool.getInstance().borrowGPRSFacade();
			GPRSAutenticationFailure failure = new GPRSAutenticationFailure(centralId, companyId, mac, authenticationError, getReceptor());
			gprsFacade.updateGPRSAutenticationFailures(failure, getReceptor().getToUpdateInterface());
			addInterfaceMessage(I18NUtils.getString(I18N_A_M.AUTHENTICATION_DENIED_ACCOUNT_MAC_ARGS, centralId, mac));
			TcpSocketListener.insertFailure(getSocket(), failure);
			sendByteResponse("Negado".getBytes());

			throw new AuthenticationException("Authenticaion failure");

		} finally {
			if (gprsFacade != null) {
				FacadePool.getInstance().returnFacade(gprsFacade);
			}
		}

	}

	// This value is also passed into the identification record built in processAuthentication.
	@Override
	public Integer getId() {
		return ReceptorType.LINEAR_HCS.getValue();
	}

	@Override
	public void processEvent(GPRSReceptedData data) throws SQLException, InvalidEventException {
		// Not used
	}

	// Closes only the socket's input stream; an IOException here is ignored.
	@Override
	public void closeReader() {
		try {
			this.getSocket().getInputStream().close();
		} catch (IOException e) {
			// nothing to do here.
		}
	}

	// JSON shape read by processCommand. receptorType, numReceptor and numOutput go straight into
	// ActivateRelay, and time chooses the relay form.
	@SuppressWarnings({"squid:S1104", "squid:ClassVariableVisibilityCheck"})
	public static class Command {
		public Long idUser;
		public String loginUser;
		public String nameUser;
		public String command;
		public int receptorType;
		public int numReceptor;
		public int numOutput;
		public int time;
	}

}
