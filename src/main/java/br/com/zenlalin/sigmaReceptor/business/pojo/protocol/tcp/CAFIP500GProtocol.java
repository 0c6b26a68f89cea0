/*
 * Speaks a line-framed TCP protocol with a panel. Each frame starts with '\n' and ends with '\r',
 * and its second character picks the handler: 'E' for an event, 'K' for a keep-alive, anything
 * else for a reply to a command sent earlier. processInput reads one frame through readInput and
 * dispatches it. Keep-alives and events resolve the four-character account into centrals, store
 * readings or events through pooled facades, and answer with "\nRK\r" or "\nRE\r". The generate
 * methods only build command frames and store them through insertData, while processCommand writes
 * a message to the socket of a matching central. The centrals list, the account and the failure id
 * persist across frames of one instance, and command replies with a header read the first loaded
 * central.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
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
import br.com.zenlalin.sigmaReceptor.util.DateUtils;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidEventException;
import br.com.zenlalin.sigmaReceptor.util.exception.ProcessEventException;
import br.com.zenlalin.util.I18NUtils;

import java.io.IOException;
import java.net.Socket;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CAFIP500GProtocol extends TcpProtocol {

	private static final Logger LOGGER = LogManager.getLogger();

	public static final int ID = 11;
	/**
	 * Signal level from characters 10 to 11 of a keep-alive frame, for example "23" gives 23; it
	 * is 0 when those characters are "IP".
	 */
	private Byte nivelSinal;
	/**
	 * Loaded by the first keep-alive of the connection, or reloaded by handleEvent while it is
	 * empty.
	 */
	public List<Central> centrals;
	/**
	 * Account cut from characters 3 to 6 of the latest keep-alive or event frame.
	 */
	private String conta;
	/**
	 * Id returned by the last authentication-failure update, set on the next failure object so
	 * later refusals pass it back.
	 */
	public Long idAutenticationFailure;

	/**
	 * 1 for GPRS and 2 for Ethernet; it stays 0 until the first keep-alive, which
	 * getMeioComunicacao shows as "?".
	 */
	private int meioComunicacao;

	private final char INIT_PACKET = '\n';
	private final char END_PACKET = '\r';
	// Commands
	private final char K = 'K';
	private final char R = 'R';
	private final char E = 'E';

	private final String STATUS = "STATUS";
	private final String RSTATUS = "RSTATUS";
	private final String ACIONAMENTO = "ACIONAMENTO";
	private final String RACIONAMENTO = "RACIONAMENTO";
	private final String ALTERAIP = "ALTERAIP";
	private final String RALTERAIP = "RALTERAIP";

	private final String UNDERLINE = "_";
	/**
	 * Contact-ID marker checked at characters 4 to 5 of each event token; tokens with another
	 * value are dropped.
	 */
	private final String CID = "18";
	private final String IP = "IP";
	// paramentros do acionamento do IP500G
	private final String S1_EQ = "S1=";
	private final String S2_EQ = "S2=";
	private final String LT_EQ = "LT=";
	// param
	private final String NAO = "NAO";
	private final String ON = "ON0000";
	private final String OFF = "OFF0000";
	private final String N0 = "N0000";
	private final String PA0 = "PA000";
	private final String PA = "PA";
	private final String LS = "LS000";
	private final String RE = "RE000";

	public CAFIP500GProtocol() {
		super();
	}

	public CAFIP500GProtocol(TcpReceptor receptor) {
		super(receptor);
	}

	@Override
	public void processInput() throws InvalidEventException, IOException {
		try {
			// The frame keeps its trailing '\r', and charAt(1) relies on the '\n' marker sitting
			// at index 0.
			String data = readInput();
			// verificar se foi um Comando ou Evento
			switch (data.charAt(1)) {
			case E:
				handleEvent(data);
				break;
			case K:
				handleKeepAlive(data);
				break;
			default:
				// Comando
				String res = data.replace(INIT_PACKET + "", "").split(UNDERLINE)[0];
				if (RSTATUS.equals(res)) {
					handleCommandStatus(data);
				} else if (RACIONAMENTO.equals(res)) {
					handleCommandAcionamento();
				} else if (RALTERAIP.equals(res)) {
					handleCommandIP();
				} else {
					// Lixo
					handleTrash(data);
				}
				break;
			}
		} catch (Exception ex) {
			LOGGER.error("CAFIP500GProtocol.processInput: "	+ LogUtils.getExceptionMessage(ex));
			// Every failure, including a short frame or a database error, is logged and surfaces
			// only as a bare IOException.
			throw new IOException();
		}
	}

	@Override
	public Integer getId() {
		return ID;
	}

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
			// Messages longer than 7 characters carry a 4-character code, so "E13001015" gives
			// event "E130", partition "01" and aux "015". Shorter ones carry a 2-character code,
			// so "AB0102" gives "AB", "01" and "02", and a message of 2 characters gets "001" for
			// both partition and aux.
			if (data.getMessage().length() > 7) {
				rd.setEvent(data.getMessage().substring(0, 4));
				rd.setPartition(data.getMessage().substring(4, 6));
				rd.setAux(data.getMessage().substring(6));
			} else {
				rd.setEvent(data.getMessage().substring(0, 2));
				if (data.getMessage().length() > 2) {
					rd.setPartition(data.getMessage().substring(2, 4));
					rd.setAux(data.getMessage().substring(4));
				} else {
					rd.setPartition("001");
					rd.setAux("001");
				}
			}
			rd.setIdCompany(data.getIdCompany());
			rd.setReceptorName(data.getReceptorName());
			facade = FacadePool.getInstance().borrowReceptedDataFacade();
			facade.insertReceptedData(rd);

		} catch (SQLException e) {

			// Database errors reach the caller unchanged; any other error is logged and becomes an
			// InvalidEventException.
			throw e;
		} catch (Exception e) {

			LOGGER.error("CAFIP500GProtocol.processEvent: " + LogUtils.getExceptionMessage(e));
			throw new InvalidEventException();
		} finally {

			FacadePool.getInstance().returnFacade(facade);
		}
	}

	@Override
	public void closeReader() {
		try {
			// Closing a socket's input stream also closes the socket, per the java.net.Socket
			// contract.
			this.getSocket().getInputStream().close();
		} catch (IOException e) {
			LOGGER.error("CAFIP500GProtocol.closeReader: " + LogUtils.getExceptionMessage(e));
		}
	}

	@Override
	public void processCommand(GPRSReceptedData data) throws ProcessEventException {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			List<Central> centrais = facade.getCentralsById(data.getIdCentral(), data.getIdCompany());
			Socket s = null;
			// Picks the first central that TcpSocketListener has a socket for; if none has one,
			// the message is not sent and no error is raised.
			for (Central c : centrais) {
				s = TcpSocketListener.getSocketByIdCentral(c);
				if (s != null) {
					break;
				}
			}
			if (s != null) {
				// The switch persists, so later responses from this instance also go to the target
				// central's connection.
				this.setSocket(s);
				sendResponse(data.getMessage());
			}
		} catch (Exception e) {
			throw new ProcessEventException(e);
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	public String readInput() throws IOException, InvalidEventException {
		int byteRead;
		StringBuilder sb = new StringBuilder();
		try {
			// read() returns -1 at end of stream, which never equals '\r', so the check is needed
			// to stop the loop.
			while ((byteRead = this.getSocket().getInputStream().read()) != END_PACKET) {
				if (byteRead < 0) {
					throw new IOException(I18NUtils.getString(I18N_N_Z.SOCKET_HAS_BEEN_CLOSED));
				} else {
					sb.append((char) byteRead);
				}
			}
			sb.append((char) byteRead);
			LOGGER.debug("Recebido CAF IP500G:" + "Socket= " + this.getSocket() + " " + sb.toString());
			return sb.toString();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new InvalidEventException(e);
		}
	}

	private void atualizarKeepAlive(GPRSFacade facade) throws Exception {
		for (Central c : centrals) {
			c.setStatusConexaoGPRS(1);// <<---- CONECTADO

			c.setLastGPRSReception(null);
			c.setKeepAliveFailure(null);
			facade.updateConnectionStatus(c, true);
			// Both messages are added once per central, so an account with two centrals shows each
			// pair twice.
			addInterfaceMessage(I18NUtils.getString(I18N_A_M.KEEP_ALIVE_RECEIVED_CODE_ARG, conta));
			addInterfaceMessage(I18NUtils.getString(I18N_A_M.ACK_SENT_CODE_ARG, conta));
		}
	}

	private void handleKeepAlive(String d) throws Exception {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			// Parsing and lookup run only on the first keep-alive. An empty result stays cached,
			// and only handleEvent reloads it.
			if (this.centrals == null) {
				conta = d.substring(3, 7);
				// Characters 10 to 11 are either "IP", meaning Ethernet, or a two-digit signal
				// level, meaning GPRS.
				meioComunicacao = d.substring(10, 12).equals(IP) ? 2 : 1;
				centrals = facade.getCentralsById(conta, getReceptor().getCompany() != null ? getReceptor().getCompany().getId() : null);
				try {
					facade.updateCommunicationMean(getCentralsIds(centrals), getMeioComunicacao());
				} catch (Exception e) {
					// falha ao gravar o meio de comunicação é ignorada
				}
			}
			if (this.centrals == null || this.centrals.isEmpty()) {
				// Erro
				GPRSAutenticationFailure failure = new GPRSAutenticationFailure(null,
						getReceptor().getCompany().getId(), conta, 3, getReceptor()
				);
				// Code 3 marks the refusal, and the id from the previous refusal is passed back.
				failure.setId(idAutenticationFailure);
				idAutenticationFailure = facade.updateGPRSAutenticationFailures(failure, getReceptor().getToUpdateInterface());
				addInterfaceMessage(I18NUtils.getString(I18N_A_M.CAF_CODE_REFUSED_ARG, conta));
			} else {
				Central central = new Central(conta, getReceptor().getCompany().getId());
				// Selects the stored central equal, per Central.equals, to one built from the
				// account and the company.
				this.setCentral(centrals.get(centrals.indexOf(central)));
				for (Central c : centrals) {
					GPRSReceptedData dataIdent = new GPRSReceptedData(c.getId(), c.getIdCompany(), "TRUE", 0, getReceptor().getPort(), this.getId());
					processIdentification(dataIdent);
					try {
						// "IP" gives 0; a pair that isn't a number from -128 to 127 makes
						// Byte.valueOf throw, which is swallowed so the keep-alive still
						// completes.
						nivelSinal = d.substring(10, 12).equals(IP) ? 0 : Byte.valueOf(d.substring(10, 12));
						facade.updateSignLevel(getCentralsIds(centrals), nivelSinal.intValue());
					} catch (Exception e) {
						// falha ao gravar o nível de sinal é ignorada
					}
				}
				atualizarKeepAlive(facade);
			}
			// The keep-alive is acknowledged even when the account was refused.
			sendKeepAliveResponse();
		} catch (Exception e) {
			throw e;
		} finally {
			if (facade != null) FacadePool.getInstance().returnFacade(facade);
		}
	}

	private void handleEvent(String data) throws Exception {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			Event event = new Event();
			// Each event frame re-reads the account and retries the lookup while the cached list
			// is empty.
			conta = data.substring(3, 7);
			if (centrals == null || centrals.isEmpty()) {
				centrals = facade.getCentralsById(conta, getReceptor().getCompany() != null ? getReceptor().getCompany().getId() : null);
			}
			event.setAccount(conta);
			List<GPRSReceptedData> dataList = new ArrayList<GPRSReceptedData>();
			List<Event> eventList = new ArrayList<Event>();
			// Verificar Id do Evento, somente para Contact-ID
			String[] events = data.substring(13).split(UNDERLINE);
			// o último elemento não é um evento
			for (int i = 0; i < events.length - 1; i++) {
				String e = events[i];
				Event ev = new Event();
				ev.setAccount(e.substring(0, 4));
				// For the token "123418113001015": account "1234", marker "18", qualifier '1'
				// gives 'E' (any other value gives 'R'), code "130", partition "01" and aux "015".
				// The stored message is "E13001015", which processEvent splits back the same way.
				if (e.substring(4, 6).equals(CID)) {
					ev.setEventCode((e.charAt(6) == '1' ? E : R) + e.substring(7, 10));
					ev.setPartition(e.substring(10, 12));
					ev.setAux(e.substring(12, 15));
					eventList.add(ev);
					StringBuilder builder = new StringBuilder(ev.getEventCode());
					if (ev.getPartition() != null) builder.append(ev.getPartition());
					if (ev.getAux() != null) builder.append(ev.getAux());
					// The record is stored under the frame's header account, not the token's own
					// account.
					GPRSReceptedData rd = new GPRSReceptedData(conta, getReceptor().getCompany().getId(), builder.toString(), 21, getReceptor().getPort(), getId());
					rd.setReceptorName(getReceptor().getName());
					dataList.add(rd);
				}
			}

			// A refused frame gets no "\nRE\r", and the Event passed on carries only the header
			// account.
			if (centrals == null || centrals.isEmpty()) {
				GPRSAutenticationFailure failure = new GPRSAutenticationFailure(null,
						getReceptor().getCompany().getId(), conta, 3, getReceptor()
				);
				failure.setId(idAutenticationFailure);
				idAutenticationFailure = facade.updateGPRSAutenticationFailures(failure, getReceptor().getToUpdateInterface());
				addInterfaceMessage(I18NUtils.getString(I18N_A_M.CAF_CODE_REFUSED_ARG, conta));
				sendToRefusedEvents(event);
			} else {
				// This central carries only the account id, unlike the keep-alive path, which
				// picks the stored central.
				Central c = new Central();
				c.setId(conta);
				this.setCentral(c);
				for (GPRSReceptedData d : dataList) {
					// processEvent throws on the first failing event, so later events aren't
					// stored and no acknowledgement is sent.
					processEvent(d);
				}
				for (Event ev : eventList) {
					String msg = I18NUtils.getString(I18N_A_M.CAF_PROTOCOL_EVENT_RECEIVED_ARG, ev.toLegendedString());
					addInterfaceMessage(msg);
					LOGGER.info(msg);
				}
				sendEventResponse();
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (facade != null) FacadePool.getInstance().returnFacade(facade);
		}
	}

	private void sendKeepAliveResponse() throws Exception {
		// The leading "" forces String concatenation; without it, adding the chars alone would sum
		// their numeric codes.
		sendResponse("" + INIT_PACKET + R + K + END_PACKET);
	}

	private void sendEventResponse() throws Exception {
		sendResponse("" + INIT_PACKET + R + E + END_PACKET);
	}

	@Override
	public Byte getNivelSinal() {
		return nivelSinal;
	}

	@Override
	public String getMeioComunicacao() {
		switch (meioComunicacao) {
		case 1:
			return "GPRS";
		case 2:
			return "ETHERNET";
		default:
			return "?";
		}
	}

	public void handleTrash(String data) {
		ReceptedDataFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowReceptedDataFacade();
			ReceptedData rd = new ReceptedData();

			rd.setIdReceptor(Config.getDefaultReceptorType());
			rd.setPort(getReceptor().getPort());
			// The raw frame, delimiters included, is kept. A failure here is only logged, so
			// processInput does not fail on it.
			rd.setNotRecognized(data);

			facade.insertRefusedData(rd);
		} catch (Exception e) {
			LOGGER.error("PRPRO06: " + LogUtils.getExceptionMessage(e));
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	public void sendToRefusedEvents(Event ev) {
		ReceptedDataFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowReceptedDataFacade();
			ReceptedData rd = new ReceptedData();

			rd.setIdReceptor(Config.getDefaultReceptorType());
			rd.setPort(getReceptor().getPort());
			// Falls back to the localized "all" text when the receptor has no company or the
			// company has no id.
			String empresa = getReceptor().getCompany() != null && getReceptor().getCompany().getId() != null ? getReceptor().getCompany().getId().toString() : I18NUtils.getString(I18N_A_M.ALL_FEMALE);
			rd.setNotRecognized(I18NUtils.getString(I18N_A_M.COM_COD_C_EV_ARGS, empresa, conta, ev.getAccount(), ev.getEventCode()));

			facade.insertRefusedData(rd, 3);
		} catch (Exception e) {
			LOGGER.error("PRPRO06: " + LogUtils.getExceptionMessage(e));
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	@Override
	public void generateIP500GStatusCommand(Central central) throws Exception {
		// Only stores "\nSTATUS_<id>\r"; the panel's reply comes back as an RSTATUS frame that
		// handleCommandStatus shows.
		StringBuilder cmd = new StringBuilder("");
		cmd.append(INIT_PACKET);
		cmd.append(STATUS).append(UNDERLINE).append(central.getId());

		cmd.append(END_PACKET);

		insertData(central, cmd.toString());
	}

	@Override
	public void generateIP500GAcionamentoCommand(Central central, int saida1, int saida2, int linhaTelefonica, String minutos) throws Exception {
		// For central "1234", saida1 1, saida2 0, linhaTelefonica 2 and minutos "015", the frame
		// is "\nACIONAMENTO_1234_S1=ON0000_S2=NAO_LT=PA015\r". A value with no matching case
		// leaves nothing after its "=".
		StringBuilder cmd = new StringBuilder("");
		cmd.append(INIT_PACKET);
		cmd.append(ACIONAMENTO).append(UNDERLINE).append(central.getId()).append(UNDERLINE);
		cmd.append(S1_EQ);
		switch (saida1) {
		case 0:
			cmd.append(NAO);
			break;
		case 1:
			cmd.append(ON);
			break;
		case 2:
			cmd.append(OFF);
			break;
		}
		cmd.append(UNDERLINE);
		cmd.append(S2_EQ);
		switch (saida2) {
		case 0:
			cmd.append(NAO);
			break;
		case 1:
			cmd.append(ON);
			break;
		case 2:
			cmd.append(OFF);
			break;
		}
		cmd.append(UNDERLINE);
		cmd.append(LT_EQ);
		switch (linhaTelefonica) {
		case 0:
			cmd.append(N0);
			break;
		case 1:
			cmd.append(PA0);
			break;
		case 2:
			cmd.append(PA)
			.append(minutos);
			break;
		case 3:
			cmd.append(LS);
			break;
		case 4:
			cmd.append(RE);
			break;
		}

		cmd.append(END_PACKET);

		insertData(central, cmd.toString());
	}

	@Override
	public void generateIP500GIPCommand(Central central, String ip, String porta) throws Exception {
		StringBuilder cmd = new StringBuilder("");
		cmd.append(INIT_PACKET);
		// Builds "\nALTERAIP_<id>_<ip>_<porta>\r", with ip and porta inserted as given.
		cmd.append(ALTERAIP).append(UNDERLINE).append(central.getId()).append(UNDERLINE).append(ip).append(UNDERLINE).append(porta);
		cmd.append(END_PACKET);
		insertData(central, cmd.toString());
	}

	private GPRSReceptedData insertData(Central central, String message) throws Exception {
		GPRSReceptedData data = null;
		GPRSFacade facade = null;
		try {
			// Stored with type 8, the default port and this protocol's id; nothing is written to
			// the socket here.
			data = new GPRSReceptedData(central.getId(), central.getIdCompany(), message, 8, Config.getDefaultPort(), getId());

			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.insertGPRSReceptedData(data, central);
		} catch (Exception e) {
			throw e;
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
		return data;
	}

	private void handleCommandStatus(String data) {
		String[] d = data.replace(END_PACKET + "", "").split(UNDERLINE);
		// For "\nRSTATUS_1234_1/0_text\r", the last token "text" is shown. The header is added
		// because the part before '/' in the second-to-last token is "1".
		addMessageTextArea(d[d.length - 1], d[d.length - 2].split("/")[0].equals("1"));
	}

	private void handleCommandAcionamento() {
		addMessageTextArea(I18NUtils.getString(I18N_A_M.ACTUATION_COMMAND_SUCCESSFULLY_RECEIVED), true);
	}

	private void handleCommandIP() {
		addMessageTextArea(I18NUtils.getString(I18N_A_M.CHANGE_IP1_COMMAND_SUCCESSFULLY_RECEIVED), true);
	}

	private void addMessageTextArea(String msg, boolean addHeader) {
		StringBuilder header = new StringBuilder();
		if (addHeader) {
			header.append(DateUtils.nowToString());
			header.append(" - ").append(I18NUtils.getString(I18N_A_M.COMPANY_COLON)).append(" ");
			// With a header, centrals must hold at least one entry, since the company, account and
			// partition come from its first element.
			header.append(centrals.get(0).getIdCompany());
			header.append(" ").append(I18NUtils.getString(I18N_A_M.ACCOUNT_COLON)).append(" ");
			header.append(centrals.get(0).getId());
			header.append(" ").append(I18NUtils.getString(I18N_N_Z.PARTITION_COLON)).append(" ");
			header.append(centrals.get(0).getPartition());
			header.append("\n");
		}
		getReceptor().getToUpdateInterface().addMesageResponseIP500G(header.toString() + msg, addHeader);
	}

}
