/*
 * Reads frames from a TCP connection with a GPRS alarm panel, sorts each frame by its length, and
 * dispatches it to a handler. A keep-alive (19 characters) or an IMEI header (36 characters) looks
 * up the accounts registered for the IMEI under the receptor's company. It then disconnects any
 * other socket holding those accounts, stores them in centrals, and replies with the last four
 * IMEI characters. A 20-character frame is parsed as an event and stored through processEvent.
 * IMEI and centrals are per-connection state that handleEvent relies on, so an identifying frame
 * is expected before events. Each handler borrows a facade from FacadePool and returns it in
 * finally.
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
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.CSReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidEventException;
import br.com.zenlalin.util.I18NUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.sql.SQLException;
import java.util.List;

public class CSProtocol extends TcpProtocol {

	/**
	 * Created lazily on the first readInput and then reused, so characters already buffered from
	 * the socket carry over between calls; closeReader closes it.
	 */
	private BufferedReader reader = null;
	public static final int ID = 6;
	/**
	 * Lista com todas as contas que utilizem o IMEI da central ativa. Útil para
	 * caso de um teste simultaneamente com a utilizacao real, por exemplo
	 */
	private List<Central> centrals = null;
	/**
	 * Set by handleIMEI or by the first handleKeepAlive, always as 15 characters; every reply is
	 * IMEI.substring(11), its last four characters.
	 */
	public String IMEI = null;
	/**
	 * Holds the id last returned by updateGPRSAutenticationFailures. It is put on the next failure
	 * object with setId before the next update, so later failures on this connection carry that
	 * id.
	 */
	public Long idAutenticationFailure = null;
	/**
	 * Compared against whole-frame lengths in processInput, while IMEI_HEADER is also compared
	 * against the first character's code in getNumBytesPackage.
	 */
	private static final int KEEP_ALIVE = 19;
	private static final int IMEI_HEADER = 36;
	private static final char EVENT = 20;

	/**
	 * Uses a freshly created CSReceptor instead of one supplied by the caller.
	 */
	public CSProtocol() {
		setReceptor(new CSReceptor());
	}

	/**
	 * Contrutor para usar quando o receptor não tem um socket.
	 * 
	 * @param rec
	 */
	public CSProtocol(TcpReceptor rec) {
		super(rec);
	}

	/**
	 * Construtor para quando temos conexão de socket e queremos responder.
	 * 
	 * @param rec
	 * @param socket
	 */
	public CSProtocol(TcpReceptor rec, Socket socket) {
		super(rec, socket);
	}

	public Integer getId() {
		return ID;
	}

	/**
	 * Returns 7 when the first character's code is 36, otherwise -1; readInput treats -1 as a
	 * frame of variable length read in blocks.
	 */
	public int getNumBytesPackage(int header) {
		int numb = -1;

		if (header == IMEI_HEADER)
			numb = 7;
		return numb;
	}

	/**
	 * Builds one frame in two ways. If the first character announces a fixed size, exactly that
	 * many characters are read. Otherwise the code keeps reading blocks while more data is ready.
	 * When nothing follows the first character, the one-character string is returned and
	 * processInput treats it as trash.
	 */
	public String readInput() throws IOException, InvalidEventException {
		String data = "";
		if (reader == null)
			reader = new BufferedReader(new InputStreamReader(getSocket()
					.getInputStream()));
		char c;
		int cint;

		try {
			int numBytesRead = -1;
			// Blocking read of the frame's first character; a negative result means the stream has
			// ended.
			cint = reader.read();

			if (cint < 0) {
				/* Saimos do receptor */
				throw new IOException(
						I18NUtils.getString(I18N_N_Z.SOCKET_HAS_BEEN_CLOSED));
			} else {
				c = (char) cint;
				numBytesRead = getNumBytesPackage(cint);
				if (numBytesRead < 0) {
					data = data + c;
					/*
					 * Temos um evento, ou um keep alive ou um trash. Evento de
					 * 20, keep alive de 19.
					 */

					if (reader.ready()) {
						/*
						 * como temos mais dados, ou um trash ou o melhor :
						 * um evento, lemos o restante em blocos
						 */
						char[] buffer = new char[30];
						// String.valueOf on a partly filled buffer keeps the unfilled zero
						// characters, and trim strips them together with any whitespace at the
						// ends, so the length below counts only real data.
						reader.read(buffer);
						String aux = String.valueOf(buffer).trim();
						// currentPacket counts the characters after the first one. For example, a
						// 20-character event leaves 19 here, the loop is skipped, and data ends at
						// 20 characters.
						int currentPacket = aux.trim().length();
						numBytesRead = currentPacket;
						// Continua lendo enquanto o total lido estiver entre 21
						// e 34 caracteres
						while (numBytesRead == 40
								|| (currentPacket > 20 && currentPacket < 35)) {
							data = data + aux;
							buffer = new char[40];
							if (reader.read(buffer) < 0) {
								/* Saimos do receptor */
								throw new IOException(I18NUtils
										.getString(I18N_N_Z.SOCKET_HAS_BEEN_CLOSED));
							}
							aux = String.valueOf(buffer).trim();
							currentPacket += aux.length();
						}

						// Appends the last block read, which the loop body has not yet added.
						data = data + aux;
						return data;

					}

				} else {
					// Cabeçalho de IMEI: lemos o pacote de tamanho fixo.
					data = data + c;

					// Reads the remaining numBytesRead - 1 characters one at a time, so a header
					// with code 36 yields a 7-character string.
					for (int i = 0; i < numBytesRead - 1; i++) {
						cint = reader.read();
						c = (char) cint;
						if (cint < 0) {
							/* Saimos do receptor */
							throw new IOException(I18NUtils
									.getString(I18N_N_Z.SOCKET_HAS_BEEN_CLOSED));
						}
						data = data + c;
					}
				}
			}
		} catch (IOException e) {
			// IOException is rethrown as is so the caller can see the socket closed, while any
			// other failure while reading becomes InvalidEventException.
			throw e;
		} catch (Exception e) {
			throw new InvalidEventException();
		}

		return data;
	}

	/**
	 * The frame type is chosen only by its length: 19 is a keep-alive, 20 is an event that gets a
	 * reply, 36 is an IMEI header, and any other length goes to handleTrash.
	 */
	public void processInput() throws InvalidEventException, IOException {
		String input = readInput();

		logger.debug("Recebido CS(via " + getSocket() + ", " + IMEI + "): "
				+ input);

		if (input != null) {
			switch (input.length()) {
			case KEEP_ALIVE:
				handleKeepAlive(input);
				break;
			case 20:
				handleEvent(input, true);
				break;
			case IMEI_HEADER:
				handleIMEI(input);
				break;

			default:
				handleTrash(input, "");
				break;
			}

		}

	}

	/**
	 * Frame layout: character 0 is the header, 1–15 the IMEI, and 16–19 the account, with 'A' read
	 * as '0'. The tail from 16 on, 20 characters of a 36-character frame, is handed to handleEvent
	 * so that the account sits at offset 0 for the event parser.
	 */
	public void handleIMEI(String input) {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			IMEI = input.substring(1, 16);
			String idCentral = input.substring(16, 20).replaceAll("A", "0");
			String response = IMEI.substring(11);
			List<Central> centralsIMEI = facade.getCentralsByImei(IMEI,
					getReceptor().getCompany().getId());

			if ((centralsIMEI != null) && centralsIMEI.size() > 0) {
				// Other sockets holding these accounts are closed before this connection takes
				// them over.
				disconnectExistentSocket(centralsIMEI);
				centrals = centralsIMEI;

				Central central = new Central(idCentral, getReceptor()
						.getCompany().getId());

				// Membership uses Central's equality between the account from the frame and those
				// registered for the IMEI.
				if (centrals != null && centrals.contains(central)) {
					String msg = I18NUtils.getString(I18N_A_M.IMEI_ACCEPTED_ARG,
							new Object[] { IMEI });
					addInterfaceMessage(msg);
					logger.info(msg);
					// Identification, then the reply, then event handling. The reply is sent here,
					// so handleEvent is told not to reply again.
					identify(centralsIMEI, central);
					sendResponse(response);
					addInterfaceMessage(I18NUtils.getString(
							I18N_A_M.IDENTIFICATION_PACKET_RECEIVED_ACCOUNT_ARG,
							new Object[] { getCentral() }));
					addInterfaceMessage(I18NUtils.getString(
							I18N_A_M.CONFIRMATION_PACKET_SENT_ACCOUNT_ARG,
							new Object[] { getCentral() }));
					handleEvent(input.substring(16), false);
				} else {
					// IMEI is known but the account is not among its registrations, so a type-6
					// failure is recorded.
					generateAuthenticationFailureWrongAccount(facade, response);
				}

			} else {
				// No account is registered for this IMEI, so a type-1 failure is recorded.
				generateAuthenticationFailue(facade, response);
			}

		} catch (Exception e) {
			// Exceptions are logged and not propagated, so processInput continues with the next
			// frame.
			logger.error("PPPRO03: " + LogUtils.getExceptionMessage(e));
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	public void handleKeepAlive(String data) {
		GPRSFacade facade = null;

		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			// Only the first keep-alive on a connection looks up the IMEI; later ones reuse IMEI
			// and centrals.
			if (IMEI == null) {
				/*
				 * Vemos se existe o grupo de contas associado ao IMEI.
				 */
				IMEI = data.substring(0, 15);
				String response = IMEI.substring(11);
				List<Central> centralsIMEI = facade.getCentralsByImei(IMEI,
						getReceptor().getCompany().getId());

				if ((centralsIMEI != null) && centralsIMEI.size() > 0) {
					disconnectExistentSocket(centralsIMEI);
					centrals = centralsIMEI;
					String msg = I18NUtils.getString(I18N_A_M.IMEI_ACCEPTED_ARG,
							new Object[] { IMEI });
					addInterfaceMessage(msg);
					logger.info(msg);
					// A null central notifies the accounts without marking the connection
					// identified, so the first event later performs that step.
					identify(centralsIMEI, null);
				} else {
					generateAuthenticationFailue(facade, response);
					// generateAuthenticationFailue has already replied, so the acknowledgement and
					// status updates below are skipped.
					return;
				}

			}

			sendResponse(IMEI.substring(11));
			// Clearing first and then checking isNotified makes each account id update its status
			// at most once per keep-alive, even when ids repeat in the list.
			clearNotifiedCentrals();

			for (Central central : centrals) {
				if (!isNotified(central.getId())) {
					addNotifiedCentral(central.getId());
					// Marks each account connected over GPRS with status 1 and no last reception
					// time before saving it through the facade.
					central.setStatusConexaoGPRS(1);
					central.setLastGPRSReception(null);

					facade.updateConnectionStatus(central, true);
					addInterfaceMessage(I18NUtils.getString(
							I18N_A_M.KEEP_ALIVE_RECEIVED_IMEI_ARG,
							new Object[] { IMEI }));
					addInterfaceMessage(I18NUtils.getString(
							I18N_A_M.ACK_SENT_IMEI_ARG, new Object[] { IMEI }));
				}
			}

		} catch (Exception e) {

			logger.error("PPPRO04: " + LogUtils.getExceptionMessage(e));

		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}

	}

	/**
	 * Parses the event and reacts in one of three ways. An event equal to the latest one is only
	 * acknowledged. An event for one of the IMEI's accounts is stored. Any other event is refused,
	 * with a failure recorded when the connection is not yet identified. sendResponse controls
	 * whether an acknowledgement goes back.
	 */
	public void handleEvent(String input, boolean sendResponse) {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			String response = null;
			String idLastEvent = null;
			// Message id 2 tags the stored event data, while identification records use 0.
			int msgId = 2;

			setEvent(getEventFromInput(input));

			response = IMEI.substring(11);
			Central central = new Central();
			central.setId(getEvent().getAccount().replaceAll("A", "0"));
			central.setIdCompany(getReceptor().getCompany().getId());

			// When equalsLatestEvent reports a repeat, only the acknowledgement is sent and the
			// current event is cleared.
			if (equalsLatestEvent(idLastEvent, getEvent().getAccount())) {

				if (sendResponse) {
					sendResponse(response);

				}
				setEvent(null);
				return;
			} else {
				if (centrals != null && centrals.contains(central)) {
					// The first accepted event marks the connection identified and sends a "TRUE"
					// identification, with message id 0, for each distinct account of the IMEI.
					if (!isIdentified()) {
						setCentral(central);

						clearNotifiedCentrals();
						for (Central c : centrals) {
							if (!isNotified(c.getId())) {
								addNotifiedCentral(c.getId());
								GPRSReceptedData data = new GPRSReceptedData(
										c.getId(), c.getIdCompany(),
										"TRUE", 0,
										getReceptor().getPort(), getId());
								processIdentification(data);
							}
						}

						setIdentified(true);
						logger.debug("Cliente autenticado com sucesso:  Conta: "
								+ central.getId());

					}

					// The raw frame is stored as the message; processEvent slices the event fields
					// out of it at fixed offsets.
					GPRSReceptedData data = new GPRSReceptedData(getEvent()
							.getAccount(), getReceptor().getCompany().getId(),
							input, msgId, getReceptor().getPort(), getId());
					data.setReceptorName(getReceptor().getName());
					processEvent(data);

					if (sendResponse) {
						sendResponse(response);

					}
					addInterfaceMessage(I18NUtils.getString(
							I18N_A_M.EVENT_RECEIVED_ARG,
							new Object[] { getEvent().toLegendedString() }));

				} else {
					// The acknowledgement is sent before the refusal is handled, in both branches
					// below.
					if (sendResponse) {
						sendResponse(response);
					}

					String msg = null;
					if (centrals == null) {
						msg = I18NUtils.getString(
								I18N_A_M.EVENT_REFUSED_UNAUTHENTICATED_CLIENT_ARG,
								new Object[] { getEvent()
										.toLegendedString() });
						return;
					} else {
						/*
						 * Nao foi feita nenhuma tentativa de identificacao, mas
						 * está no socket com uma central que teve o acesso
						 * autorizado.
						 */
						if (!isIdentified()) {
							// Type 3 records an event for an account that is not among the IMEI's
							// registrations on a connection not yet identified. The failure is
							// also registered with TcpSocketListener for this socket.
							GPRSAutenticationFailure failure = new GPRSAutenticationFailure(
									getEvent().getAccount(), getReceptor()
											.getCompany().getId(), IMEI,
									Integer.valueOf(3),
									getReceptor());
							failure.setId(idAutenticationFailure);
							idAutenticationFailure = facade
									.updateGPRSAutenticationFailures(
											failure,
											getReceptor()
													.getToUpdateInterface());
							msg = I18NUtils.getString(
									I18N_A_M.EVENT_REFUSED_DIFFERENT_ACCOUNT_ARGS,
									new Object[] { getEvent().getAccount(),
											idsCentralsToString(centrals) });

							TcpSocketListener.insertFailure(getSocket(),
									failure);
						}
						/*
						 * o AUTENTICATION_FAILURE é inserido no
						 * idAutenticarionFailure, mas tem que dar erro aqui
						 * também, individualizando por conta.
						 */
						else {
							msg = I18NUtils.getString(
									I18N_A_M.EVENT_REFUSED_DIFFERENT_ACCOUNT_ARGS,
									new Object[] { getEvent().getAccount(),
											idsCentralsToString(centrals) });
						}

					}
					logger.info(msg);
					addInterfaceMessage(msg);
				}
			}
		} catch (Exception e) {
			logger.error("PPPRO06: " + LogUtils.getExceptionMessage(e));

		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Pega os dados do input para montar um evento.
	 * 
	 * @param input
	 * @return
	 * @throws InvalidEventException
	 */
	private Event getEventFromInput(String input) throws InvalidEventException {
		// Fixed offsets with 'A' read as '0': account at 0–3, event code at 6–9, partition at
		// 10–11, aux at 12–14; characters 4–5 are not used. For a 20-character frame this reads
		// its first 15 characters.
		Event e = null;
		try {
			e = new Event();
			e.setAccount(input.substring(0, 4).replace("A", "0"));
			e.setEventCode(input.substring(6, 10).replace("A", "0"));
			e.setPartition(input.substring(10, 12).replace("A", "0"));
			e.setAux(input.substring(12, 15).replace("A", "0"));

		} catch (Exception ex) {
			logger.error("PPPRO07: " + LogUtils.getExceptionMessage(ex));
			new InvalidEventException(I18NUtils.getString(
					I18N_A_M.INVALID_EVENT_ARG, new Object[] { input }));
		}
		return e;
	}

	/**
	 * Runs processKeepAlive first, then builds ReceptedData by slicing the message at the same
	 * offsets as getEventFromInput and inserts it with a pooled ReceptedDataFacade. SQLException
	 * passes through unchanged, and any other error becomes InvalidEventException.
	 */
	@Override
	public void processEvent(GPRSReceptedData data) throws SQLException,
			InvalidEventException {
		ReceptedDataFacade facade = null;
		try {
			processKeepAlive(data);
			ReceptedData rd = new ReceptedData();
			rd.setData(data.getData());
			rd.setIdCentral(data.getIdCentral().replace("A", "0"));
			rd.setPort(data.getPort());
			// The receptor id comes from Config's default receptor type, not from this protocol's
			// ID.
			rd.setIdReceptor(Config.getDefaultReceptorType());
			rd.setAux(data.getMessage().substring(12, 15).replace("A", "0"));
			rd.setIdCompany(data.getIdCompany());
			rd.setEvent(data.getMessage().substring(6, 10).replace("A", "0"));
			rd.setPartition(data.getMessage().substring(10, 12)
					.replace("A", "0"));
			rd.setReceptorName(data.getReceptorName());
			facade = FacadePool.getInstance().borrowReceptedDataFacade();
			facade.insertReceptedData(rd);
		} catch (SQLException e) {
			logger.error("PPPRO11: " + LogUtils.getExceptionMessage(e));
			throw e;
		} catch (Exception e) {
			logger.error("PPPRO11: " + LogUtils.getExceptionMessage(e));
			throw new InvalidEventException();
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Errors while closing are only logged, so the caller never has to handle IOException.
	 */
	public void closeReader() {
		if (reader != null) {
			try {

				reader.close();
			} catch (IOException e) {
				logger.error("PPPRO16: " + LogUtils.getExceptionMessage(e));
			}
		}
	}

	/**
	 * Método para geração de falha de autenticação.
	 * 
	 * @param facade
	 * @param response
	 */
	private void generateAuthenticationFailue(GPRSFacade facade, String response) {
		// Type 1 failure with no account, built from the receptor's company and the current IMEI.
		GPRSAutenticationFailure failure = new GPRSAutenticationFailure(null,
				getReceptor().getCompany().getId(), IMEI,
				Integer.valueOf(1),
				getReceptor());
		failure.setId(idAutenticationFailure);
		idAutenticationFailure = facade.updateGPRSAutenticationFailures(
				failure, getReceptor().getToUpdateInterface());

		// The panel gets its usual four-character reply even though the IMEI is refused.
		sendResponse(response);
		String msg = I18NUtils.getString(I18N_A_M.IMEI_REFUSED_ARG,
				new Object[] { IMEI });
		logger.info(msg);
		addInterfaceMessage(msg);
		TcpSocketListener.insertFailure(getSocket(), failure);
	}

	/**
	 * Método para falha de autenticação por contas diferentes.
	 * 
	 * @param facade
	 * @param response
	 */
	private void generateAuthenticationFailureWrongAccount(GPRSFacade facade,
			String response) {
		// Type 6 failure: the IMEI is known, but the account in the header does not belong to it.
		GPRSAutenticationFailure failure = new GPRSAutenticationFailure(null,
				getReceptor().getCompany().getId(), IMEI,
				Integer.valueOf(6),
				getReceptor());
		failure.setId(idAutenticationFailure);
		idAutenticationFailure = facade.updateGPRSAutenticationFailures(
				failure, getReceptor().getToUpdateInterface());
		sendResponse(response);
		String msg = I18NUtils.getString(I18N_A_M.INVALID_EVENT_ACCOUNT,
				new Object[] { IMEI });
		logger.info(msg);
		addInterfaceMessage(msg);
		TcpSocketListener.insertFailure(getSocket(), failure);
	}

	/**
	 * Faz a identicação das contas.
	 * 
	 * @param centralsIMEI
	 * @param central
	 * @throws Exception
	 */
	private void identify(List<Central> centralsIMEI, Central central)
			throws Exception {

		// Each distinct account id is handled once. It is identified through processIdentification
		// when no socket holds it, or the socket holding it is disconnected instead.
		clearNotifiedCentrals();
		for (Central c : centralsIMEI) {
			if (!isNotified(c.getId())) {
				addNotifiedCentral(c.getId());
				/*
				 * Dispara o processamento
				 */
				if (!TcpSocketListener.isConnected(c)) {
					GPRSReceptedData data = new GPRSReceptedData(c.getId(),
							c.getIdCompany(), "TRUE", 0,
							getReceptor().getPort(), getId());
					processIdentification(data);
				} else { /*
						 * caso exista, tentamos desconectar o socket antigo.
						 */
					TcpSocketListener.clientDisconnect(c, null);
				}
			}
		}
		// Stores the IMEI's accounts as this connection's list, whether or not an account was
		// identified.
		centrals = centralsIMEI;
		if (central != null) { // Sem conta associada (keep alive) não há
								// autenticação.
			setCentral(central);
			setIdentified(true);
		}
	}

	/**
	 * Closes every socket that TcpSocketListener reports as already connected for any of these
	 * accounts.
	 */
	private void disconnectExistentSocket(List<Central> centralsIMEI)
			throws Exception {
		for (Central c : centralsIMEI) {
			if (TcpSocketListener.isConnected(c)) {
				logger.info("Ja existe um socket para a conta. Fechando o primeiro...");
				TcpSocketListener.clientDisconnect(c, null);
			}
		}

	}

	/**
	 * Opened lazily by replicate and kept open for later calls.
	 */
	Socket repSocket = null;

	/**
	 * Replicar para algum lugar..
	 * 
	 * @param input
	 */
	@SuppressWarnings("unused")
	private void replicate(String input) {
		// Connects once, then writes the raw input using the platform default charset. Errors are
		// logged only, and an open socket is kept for the next call.
		try {
			if (repSocket == null) {
				logger.info("Conectando servidor replicação...");
				repSocket = new Socket("203.0.113.10", 3705);
				logger.info("Conectado");
			}
			logger.info("Replicando dados: " + input);
			repSocket.getOutputStream().write(input.getBytes());
		} catch (Exception e) {
			logger.error("ERRO REPLICANDO CS: " + LogUtils.getExceptionMessage(e));
		}
	}
}
