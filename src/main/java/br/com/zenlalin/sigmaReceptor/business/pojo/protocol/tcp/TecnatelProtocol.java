/*
 * Implements a line-based TCP alarm protocol in which the second character of each packet selects
 * its type and its total length. processInput reads one packet through readInput, then dispatches
 * it to a handler that replies with MSG_ACK or MSG_NACK on the same socket. Authentication fills
 * the shared centrals list and marks the connection identified; keep-alive and event handling
 * depend on both. processEvent and processCommand work from stored GPRSReceptedData records rather
 * than the socket, and processCommand may redirect this instance to another client's socket before
 * writing.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.ReceptedDataFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.Event;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSAutenticationFailure;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TecnatelReceptor;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidEventException;
import br.com.zenlalin.sigmaReceptor.util.exception.ProcessEventException;
import br.com.zenlalin.sigmaReceptor.view.ReceptorsUI;
import br.com.zenlalin.util.I18NUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.sql.SQLException;
import java.util.List;

public class TecnatelProtocol extends TcpProtocol {

	/**
	 * Built lazily on the first readInput from the current socket's stream and kept across
	 * packets; closeReader releases it.
	 */
	BufferedReader reader = null;

	/**
	 * Centrals sharing the password given at authentication; read by handleKeepAlive and
	 * handleEvent, null until an authentication succeeds.
	 */
	List<Central> centrals;

	public static final int ID = 2;

	private static final char AUTHENTICATION = 'A';
	private static final char EVENT = 'E';
	private static final char KEEP_ALIVE = 'H';
	private static final char STATUS = 'S';
	private static final char ACK = 'O';
	private static final char NACK = 'N';
	private static final char PGM = 'C';

	private static final char END_OF_PACKAGE = ';';

	private static final String MSG_ACK = ",OK;";
	private static final String MSG_NACK = ",NOK;";

	public TecnatelProtocol() {
		this.setReceptor(new TecnatelReceptor());
	}

	public TecnatelProtocol(TcpReceptor rec) {
		super(rec);
	}

	public TecnatelProtocol(TcpReceptor rec, Socket socket) {
		super(rec, socket);
	}

	@Override
	public Integer getId() {
		return ID;
	}

	/**
	 * Returns the full packet length, counting the leading character and the header, so an 'E'
	 * packet is 18 characters; -1 marks an unknown header and makes readInput drain input instead.
	 */
	public int getNumBytesPackage(char header) {
		switch (header) {
		case AUTHENTICATION:
			return 11;
		case EVENT:
			return 18;
		case KEEP_ALIVE:
			return 3;
		case ACK:
			return 4;
		case NACK:
			return 5;
		case STATUS:
			return 5;
		case PGM:
			return 5;
		default:
			return -1;
		}
	}

	/**
	 * Reads exactly one packet: character one, the header as character two, then
	 * getNumBytesPackage(header) - 2 more, so a known packet always comes back at its table
	 * length.
	 */
	public String readInput() throws IOException, InvalidEventException {
		String data = "";
		if (reader == null)
			reader = new BufferedReader(new InputStreamReader(
					getSocket().getInputStream()));

		try {
			int c, n = -1;
			c = reader.read();
			// End of stream on the first read means the peer closed the socket; it surfaces as
			// IOException, not InvalidEventException.
			if (c < 0) {
				throw new IOException(I18NUtils
						.getString(I18N_N_Z.SOCKET_HAS_BEEN_CLOSED));
			}
			char ch = (char) c;
			data += ch;
			// The header is read only if already buffered; otherwise ch still holds the first
			// character, and that is what selects the length.
			if (reader.ready()) {
				c = reader.read();
				ch = (char) c;
			}

			n = getNumBytesPackage(ch);

			if (n < 0) // unknown header: read whatever is available in blocks of 10
			{
				data += ch;
				if (reader.ready()) {
					int maxLength = getNumBytesPackage(EVENT);
					char[] buffer = new char[10];
					reader.read(buffer);
					String aux = String.valueOf(buffer).trim();
					// Blocks are consumed while a full 10 non-blank characters arrive, but
					// appended only while data is under the 'E' length of 18; for example, at
					// length 2 the first block brings it to 12, the second to 22, and later blocks
					// are read and dropped.
					while (aux.trim().length() == 10) {
						if (data.length() < maxLength) {
							data += aux;
						}
						buffer = new char[10];
						reader.read(buffer);
						aux = String.valueOf(buffer).trim();
					}
					if (data.length() < maxLength) {
						data += aux;
					}
				}
			} else {
				data += ch;
				for (int i = 0; i < n - 2; i++) {
					c = reader.read();
					ch = (char) c;
					if (c < 0) {
						throw new IOException(I18NUtils
								.getString(I18N_N_Z.SOCKET_HAS_BEEN_CLOSED));
					}
					data += ch;
				}
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new InvalidEventException();
		}
		return data;
	}

	@Override
	public void processInput() throws InvalidEventException, IOException {
		String input = readInput();
		logger.debug(input);
		// Type is taken from index 1, matching the header position readInput used; a 'C' header
		// has no case here and falls to handleTrash.
		char type = input.charAt(1);
		switch (type) {
		case AUTHENTICATION:
			handleAuthentication(input);
			break;
		case EVENT:
			handleEvent(input);
			break;
		case KEEP_ALIVE:
			handleKeepAlive();
			break;
		case STATUS:
			handleStatus(input);
			break;
		case ACK:
			handleACK();
			break;
		case NACK:
			handleNACK();
			break;

		default:
			handleTrash(input, MSG_ACK);
			break;
		}
	}

	/**
	 * Packet layout: account at characters 2 to 5, password at 6 to 9; a packet shorter than 10
	 * characters throws and gets MSG_NACK.
	 */
	private void handleAuthentication(String input) {
		GPRSFacade facade = null;

		try {
			String clientAccount = input.substring(2, 6);
			String password = input.substring(6, 10);

			facade = FacadePool.getInstance().borrowGPRSFacade();

			List<Central> centralsPassword = facade.getCentralsByPassword(password);

			Central central = new Central(clientAccount, getReceptor()
					.getCompany().getId());
			central.setReceptorGprsInstanceId(ReceptorsUI.getReceptorGPRSInstance().getHashId());

			// The account counts as authenticated only if a central with this account and company
			// is in the list for the password, matched with contains.
			if (!centralsPassword.contains(central)) {
				// A rejected account still gets MSG_ACK; the failure is stored with value 4 and
				// registered against this socket with TcpSocketListener.
				sendResponse(MSG_ACK);
				GPRSAutenticationFailure failure = new GPRSAutenticationFailure(
						clientAccount, getReceptor().getCompany().getId(),
						password, 4, getReceptor());
				facade.updateGPRSAutenticationFailures(failure, getReceptor()
						.getToUpdateInterface());
				TcpSocketListener.insertFailure(getSocket(), failure);

				addInterfaceMessage(I18NUtils.getString(
						I18N_A_M.AUTHENTICATION_FAILURE_ACCOUNT_ARG,
						new Object[] { clientAccount }));

				logger.error("TEPRO09: Falha de autentica\u00e7\u00e3o. Codigo da central ou senha incorreta: Central: "
						+ clientAccount);
			} else {
				// Registration happens only once per connection; a repeated authentication after a
				// central is set just gets MSG_ACK.
				if (getCentral() == null) {
					if (!(TcpSocketListener.isConnected(central)))
					{
						// Notified ids are reset so that each central sharing the password gets
						// exactly one 'TRUE' record with code 0, even if the list repeats an id.
						clearNotifiedCentrals();

						for (Central c : centralsPassword) {
							if (!isNotified(c.getId())) {
								addNotifiedCentral(c.getId());
								GPRSReceptedData data;
								data = new GPRSReceptedData(c.getId(),
										c.getIdCompany(), "TRUE", 0, getReceptor()
										.getPort(), getId());

								data.setReceptorGPRSInstanceId(ReceptorsUI
										.getReceptorGPRSInstance().getHashId());

								facade.insertGPRSReceptedData(data, central);
							}
						}
					}
					else
					{
						// If this account is already connected elsewhere, that connection is
						// dropped instead of new records being written.
						TcpSocketListener.clientDisconnect(central, null);
					}
					// These three assignments must come together; handleKeepAlive iterates
					// centrals whenever isIdentified is true.
					this.centrals = centralsPassword;

					setIdentified(true);
					setCentral(central);

					addInterfaceMessage(I18NUtils.getString(
							I18N_A_M.IDENTIFICATION_PACKET_RECEIVED_ACCOUNT_ARG,
							new Object[] { clientAccount }));

					sendResponse(MSG_ACK);
					addInterfaceMessage(I18NUtils.getString(
							I18N_A_M.CONFIRMATION_PACKET_SENT_ACCOUNT_ARG,
							new Object[] { clientAccount }));
				} else {
					sendResponse(MSG_ACK);
				}
			}

		} catch (Exception e) {
			sendResponse(MSG_NACK);
			logger.error("TEPRO01: " + LogUtils.getExceptionMessage(e));
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * While identified, writes one code 1 record per distinct central of the password group and
	 * replies MSG_ACK; unidentified clients get only the MSG_ACK. Any failure is answered with
	 * MSG_NACK.
	 */
	public void handleKeepAlive() {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			if (isIdentified()) {
				clearNotifiedCentrals();

				for (Central c : centrals) {
					if (!isNotified(c.getId())) {
						addNotifiedCentral(c.getId());
						/*
						 * Atualiza a conexão como alive
						 */
						GPRSReceptedData receptedData = new GPRSReceptedData(
								c.getId(), c.getIdCompany(), "", 1,
								getReceptor().getPort(), getId());
						c.setReceptorGprsInstanceId(ReceptorsUI.getReceptorGPRSInstance().getHashId());
						facade.insertGPRSReceptedData(receptedData, c);
					}
				}
				sendResponse(MSG_ACK);

				String msg = I18NUtils.getString(
						I18N_A_M.KEEP_ALIVE_RECEIVED_ACCOUNT_ARG,
						new Object[] { getCentral() });
				addInterfaceMessage(msg);

				msg = I18NUtils.getString(I18N_A_M.ACK_SENT_ACCOUNT_ARG,
						new Object[] { getCentral() });
				addInterfaceMessage(msg);
			} else {
				sendResponse(MSG_ACK);
			}
		} catch (Exception e) {
			sendResponse(MSG_NACK);
			logger.error("TEPRO02: " + LogUtils.getExceptionMessage(e));

			String msg = I18NUtils.getString(
					I18N_A_M.ERROR_PROCESSING_KEEP_ALIVE_NACK_SENT_ACCOUNT_ARG,
					new Object[] { getCentral() });
			addInterfaceMessage(msg);
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}

	}

	/**
	 * Status packets are acknowledged without their content being read or stored.
	 */
	public void handleStatus(String input) {
		sendResponse(MSG_ACK);
	}

	public void handleACK() {
		addInterfaceMessage(I18NUtils.getString(
				I18N_A_M.COMMAND_SUCCESSFULLY_PROCESSED_ACCOUNT_ARG,
				new Object[] { getCentral() }));
	}

	public void handleNACK() {
		addInterfaceMessage(I18NUtils.getString(
				I18N_A_M.ERROR_PROCESSING_COMMAND_ACCOUNT_ARG,
				new Object[] { getCentral() }));
	}

	/**
	 * Parsing happens before the identification check, so a malformed event is caught here, logged
	 * as TEPRO03 and answered with MSG_NACK; only identified clients whose account is in centrals
	 * get a stored record (code 9).
	 */
	public void handleEvent(String input) throws InvalidEventException {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			setEvent(getEventFromInput(input));

			if (isIdentified()) {
				Central central = new Central(getEvent().getAccount(),
						getReceptor().getCompany().getId());
				central.setReceptorGprsInstanceId(ReceptorsUI.getReceptorGPRSInstance().getHashId());
				if (centrals != null && centrals.contains(central)) {
					GPRSReceptedData data = new GPRSReceptedData(getEvent()
							.getAccount(), central.getIdCompany(), input, 9,
							getReceptor().getPort(), getId());
					data.setReceptorName(getReceptor().getName());

					facade.insertGPRSReceptedData(data, central);
					sendResponse(MSG_ACK);
					addInterfaceMessage(I18NUtils.getString(
							I18N_A_M.EVENT_RECEIVED_ARG,
							new Object[] { getEvent().toLegendedString() }));
				} else {
					// Events for a foreign account, or from an unidentified client, are also
					// answered with MSG_ACK but only logged and shown, not stored.
					sendResponse(MSG_ACK);
					String msg = I18NUtils
							.getString(
									I18N_A_M.EVENT_REFUSED_DIFFERENT_ACCOUNT_ARGS,
									new Object[] { getEvent().getAccount(), getCentral() });
					logger.info(msg);
					addInterfaceMessage(msg);
				}
			} else {
				sendResponse(MSG_ACK);
				String msg = I18NUtils
						.getString(
								I18N_A_M.EVENT_REFUSED_UNAUTHENTICATED_CLIENT_ARG,
								new Object[] { getEvent().toLegendedString() });
				logger.info(msg);
				addInterfaceMessage(msg);
			}
		} catch (Exception e) {
			logger.error("TEPRO03: " + LogUtils.getExceptionMessage(e));
			sendResponse(MSG_NACK);
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Event layout (18 characters): account 2–5, event code 8–11, partition 12–13, aux 14–16;
	 * characters 6–7 are skipped.
	 */
	private Event getEventFromInput(String input) throws InvalidEventException {
		Event e = null;
		try {
			e = new Event();
			e.setAccount(input.substring(2, 6));
			e.setEventCode(input.substring(8, 12));
			e.setPartition(input.substring(12, 14));
			e.setAux(input.substring(14, 17));
		} catch (Exception ex) {
			logger.error("TEPRO04: " + LogUtils.getExceptionMessage(ex));
			throw new InvalidEventException(I18NUtils.getString(
					I18N_A_M.INVALID_EVENT_ARG, new Object[] { input }));
		}
		return e;
	}

	@Override
	public void processEvent(GPRSReceptedData data) throws SQLException,
			InvalidEventException {

		ReceptedDataFacade facade = null;
		try {

			// The keep-alive side effect runs before the event row is built, so it happens even if
			// the substrings below then fail.
			processKeepAlive(data);

			ReceptedData rd = new ReceptedData();
			rd.setData(data.getData());
			rd.setIdCentral(data.getIdCentral());
			rd.setPort(data.getPort());
			rd.setIdReceptor(Config.getDefaultReceptorType());
			// Uses the same offsets as getEventFromInput, so the stored message must be the full
			// event packet.
			rd.setAux(data.getMessage().substring(14, 17));
			rd.setPartition(data.getMessage().substring(12, 14));
			rd.setEvent(data.getMessage().substring(8, 12));
			rd.setIdCompany(data.getIdCompany());
			rd.setReceptorName(data.getReceptorName());

			facade = FacadePool.getInstance().borrowReceptedDataFacade();
			facade.insertReceptedData(rd);
		} catch (SQLException e) {
			// Database errors are rethrown unchanged; anything else, such as a too-short message,
			// is logged as TEPRO06 and becomes InvalidEventException.
			throw e;
		} catch (Exception e) {
			logger.error("TEPRO06: " + LogUtils.getExceptionMessage(e));
			throw new InvalidEventException();
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Only queues the command as a code 8 record on the default port; nothing is sent to the
	 * socket here.
	 */
	@Override
	public void generatePGMEvent(Central central, String PGMCommand)
			throws Exception {
		GPRSFacade facade = null;
		try {
			GPRSReceptedData data = new GPRSReceptedData(central.getId(),
					central.getIdCompany(), PGMCommand, 8,
					Config.getDefaultPort(), this.getId());
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.insertGPRSReceptedData(data, central);
		} catch (Exception e) {
			throw e;
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	@Override
	public void processCommand(GPRSReceptedData data)
			throws ProcessEventException {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			List<Central> centrals = facade.getCentralsSamePassword(
					data.getIdCentral(), data.getIdCompany());
			Socket s = null;
			// The first central in the password group with a live socket wins; if none has one,
			// nothing is sent and no error is raised.
			for (Central c : centrals) {
				s = TcpSocketListener.getSocketByIdCentral(c);
				if (s != null) {
					break;
				}
			}
			if (s != null) {
				// Rebinds this protocol instance to the found socket, so later sendResponse calls
				// on it also go there.
				this.setSocket(s);
				// Wire form is ',' + 'C' + message + ';'.
				this.sendResponse("," + PGM + data.getMessage()
						+ END_OF_PACKAGE);
			}
		} catch (Exception e) {
			throw new ProcessEventException(e);
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	public void sendNACK() {
		this.sendResponse(MSG_NACK);

	}

	public char getEndOfPackage() {
		return END_OF_PACKAGE;
	}

	/**
	 * A close failure is only logged as TEPRO10.
	 */
	@Override
	public void closeReader() {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				logger.error("TEPRO10: " + LogUtils.getExceptionMessage(e));
			}
		}

	}

}
