/*
 * Reads text frames from a Compatec GPRS device over a TCP socket and dispatches them by the
 * prefix before "=": "IME" identifies the connection by IMEI, "CID" carries an alarm event, "ONL"
 * is a keep-alive, "EVS" is a numbered system event and "CDW" is a download reply. handleIMEI
 * loads the centrals bound to the IMEI into the centrals field and marks the protocol identified.
 * handleEvent and handleKeepAlive work against that list, so an IME frame must come first for
 * events to be accepted. Outgoing PGM and CDW commands are framed with CRLF and written to the
 * socket of any central sharing the IMEI.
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
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.PPAReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidEventException;
import br.com.zenlalin.sigmaReceptor.util.exception.ProcessEventException;
import br.com.zenlalin.util.I18NUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;

public class CompatecProtocol extends TcpProtocol {

	/**
	 * Acknowledgement string sent back for handled frames and passed to handleTrash for
	 * unrecognized ones.
	 */
	private static final String CRC_OK = "\n\rCRC=OK\n\r";
	/**
	 * Labels for download parameter codes 1 to 19, looked up by handleDownload; the LinkedHashMap
	 * keeps the codes in insertion order when iterated.
	 */
	public static final LinkedHashMap<Integer, String> comandos;

	/**
	 * Created on the first readInput and then reused, so characters already buffered are not lost
	 * between frames; closeReader closes it.
	 */
	private BufferedReader reader = null;

	public static final int ID = 9;

	static {
		comandos = new LinkedHashMap<Integer, String>();
		comandos.put(1, I18NUtils.getString(I18N_N_Z.SERVER_1));
		comandos.put(2, I18NUtils.getString(I18N_N_Z.SERVER_2));
		comandos.put(3, I18NUtils.getString(I18N_N_Z.SERVER_3));
		comandos.put(4, I18NUtils.getString(I18N_N_Z.SERVER_4));
		comandos.put(5, I18NUtils.getString(I18N_N_Z.PORT_1));
		comandos.put(6, I18NUtils.getString(I18N_N_Z.PORT_2));
		comandos.put(7, I18NUtils.getString(I18N_N_Z.PORT_3));
		comandos.put(8, I18NUtils.getString(I18N_N_Z.PORT_4));
		comandos.put(9, I18NUtils.getString(I18N_A_M.DNS_SERVER));
		comandos.put(10, I18NUtils.getString(I18N_A_M.DISPATCH_TIME_LIFE_STATUS_MINUTES));
		comandos.put(11, I18NUtils.getString(I18N_N_Z.PIN_SIM_CARD));
		comandos.put(12, I18NUtils.getString(I18N_A_M.APN_SIM_CARD));
		comandos.put(13, I18NUtils.getString(I18N_N_Z.USER_SIM_CARD));
		comandos.put(14, I18NUtils.getString(I18N_N_Z.PASSWORD_SIM_CARD));
		comandos.put(15, I18NUtils.getString(I18N_A_M.MODE_SECTOR_1));
		comandos.put(16, I18NUtils.getString(I18N_A_M.MODE_SECTOR_2));
		comandos.put(17, I18NUtils.getString(I18N_N_Z.PGM_RELAY_MODE));
		comandos.put(18, I18NUtils.getString(I18N_N_Z.PGM_RELAY_TIME));
		comandos.put(19, I18NUtils.getString(I18N_A_M.GSM_BAND));
	}

	private List<Central> centrals = null;
	/**
	 * Set by handleIMEI from the first comma-separated field of the IME payload, then reused in
	 * failure records and log lines.
	 */
	public String IMEI = null;

	/**
	 * Id of the stored authentication-failure record; each failure passes it in and keeps the
	 * returned id, so later failures on this connection refer to the same record.
	 */
	public Long idAutenticationFailure = null;

	public CompatecProtocol() {
		super();
		setReceptor(new PPAReceptor());
	}

	public CompatecProtocol(TcpReceptor rec) {
		super(rec);
	}

	public CompatecProtocol(TcpReceptor rec, Socket socket) {
		super(rec, socket);
	}

	@Override
	public Integer getId() {
		return ID;
	}

	/**
	 * Reads characters until four CR or LF characters have been seen in total, wherever they fall,
	 * and returns the other characters joined in order. For example "\r\nONL\r\n" returns "ONL".
	 * End of stream raises IOException; any other failure becomes InvalidEventException.
	 */
	public String readInput() throws IOException, InvalidEventException {

		int value = 0;
		String data = "";
		int lineEnds = 0;

		if (reader == null) {
			reader = new BufferedReader(new InputStreamReader(getSocket().getInputStream()));
		}

		try {

			while (lineEnds < 4) {

				value = reader.read();

				if (value < 0) {
					throw new IOException(I18NUtils.getString(I18N_N_Z.SOCKET_HAS_BEEN_CLOSED));
				}

				char c = (char) value;

				if (c == (char) 10 || c == (char) 13) {
					lineEnds++;
				} else {
					data += c;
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
		logger.debug("Recebido Compatec (via " + getSocket() + ", " + IMEI + "): " + input);

		// For example "CID=1234,1,130,01,005" splits into "CID" and "1234,1,130,01,005"; the ONL
		// branch is the only one that reads no value after "=".
		String[] data = input.split("=");

		if (data[0].equals("IME")) {
			handleIMEI(data[1]);
		} else if (data[0].equals("CID")) {
			handleEvent(data[1]);
		} else if (data[0].equals("ONL")) {
			handleKeepAlive();
		} else if (data[0].equals("EVS")) {
			handleSystemEvent(data[1]);
		} else if (data[0].equals("CDW")) {
			handleDownload(data[1]);
		} else {
			handleTrash(input, CRC_OK);
		}

	}

	/**
	 * Maps codes 0 to 10 to message texts, prefixes the current central's account, and shows the
	 * result on the interface and in the Compatec response list before acknowledging. A
	 * non-numeric param or a missing current central lands in the catch and is only logged, so no
	 * acknowledgement is sent then.
	 */
	public void handleSystemEvent(String param) {

		try {

			int p = Integer.valueOf(param);

			String msg = null;

			switch (p) {

			case 0:
				msg = I18NUtils.getString(I18N_A_M.INPUT_EVENT_1);
				break;
			case 1:
				msg = I18NUtils.getString(I18N_A_M.INPUT_RESTORATION_1);
				break;
			case 2:
				msg = I18NUtils.getString(I18N_A_M.INPUT_EVENT_2);
				break;
			case 3:
				msg = I18NUtils.getString(I18N_A_M.INPUT_RESTORATION_2);
				break;
			case 4:
				msg = I18NUtils.getString(I18N_N_Z.PGM_TRIGGERED);
				break;
			case 5:
				msg = I18NUtils.getString(I18N_A_M.LINE_RELEASED_PGL);
				break;
			case 6:
				msg = I18NUtils.getString(I18N_A_M.CUT_RETURN_PA);
				break;
			case 7:
				msg = I18NUtils.getString(I18N_N_Z.RESTORATION_RETURN_PA);
				break;
			case 8:
				msg = I18NUtils.getString(I18N_N_Z.OUTER_LINE_CUT);
				break;
			case 9:
				msg = I18NUtils.getString(I18N_N_Z.OUTER_LINE_RESTORATION);
				break;
			case 10:
				msg = I18NUtils.getString(I18N_A_M.MANUAL_TEST_BUTTON_PRESSED);
				break;
			}

			msg = I18NUtils.getString(I18N_A_M.ACCOUNT_EQUALS_ARGS, getCentral().getId(), msg);

			addInterfaceMessage(I18NUtils.getString(I18N_N_Z.SYSTEM_EVENT_ARG, msg));
			getReceptor().getToUpdateInterface().addMesageResponseCompatec(I18NUtils.getString(I18N_N_Z.SYSTEM_EV_ARG, msg));

			logger.info("EVENTO DE SISTEMA: " + msg);

			sendResponse(CRC_OK);

		} catch (Exception e) {
			logger.error("CompatecProtocol.handleSystemEvent: " + LogUtils.getExceptionMessage(e));
		}

	}

	/**
	 * For a known IMEI, other open sockets for its centrals are disconnected first. Each central
	 * then gets one identification, the first becomes the current central, and the protocol is
	 * marked identified. For an unknown IMEI, a type 1 failure record is saved and the socket is
	 * registered as failed. Both branches reply CRC_OK, and the borrowed facade is returned in
	 * finally.
	 */
	public void handleIMEI(String input) {

		GPRSFacade facade = null;

		try {

			facade = FacadePool.getInstance().borrowGPRSFacade();

			IMEI = input.split(",")[0];

			String msg = "";
			String response = CRC_OK;

			List<Central> centralsIMEI = facade.getCentralsByImei(IMEI, getReceptor().getCompany().getId());

			if (centralsIMEI != null && centralsIMEI.size() > 0) {

				for (Central c : centralsIMEI) {
					if (TcpSocketListener.isConnected(c)) {

						// ------------------//
						// FECHAR O PRIMEIRO//
						// ------------------//

						logger.info("Ja existe um socket para a conta. Fechando o primeiro...");
						TcpSocketListener.clientDisconnect(c, null);

					}
				}

				// Reset here so the loop below notifies each central id once, even if the list
				// repeats an id.
				clearNotifiedCentrals();

				centrals = centralsIMEI;
				setCentral(centrals.get(0));

				for (Central c : centralsIMEI) {
					if (!isNotified(c.getId())) {
						addNotifiedCentral(c.getId());

						GPRSReceptedData data = new GPRSReceptedData(c.getId(), c.getIdCompany(), "TRUE", 0, getReceptor().getPort(), getId());
						processIdentification(data);

					}
				}

				setIdentified(true);

				msg = I18NUtils.getString(I18N_A_M.CLIENT_SUCCESSFULLY_AUTHENTICATED_ARG, IMEI);

				logger.info("CompatecProtocol: IMEI aceito: " + IMEI);

			} else {

				GPRSAutenticationFailure failure = new GPRSAutenticationFailure(null, getReceptor().getCompany().getId(), IMEI, 1, getReceptor());
				failure.setId(idAutenticationFailure);
				idAutenticationFailure = facade.updateGPRSAutenticationFailures(failure, getReceptor().getToUpdateInterface());

				msg = I18NUtils.getString(I18N_A_M.IMEI_REFUSED_ARG, IMEI);
				TcpSocketListener.insertFailure(getSocket(), failure);

			}

			sendResponse(response);

			logger.info(msg);
			addInterfaceMessage(msg);

		} catch (Exception e) {
			logger.error("CompatecProtocol.handleIMEI: " + LogUtils.getExceptionMessage(e));
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}

	}

	/**
	 * The acknowledgement goes out before the identified check, so unidentified connections are
	 * acknowledged too. Only identified ones mark each central online (status 1), clear its last
	 * reception time and persist it. handleIMEI sets identified only after filling centrals.
	 */
	public void handleKeepAlive() {

		GPRSFacade facade = null;

		try {

			facade = FacadePool.getInstance().borrowGPRSFacade();

			sendResponse(CRC_OK);

			if (isIdentified()) {

				clearNotifiedCentrals();

				for (Central central : centrals) {
					if (!isNotified(central.getId())) {
						addNotifiedCentral(central.getId());
						central.setStatusConexaoGPRS(1);
						central.setLastGPRSReception(null);
						facade.updateConnectionStatus(central, true);
						addInterfaceMessage(I18NUtils.getString(I18N_A_M.KEEP_ALIVE_RECEIVED_ACCOUNT_ARG, central.getId()));
						addInterfaceMessage(I18NUtils.getString(I18N_A_M.ACK_SENT_ACCOUNT_ARG, central));
					}
				}

			}

		} catch (Exception e) {
			logger.error("CompatecProtocol.handleKeepAlive: " + LogUtils.getExceptionMessage(e));
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}

	}

	/**
	 * Parses the CID payload into the current event and accepts it only if the loaded centrals
	 * contain a Central with that account and company id. Accepted events are stored through
	 * processEvent with type 18. Every path that parses the event replies CRC_OK, even when the
	 * event is refused. When centrals is null the method returns right after replying; otherwise
	 * an unidentified connection gets a type 3 failure record. A parse failure is only logged,
	 * with no reply.
	 */
	public void handleEvent(String input) {

		GPRSFacade facade = null;

		try {

			facade = FacadePool.getInstance().borrowGPRSFacade();

			String response = CRC_OK;

			setEvent(getEvent(input));

			Central central = new Central();
			central.setId(getEvent().getAccount());
			central.setIdCompany(getReceptor().getCompany().getId());

			if (centrals != null && centrals.contains(central)) {

				GPRSReceptedData data = new GPRSReceptedData(getEvent().getAccount(), getReceptor().getCompany().getId(), input, 18, getReceptor().getPort(), getId());
				data.setReceptorName(getReceptor().getName());
				processEvent(data);

				sendResponse(response);
				addInterfaceMessage(I18NUtils.getString(I18N_A_M.EVENT_RECEIVED_ARG, getEvent().toLegendedString()));

			} else {

				sendResponse(response);

				String msg = null;

				if (centrals == null) {
					msg = I18NUtils.getString(I18N_A_M.EVENT_REFUSED_UNAUTHENTICATED_CLIENT_ARG, getEvent().toLegendedString());
					return;
				} else if (!isIdentified()) {

					GPRSAutenticationFailure failure = new GPRSAutenticationFailure(getEvent().getAccount(), getReceptor().getCompany().getId(), IMEI, 3, getReceptor());
					failure.setId(idAutenticationFailure);
					idAutenticationFailure = facade.updateGPRSAutenticationFailures(failure, getReceptor().getToUpdateInterface());

					msg = I18NUtils.getString(I18N_A_M.EVENT_REFUSED_DIFFERENT_ACCOUNT_ARGS, getEvent().getAccount(), idsCentralsToString(centrals));
					TcpSocketListener.insertFailure(getSocket(), failure);

				}

				logger.info(msg);
				addInterfaceMessage(msg);

			}

		} catch (Exception e) {
			logger.error("CompatecProtocol.handleEvent: " + LogUtils.getExceptionMessage(e));
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}

	}

	/**
	 * Splits "account,kind,code,partition,aux"; kind 1 becomes "E", kind 3 becomes "R", and any
	 * other kind stays as sent. For example "1234,1,130,01,005" gives account 1234, code "E130",
	 * partition "01" and aux "005". Fewer than five fields, or an empty kind, raises
	 * InvalidEventException.
	 */
	private Event getEvent(String input) throws InvalidEventException {

		Event e = null;

		try {

			String[] params = input.split(",");

			e = new Event();
			e.setAccount(params[0]);

			switch (params[1].charAt(0)) {
			case '1':
				params[1] = "E"; // alarm event
				break;
			case '3':
				params[1] = "R"; // restore event
				break;
			}

			e.setEventCode(params[1] + params[2]);
			e.setPartition(params[3]);
			e.setAux(params[4]);

		} catch (Exception ex) {
			logger.error("CompatecProtocol.getEvent: " + LogUtils.getExceptionMessage(ex));
			throw new InvalidEventException(I18NUtils.getString(I18N_A_M.INVALID_EVENT_ARG, input));
		}

		return e;

	}

	/**
	 * Runs the keep-alive handling first, then re-parses the message into a ReceptedData stamped
	 * with the default receptor type and inserts it. SQLException propagates unchanged; every
	 * other failure becomes InvalidEventException.
	 */
	@Override
	public void processEvent(GPRSReceptedData data) throws SQLException, InvalidEventException {

		ReceptedDataFacade facade = null;

		try {

			processKeepAlive(data);

			ReceptedData rd = new ReceptedData();
			rd.setData(data.getData());
			rd.setIdCentral(data.getIdCentral());
			rd.setPort(data.getPort());
			rd.setIdReceptor(Config.getDefaultReceptorType());

			Event ev = getEvent(data.getMessage());
			rd.setAux(ev.getAux());
			rd.setIdCompany(data.getIdCompany());
			rd.setEvent(ev.getEventCode());
			rd.setPartition(ev.getPartition());
			rd.setReceptorName(data.getReceptorName());

			facade = FacadePool.getInstance().borrowReceptedDataFacade();

			facade.insertReceptedData(rd);

		} catch (SQLException e) {
			logger.error("CompatecProtocol.processEvent 1: " + LogUtils.getExceptionMessage(e));
			throw e;
		} catch (Exception e) {
			logger.error("CompatecProtocol.processEvent 2: " + LogUtils.getExceptionMessage(e));
			throw new InvalidEventException();
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}

	}

	@Override
	public void closeReader() {

		if (reader != null) {
			try {

				reader.close();

			} catch (IOException e) {
				logger.error("CompatecProtocol.closeReader: " + LogUtils.getExceptionMessage(e));
			}
		}

	}

	/**
	 * Records the PGM command for the central as GPRS received data with type 8 on the default
	 * port; errors are logged and rethrown.
	 */
	@Override
	public void generatePGMEvent(Central central, String PGMCommand) throws Exception {
		GPRSFacade facade = null;

		try {
			GPRSReceptedData data = new GPRSReceptedData(central.getId(), central.getIdCompany(), PGMCommand, 8, Config.getDefaultPort(), getId());
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.insertGPRSReceptedData(data, central);
		} catch (Exception e) {
			logger.error("CompatecProtocol.generatePGMEvent: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}

	}

	/**
	 * Looks up every central sharing the target's IMEI and binds this protocol to the first live
	 * socket among them. The message is written wrapped in CRLF only when it starts with "PGM" or
	 * "CDW". Any failure, including a message shorter than three characters, is wrapped in
	 * ProcessEventException.
	 */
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

			if (data.getMessage().substring(0, 3).equals("PGM") || data.getMessage().substring(0, 3).equals("CDW")) {

				sendResponse("\r\n" + data.getMessage() + "\r\n");
			}

		} catch (Exception e) {
			throw new ProcessEventException(e);
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Payload is "value,code": the code picks a label from comandos and the value is appended. For
	 * example "7,5" shows the current central id, then the label for code 5 followed by " 7". No
	 * reply is sent for CDW frames.
	 */
	private void handleDownload(String data) {
		String[] args = data.split(",");
		String texto = comandos.get(Integer.valueOf(args[1]));
		texto += " " + args[0];
		getReceptor().getToUpdateInterface().addMesageResponseCompatec(getCentral().getId() + ": " + texto);
	}
}
