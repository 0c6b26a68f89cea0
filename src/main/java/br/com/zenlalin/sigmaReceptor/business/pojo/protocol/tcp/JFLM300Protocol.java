/*
 * Runs one TCP conversation with a JFL M300 GPRS board: processInput reads whatever bytes arrived,
 * decodes them and dispatches on the first character to a handler for identification, keep-alive,
 * client account, events, status, PGM and version replies, or programmer traffic. handleIMEI loads
 * the board's centrals by IMEI and stores them in the centrals field, and most later handlers read
 * that list, so an accepted IMEI packet is expected before them. The version packets and the
 * status reply fill version, versionName and versionPanel, which shape the keep-alive reply and
 * the stored panel model. Results go to the database through pooled facades and DAOs, always
 * returned in finally blocks, and outgoing commands are queued by insertData and later written by
 * processCommand.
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
import br.com.zenlalin.sigmaReceptor.business.pojo.Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.Event;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSAutenticationFailure;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommandResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.PartitionStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.JFLM300Receptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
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
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.ThreadContext;

public class JFLM300Protocol extends JFLProtocol {

	/**
	 * Receives the partition and PGM states that feed MySecurity command responses.
	 */
	MySecurityCommandFacade mySecurityFacade = new MySecurityCommandFacade();
	private BufferedReader reader = null;
	/**
	 * Set only from the status reply and exposed through getNivelSinal.
	 */
	Byte nivelSinal;
	String simCard;
	/**
	 * No shown code assigns this field, so getMeioComunicacao returns whatever the field holds.
	 */
	private String meioComunicacao;
	public static final int ID = 14;
	/**
	 * Centrais deste IMEI.
	 */
	private List<Central> centrals = null;
	/*
	 * ID do erro de autenticacao
	 */
	public Long idAutenticationFailure = null;
	/*
	 * Versao do painel
	 */
	private char version;
	/*
	 * Versao do painel
	 */
	private String versionName = null;
	/*
	 * Versao do painel
	 */
	private String versionPanel = null;

	/**
	 * Stays '\0' until handleIMEI computes it from the centrals, so a new or Ultra board that
	 * sends keep-alives before identification gets "@" followed by a NUL character.
	 */
	private char keepAlivePeriod = '\0';

	/* Constantes */
	private static final String DEFAULT_ACCOUNT = "#0000";
	private static final char KEEP_ALIVE = '@';
	private static final char IMEI_HEADER = '*';
	private static final String IMEI_VALIDATION_OK = "+"; // resposta de IMEI aceito
	private static final String IMEI_VALIDATION_FAIL = "-"; // resposta de IMEI recusado
	private static final char ACCOUNT_HEADER = '#';
	private static final char EVENT_HEADER = '$';
	private static final char DOWNLOAD = 'D';
	private static final char CANCEL_DOWNLOAD = 'H';
	private static final char PGM1_DESACIONADA = 'O';
	private static final char PGM1_ACIONADA = 'C';
	/**
	 * A single 0x8F byte arrives as U+008F because processInput decodes that byte with ISO8859-1.
	 */
	private static final char PGM2_DESACIONADA = 0x8F;
	/**
	 * U+0192 is what byte 0x83 becomes when decoded as windows-1252, which is how processInput
	 * reads every packet except a lone 0x8F.
	 */
	private static final char PGM2_ACIONADA = 0x192;
	private static final char RESET = 'K';
	private static final char IMEI_COMMAND = 'B';
	private static final char STATUS = 'A';
	/**
	 * The three version constants are both packet headers and the values kept in version, which
	 * getKeepAliveResponse and generateCommand compare against.
	 */
	private static final char VERSION_M300 = 0xF0;
	private static final char VERSION_M300_NEW = 0xCD;
	private static final char VERSION_M300_ULTRA = 0xAB;

	/**
	 * These headers, 0x60, a to j, P to Z and '[', are forwarded untouched as hex to the JFL
	 * programmer by processInput instead of being parsed here.
	 */
	private static final char COMMAND_JFL_PROGRAMMER_UPDATE1 = 0x60;
	private static final char COMMAND_JFL_PROGRAMMER_UPDATEa = 'a';
	private static final char COMMAND_JFL_PROGRAMMER_UPDATEb = 'b';
	private static final char COMMAND_JFL_PROGRAMMER_UPDATEc = 'c';
	private static final char COMMAND_JFL_PROGRAMMER_UPDATEd = 'd';
	private static final char COMMAND_JFL_PROGRAMMER_UPDATEe = 'e';
	private static final char COMMAND_JFL_PROGRAMMER_UPDATEf = 'f';
	private static final char COMMAND_JFL_PROGRAMMER_UPDATEg = 'g';
	private static final char COMMAND_JFL_PROGRAMMER_UPDATEh = 'h';
	private static final char COMMAND_JFL_PROGRAMMER_UPDATEi = 'i';
	private static final char COMMAND_JFL_PROGRAMMER_UPDATEj = 'j';
	
	private static final char COMMAND_JFL_PROGRAMMER_UPDATEP = 'P';
	private static final char COMMAND_JFL_PROGRAMMER_UPDATEQ = 'Q';
	private static final char COMMAND_JFL_PROGRAMMER_UPDATER = 'R';
	private static final char COMMAND_JFL_PROGRAMMER_UPDATES = 'S';
	private static final char COMMAND_JFL_PROGRAMMER_UPDATET = 'T';
	private static final char COMMAND_JFL_PROGRAMMER_UPDATEU = 'U';
	private static final char COMMAND_JFL_PROGRAMMER_UPDATEV = 'V';
	private static final char COMMAND_JFL_PROGRAMMER_UPDATEW = 'W';
	private static final char COMMAND_JFL_PROGRAMMER_UPDATEX = 'X';
	private static final char COMMAND_JFL_PROGRAMMER_UPDATEY = 'Y';
	private static final char COMMAND_JFL_PROGRAMMER_UPDATEZ = 'Z';
	
	private static final char COMMAND_JFL_PROGRAMMER_UPDATE = '[';

	/**
	 * With no receptor given, a fresh JFLM300Receptor is attached, while the other constructors
	 * take the caller's receptor.
	 */
	public JFLM300Protocol() {
		super();
		setReceptor(new JFLM300Receptor());
	}

	/**
	 * @param rec
	 */
	public JFLM300Protocol(final TcpReceptor rec) {
		super(rec);
	}

	/**
	 * @param rec
	 * @param socket
	 */
	public JFLM300Protocol(final TcpReceptor rec, final Socket socket) {
		super(rec, socket);
	}

	@Override
	public Integer getId() {
		return ID;
	}

	/**
	 * Retorna o tamanho do pacote conforme o cabecalho, ou -1 se desconhecido.
	 * 
	 * @param firstChar
	 * @return
	 */
	public int getNumBytesPackage(final char firstChar) {
		int numBytes = -1;
		switch(firstChar)
		{
			case IMEI_HEADER:
				numBytes = 7;
				break;
			case EVENT_HEADER:
				numBytes = 16;
				break;
			case KEEP_ALIVE:
				numBytes = 1;
				break;
			case ACCOUNT_HEADER:
				numBytes = 5;
				break;
			case RESET:
				numBytes = 1;
				break;
			case IMEI_COMMAND:
				numBytes = 16;
				break;
			case DOWNLOAD:
				numBytes = 1;
				break;
			case CANCEL_DOWNLOAD:
				numBytes = 1;
				break;
			case PGM1_DESACIONADA:
				numBytes = 1;
				break;
			case PGM1_ACIONADA:
				numBytes = 1;
				break;
			case PGM2_ACIONADA:
				numBytes = 1;
				break;
			case STATUS:
				numBytes = 11;
				break;
			case VERSION_M300:
				numBytes = 1;
				break;
			case VERSION_M300_NEW:
				numBytes = 1;
				break;
			case VERSION_M300_ULTRA:
				numBytes = 1;
				break;
			default:
				numBytes = -1;
				break;
		}
		return numBytes;
	}
	
	/**
	 * Reads in 10-byte chunks and keeps reading only while a chunk came back full and the stream
	 * reports more bytes available, then joins the chunks and returns them as a hex string. For 23
	 * waiting bytes the reads return 10, 10 and 3, and the array size is (3 - 1) * 10 + 3 = 23.
	 * End of stream (-1) is reported as a closed-socket IOException, and any non-IO failure is
	 * wrapped in InvalidEventException.
	 */
	private String readInput() throws IOException, InvalidEventException {
		byte[] data = null;

		try {
			byte[] buffer = new byte[10];
			int numBytesRead = 0;
			ArrayList<byte[]> listBytes = new ArrayList<byte[]>();
			do {
				buffer = new byte[10];
				numBytesRead = getSocket().getInputStream().read(buffer, 0, buffer.length);
				listBytes.add(buffer);
			} while (numBytesRead == 10 && getSocket().getInputStream().available() > 0);
			if (numBytesRead > -1) {
				// Every chunk except the last is full, so only the last one is copied up to
				// numBytesRead.
				data = new byte[(listBytes.size() - 1) * 10 + numBytesRead];
				for (int i = 0; i < listBytes.size() - 1; i++) {
					byte[] b = listBytes.get(i);
					System.arraycopy(b, 0, data, i * 10, b.length);
				}
				byte[] b = listBytes.get(listBytes.size() - 1);
				for (int k = 0; k < numBytesRead; k++) {
					data[(listBytes.size() - 1) * 10 + k] = b[k];
				}
			} else {
				throw new IOException(I18NUtils.getString(I18N_N_Z.SOCKET_HAS_BEEN_CLOSED));
			}
			return Utils.toHexString(data);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new InvalidEventException(e);
		}
	}
	
	@Override
	public void processInput() throws InvalidEventException, IOException {
		char header;
		String hexData = readInput();
		String input;
		// the single 0x8F byte is decoded as ISO8859-1
		if("8F".equals(hexData)) {
			// Byte 0x8F has no character in windows-1252, so a packet made of that byte alone is
			// decoded with ISO8859-1 to keep it equal to PGM2_DESACIONADA.
			input = new String(Utils.hexToByteArray(hexData), "ISO8859-1");
		} else {
			input = new String(Utils.hexToByteArray(hexData), "windows-1252"); // PGM2_ACIONADA is 0x83 read in this charset
		}
		logger.debug(input + "(HEX: " + hexData + ")");
		input = translateToHexa(input);
		header = getHeader(input);
		switch (header) {
			case IMEI_HEADER:
				/* Quando eh solicitada a String de IMEI do mobile */
				handleIMEI(input);
				break;
			case KEEP_ALIVE:
				/* Pedido de Keep Alive efetuado pela placa */
				handleKeepAlive(input);
				break;
			case ACCOUNT_HEADER:
				/* Envio da Conta Cliente, inserido na placa pelo instalador */
				handleClientAccount(input);
				break;
			case EVENT_HEADER:
				/* Pacote de eventos */
				handleEvent(input);
				break;
			case DOWNLOAD:
				handleDownload();
				break;
			case CANCEL_DOWNLOAD:
				handleCancelDownload();
				break;
			case PGM1_DESACIONADA:
				handlePGM1Desacionada();
				break;
			case PGM1_ACIONADA:
				handlePGM1Acionada();
				break;
			case PGM2_DESACIONADA:
				handlePGM2Desacionada();
				break;
			case PGM2_ACIONADA:
				handlePGM2Acionada();
				break;
			case RESET:
				handleReset();
				break;
			case IMEI_COMMAND:
				handleIMEICommand(input);
				break;
			case STATUS:
				handleStatus(input);
				break;
			case VERSION_M300:
				handleVersionM300();
				break;
			case VERSION_M300_NEW:
				handleVersionM300New();
				break;
			case VERSION_M300_ULTRA:
				handleVersionM300Ultra();
				break;
			case COMMAND_JFL_PROGRAMMER_UPDATE1:
			case COMMAND_JFL_PROGRAMMER_UPDATEa:
			case COMMAND_JFL_PROGRAMMER_UPDATEb:
			case COMMAND_JFL_PROGRAMMER_UPDATEc:
			case COMMAND_JFL_PROGRAMMER_UPDATEd:
			case COMMAND_JFL_PROGRAMMER_UPDATEe:
			case COMMAND_JFL_PROGRAMMER_UPDATEf:
			case COMMAND_JFL_PROGRAMMER_UPDATEg:
			case COMMAND_JFL_PROGRAMMER_UPDATEh:
			case COMMAND_JFL_PROGRAMMER_UPDATEi:
			case COMMAND_JFL_PROGRAMMER_UPDATEj:
			case COMMAND_JFL_PROGRAMMER_UPDATEP:
			case COMMAND_JFL_PROGRAMMER_UPDATEQ:
			case COMMAND_JFL_PROGRAMMER_UPDATER:
			case COMMAND_JFL_PROGRAMMER_UPDATES:
			case COMMAND_JFL_PROGRAMMER_UPDATET:
			case COMMAND_JFL_PROGRAMMER_UPDATEU:
			case COMMAND_JFL_PROGRAMMER_UPDATEV:
			case COMMAND_JFL_PROGRAMMER_UPDATEW:
			case COMMAND_JFL_PROGRAMMER_UPDATEX:
			case COMMAND_JFL_PROGRAMMER_UPDATEY:
			case COMMAND_JFL_PROGRAMMER_UPDATEZ:
			case COMMAND_JFL_PROGRAMMER_UPDATE:
				// The programmer receives the raw hex text, not the decoded input.
				handleResponseToJFLProgrammer(hexData);
				break;
			default:
				handleTrash(input, "@");
				break;
		}
	}
	
	@Override
	public void handleResponseToJFLProgrammer(String response) {
		writeM300ToJFLProgrammer(response);
	}

	/**
	 * The version handlers record the board version and a model name, then try to store them.
	 * Storing waits until the status reply has also supplied versionPanel.
	 */
	private void handleVersionM300() {
		addMessageResponse(I18NUtils.getString(I18N_N_Z.VERSION) + ": M300");
		version = VERSION_M300;
		versionName = "";
		updateModelAndVersion();
	}

	private void handleVersionM300New() {
		addMessageResponse(I18NUtils.getString(I18N_N_Z.VERSION) + ": M300, " + I18NUtils.getString(I18N_N_Z.NEW_VERSION_OF_BOARD));
		version = VERSION_M300_NEW;
		// The new board and the Ultra both store "lite", but version still tells them apart.
		versionName =  "lite";
		updateModelAndVersion();
	}

	private void handleVersionM300Ultra() {
		addMessageResponse(I18NUtils.getString(I18N_N_Z.VERSION) + ": M300 Ultra");
		version = VERSION_M300_ULTRA;
		versionName = "lite";
		updateModelAndVersion();
	}

	private void handleDownload() {
		this.addMessageResponse(I18NUtils.getString(I18N_A_M.DOWNLOAD_REQUEST_ACCEPTED) + ".");
	}

	private void handleCancelDownload() {
		this.addMessageResponse(I18NUtils.getString(I18N_A_M.DOWNLOAD_SUCCESSFULLY_CANCELED));
	}

	/**
	 * 
	 * @param partitionsStatus
	 */
	private void sendMySecurityResponse(List<PartitionStatus> partitionsStatus) {
		MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstance(centrals, partitionsStatus, new MySecurityCommandType[]{
				MySecurityCommandType.PGM_ARM, MySecurityCommandType.PGM_DISARM, MySecurityCommandType.STATUS}, ReceptorType.JFL_M300);
		mySecurityFacade.updateMySecurityResponse(mySecurityResponse);
	}

	/**
	 * Builds a MySecurity response from PGM states for the PGM status, activate and deactivate
	 * command types.
	 */
	private void sendMySecurityPgmResponse(List<PgmStatus> pgmStatus) {
		MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstancePgmStatus(centrals, pgmStatus, new MySecurityCommandType[]{
				MySecurityCommandType.PGM_STATUS, MySecurityCommandType.PGM_ACTIVATE, MySecurityCommandType.PGM_DEACTIVATE}, ReceptorType.JFL_M300);
		mySecurityFacade.updateMySecurityResponse(mySecurityResponse);
	}

	/**
	 * Solicita o status da central apos um comando de PGM.
	 */
	private void requestPGMStatusAfterCommand() {
		if (centrals != null && !centrals.isEmpty()) {
			GPRSFacade facade = null;
			try {
				facade = FacadePool.getInstance().borrowGPRSFacade();
				Central central = facade.getCentralByIdCustomer(centrals.get(0).getIdCustomer());
				insertData(central, "A");
			} catch (Exception e) {
				logger.error("handlePGM1Desacionada: " + LogUtils.getExceptionMessage(e));
			} finally {
				if (facade != null) {
					FacadePool.getInstance().returnFacade(facade);
				}
			}
		}
	}

	/**
	 * The four PGM acknowledgements send a partition-1 state to MySecurity (0 for off, 1 for on),
	 * ask for a fresh status, and store a user message. The PGM 2 handlers send the same partition
	 * state as PGM 1, and only their message text differs.
	 */
	private void handlePGM1Desacionada() {
		List<PartitionStatus> partitionsStatus = new ArrayList<PartitionStatus>();
		partitionsStatus.add(new PartitionStatus(1, 0));

		sendMySecurityResponse(partitionsStatus);

		requestPGMStatusAfterCommand();

		this.addMessageResponse("PGM 1 " + I18NUtils.getString(I18N_N_Z.SWITCHED_OFF_LOWER) + ".");
	}

	private void handlePGM1Acionada() {
		List<PartitionStatus> partitionsStatus = new ArrayList<PartitionStatus>();
		partitionsStatus.add(new PartitionStatus(1, 1));

		sendMySecurityResponse(partitionsStatus);

		requestPGMStatusAfterCommand();

		this.addMessageResponse("PGM 1 " + I18NUtils.getString(I18N_N_Z.SWITCHED_ON_LOWER) + ".");
	}

	private void handlePGM2Desacionada() {
		List<PartitionStatus> partitionsStatus = new ArrayList<PartitionStatus>();
		partitionsStatus.add(new PartitionStatus(1, 0));

		sendMySecurityResponse(partitionsStatus);

		requestPGMStatusAfterCommand();

		this.addMessageResponse("PGM 2 " + I18NUtils.getString(I18N_N_Z.SWITCHED_OFF_LOWER) + ".");
	}

	private void handlePGM2Acionada() {
		List<PartitionStatus> partitionsStatus = new ArrayList<PartitionStatus>();
		partitionsStatus.add(new PartitionStatus(1, 1));

		sendMySecurityResponse(partitionsStatus);

		requestPGMStatusAfterCommand();

		this.addMessageResponse("PGM 2 " + I18NUtils.getString(I18N_N_Z.SWITCHED_ON_LOWER) + ".");
	}

	private void handleReset() {
		this.addMessageResponse(I18NUtils.getString(I18N_N_Z.RESET_PERFORMED_SUCCESSFULLY));
	}

	/**
	 * Metodo que trata o pacote de resposta de status no M300.
	 * 
	 * @param input
	 * 
	 */
	private void handleStatus(final String input) {

		StringBuilder sb = new StringBuilder();
		sb.append(I18NUtils.getString(I18N_A_M.INPUT_STATE) + " 1: ").append((input.charAt(1) == '0') ? I18NUtils.getString(I18N_N_Z.OPEN_FEMALE) : I18NUtils.getString(I18N_A_M.CLOSED_FEMALE));
		sb.append("\n");
		sb.append(I18NUtils.getString(I18N_A_M.INPUT_STATE) + " 2: ").append((input.charAt(2) == '0') ? I18NUtils.getString(I18N_N_Z.OPEN_FEMALE) : I18NUtils.getString(I18N_A_M.CLOSED_FEMALE));
		sb.append("\n");
		sb.append(I18NUtils.getString(I18N_N_Z.OUTPUT_STATE) + " 1: ").append((input.charAt(3) == '0') ? I18NUtils.getString(I18N_N_Z.OPEN_FEMALE) : I18NUtils.getString(I18N_A_M.CLOSED_FEMALE));
		sb.append("\n");
		sb.append(I18NUtils.getString(I18N_N_Z.OUTPUT_STATE) + " 2: ").append((input.charAt(4) == '0') ? I18NUtils.getString(I18N_N_Z.OPEN_FEMALE) : I18NUtils.getString(I18N_A_M.CLOSED_FEMALE));
		sb.append("\n");

		sb.append(I18NUtils.getString(I18N_A_M.CHIP_USED) + ": ").append((input.charAt(5) == '0') ? "Chip 1" : "Chip 2");
		sb.append("\n");
		// The version is the hex text of the character code, so character 0x12 gives "12".
		versionPanel = Integer.toHexString(input.charAt(6));
		sb.append(I18NUtils.getString(I18N_N_Z.SOFTWARE_VERSION) + ": ").append(versionPanel);
		sb.append("\n");

		sb.append(I18NUtils.getString(I18N_N_Z.PHONE_LINE_COLON) + " ").append((input.charAt(7) == '0') ? I18NUtils.getString(I18N_N_Z.NOT_RELEASED) : I18NUtils.getString(I18N_N_Z.RELEASED));
		sb.append("\n");

		String sinal = Integer.toHexString(input.charAt(8));
		sb.append(I18NUtils.getString(I18N_A_M.GPRS_LEVEL_COLON) + " ").append(sinal);
		// The hex digits are read back as a decimal number, so a signal character 0x15 gives "15"
		// and then Byte 15.
		nivelSinal = Byte.valueOf(sinal);
		updateSignLevel();
		updateModelAndVersion();
		
		List<PgmStatus> pgmStatus = new ArrayList<PgmStatus>();
		// Outputs 1 and 2 from characters 3 and 4 are the PGM 1 and PGM 2 states.
		pgmStatus.add(new PgmStatus(1, (input.charAt(3) == '0') ? 0 : 1));
		pgmStatus.add(new PgmStatus(2, (input.charAt(4) == '0') ? 0 : 1));

		sendMySecurityPgmResponse(pgmStatus);
		
		this.addMessageResponse(sb.toString());
	}

	/**
	 * Metodo que trata o pacote da central com o IMEI.
	 * 
	 * @param input
	 * 
	 */
	private void handleIMEICommand(final String input) {
		// Reports everything after the 'B' header as the IMEI text.
		this.addMessageResponse(I18NUtils.getString(I18N_A_M.IMEI) + ": " + input.substring(1));
	}

	/**
	 * Metodo que trata o pacote de IMEI. Verifica se o IMEI foi cadastrado para algum dos clientes associados a este receptor. Caso positivo, envia a confirmacao de IMEI para o celular. Caso
	 * Negativo, inclui o IMEI na lista de autenticacoes negadas.
	 * 
	 * @param input
	 * 
	 * @throws IOException
	 */
	public void handleIMEI(String input) throws IOException {
		GPRSFacade facade = null;
		IDAOCentral dao = null;
		Connection con = null;

		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(null);
			dao.setConnection(con);
			facade = FacadePool.getInstance().borrowGPRSFacade();
			GPRSReceptedData data = null;
			IMEI = input.substring(1, 7);
			getSocketReceptor().setName(buildThreadName(IMEI));
			ThreadContext.put("panel_identifier", buildThreadName(IMEI));
			try {
				Integer.valueOf(IMEI);
			} catch (NumberFormatException e) {
				String invalidIMEI = I18NUtils.getString(I18N_N_Z.PACKAGE_IGNORED_INVALID_IMEI, new Object[] { IMEI });
				addInterfaceMessage(invalidIMEI);
				logger.info(invalidIMEI);
				// The early return still runs the finally block, so pooled resources go back.
				getSocket().close();
				return;
			}

			String msg = I18NUtils.getString(I18N_A_M.IMEI_ACCEPTED_ARG, new Object[] { IMEI });
			List<Central> centralsIMEI = dao.getCentralsByImei(IMEI, getReceptor().getCompany().getId());
			if (centralsIMEI != null && centralsIMEI.size() > 0) {
				clearNotifiedCentrals();
				setIdentified(true);
				for (Central c : centralsIMEI) {
					if (!isNotified(c.getId())) {
						addNotifiedCentral(c.getId());
						data = new GPRSReceptedData(c.getId(), c.getIdCompany(), "TRUE", 0, getReceptor().getPort(), getId());
						// Identification shares this method's connection so the commit below
						// covers every central.
						processIdentification(data, con);
						addInterfaceMessage(I18NUtils.getString(I18N_A_M.IDENTIFICATION_PACKET_RECEIVED_ACCOUNT_ARG, new Object[] { c.getId() }));
						addInterfaceMessage(I18NUtils.getString(I18N_A_M.CONFIRMATION_PACKET_SENT_ACCOUNT_ARG, new Object[] { c.getId() }));
					}
				}
				con.commit();

				// centrals must be set before getKeepAlivePeriod, which reads it to compute the
				// period.
				centrals = centralsIMEI;
				keepAlivePeriod = getKeepAlivePeriod();
				if (centrals.size() > 0) {
					this.setCentral(centrals.get(0));
				}

				sendResponse(IMEI_VALIDATION_OK);
				
				updateCommunicationMean();
			} else {
				GPRSAutenticationFailure failure = new GPRSAutenticationFailure(null, getReceptor().getCompany().getId(), IMEI, 1, getReceptor());
				// The failure id from an earlier update is passed back and the returned id kept,
				// so later failures on this connection reuse it.
				failure.setId(this.idAutenticationFailure);
				this.idAutenticationFailure = facade.updateGPRSAutenticationFailures(failure, getReceptor().getToUpdateInterface());
				msg = I18NUtils.getString(I18N_A_M.IMEI_REFUSED_ARG, new Object[] { IMEI });
				TcpSocketListener.insertFailure(getSocket(), failure);
				sendResponse(IMEI_VALIDATION_FAIL);

			}
			logger.info(msg);
			addInterfaceMessage(msg);
		} catch (Exception e) {
			logger.error("M300PRO03: " + LogUtils.getExceptionMessage(e));
			throw new IOException(e);
		} finally {
			FacadePool.getInstance().returnFacade(facade);
			DAOPool.getInstance().returnDAO(dao);
			try {
				if (con != null) {
					con.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Metodo que trata o envio do pacote de Keep Alive.
	 * 
	 * Responde ao keep alive e atualiza no banco o status de conexao das centrais do painel.
	 * 
	 * 
	 * @param input
	 * 
	 */
	public void handleKeepAlive(String input) {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			sendResponse(getKeepAliveResponse());
			if (this.isIdentified()) {
				clearNotifiedCentrals();
				for (Central central : centrals) {
					if (!isNotified(central.getId())) {
						addNotifiedCentral(central.getId());
						central.setStatusConexaoGPRS(1);
						central.setLastGPRSReception(null);
						facade.updateConnectionStatus(central, true);
						this.addInterfaceMessage(I18NUtils.getString(I18N_A_M.KEEP_ALIVE_RECEIVED_ACCOUNT_ARG, new Object[] { getCentral().getId() }));
						this.addInterfaceMessage(I18NUtils.getString(I18N_A_M.ACK_SENT_ACCOUNT_ARG, new Object[] { getCentral() }));
					}
				}
			}
		} catch (Exception e) {
			logger.error("M300PRO04: " + LogUtils.getExceptionMessage(e));
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Metodo que trata o pacote de envio da Conta Cliente.
	 * 
	 * Verifica se a conta enviada pertence as centrais do IMEI. Caso negativo inclui na lista de autenticacoes negadas. Independente
	 * da resposta envia o keep alive e solicita o status.
	 * 
	 * 
	 * @param input
	 * 
	 */
	public void handleClientAccount(final String input) {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			String clientAccount = getClientAccountFromInput(input);

			// conta diferente da padrao
			if (!input.equals(DEFAULT_ACCOUNT)) {
				// central identificada
				if (centrals != null) {
					// Verifica se eh a conta
					Central central = new Central();
					// A throwaway Central holding only id and company is built so
					// centrals.contains can compare it.
					central.setId(clientAccount);
					central.setIdCompany(getReceptor().getCompany().getId());

					if (!centrals.contains(central)) {
						GPRSAutenticationFailure failure = new GPRSAutenticationFailure(clientAccount, getReceptor().getCompany().getId(), IMEI, 3,
								getReceptor());
						failure.setId(this.idAutenticationFailure);
						this.idAutenticationFailure = facade.updateGPRSAutenticationFailures(failure, getReceptor().getToUpdateInterface());
						sendResponse(String.valueOf(KEEP_ALIVE));
						String msg = I18NUtils.getString(I18N_A_M.IDENTIFICATION_REFUSED_DIFFERENT_ACCOUNT_ARGS, new Object[] { clientAccount, getCentral().getId() });
						logger.info(msg);
						TcpSocketListener.insertFailure(getSocket(), failure);
						addInterfaceMessage(msg);
					}
				} else {
					// IMEI ainda nao autenticado
					sendResponse(String.valueOf(KEEP_ALIVE));
					GPRSAutenticationFailure failure = new GPRSAutenticationFailure(clientAccount, getReceptor().getCompany().getId(), IMEI, 5, getReceptor());
					failure.setId(this.idAutenticationFailure);
					if (IMEI != null) {
						failure.setType(3);
					}
					this.idAutenticationFailure = facade.updateGPRSAutenticationFailures(failure, getReceptor().getToUpdateInterface());
					TcpSocketListener.insertFailure(getSocket(), failure);
					String msg = I18NUtils.getString(I18N_N_Z.UNAUTHENTICATED_CLIENT_TRIED_SEND_IDENTIFICATION_PACKET_ACCOUNT_ARG, new Object[] { clientAccount });
					logger.info(msg);
					addInterfaceMessage(msg);
				}
			}
			// em qualquer caso, respondo com keep alive
			sendResponse(String.valueOf(KEEP_ALIVE));
			// The "A" request makes the board send its status packet.
			sendResponse(String.valueOf(STATUS));

		} catch (Exception e) {
			logger.error("M300PRO05:" + LogUtils.getExceptionMessage(e));
		} finally {
			if (facade != null) {
				FacadePool.getInstance().returnFacade(facade);
			}
		}
	}

	/**
	 * Método que atualiza o comando de armar e desarmar da MySecurity com o status atual da central.
	 * 
	 * @param centralId
	 */
	public void updateMySecuityStatusCommand(Long centralId) {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			Central central = facade.getCentralByIdCustomer(centralId);
			List<PartitionStatus> partitionsStatus = new ArrayList<PartitionStatus>();
			partitionsStatus.add(new PartitionStatus(1, (central.isArmada()) ? 1 : 0));

			this.centrals = Arrays.asList(central);

			this.sendMySecurityResponse(partitionsStatus);
		} catch (Exception e) {
			logger.error("updateMySecuityStatusCommand:" + LogUtils.getExceptionMessage(e));
		} finally {
			if (facade != null) {
				FacadePool.getInstance().returnFacade(facade);
			}
		}
	}

	/**
	 * Método que retorna o comando para enviar para a central via tcp.
	 * 
	 * @param commandType
	 * @param pgmNumber
	 * @return
	 */
	public String buildCommand(final MySecurityCommandType commandType, final int pgmNumber) {
		switch (commandType) {
			case PGM_ARM:
			case PGM_DISARM:
			case PGM_ACTIVATE:
			case PGM_DEACTIVATE:
				if (pgmNumber == 1) {
					return "O";
				} else if (pgmNumber == 2) {
					return "0x8F";
					
				}
			break;
			case PGM_STATUS:
				return "A";
			default:
			break;
		}
		throw new IllegalArgumentException("invalid jflm300 command: " + commandType + ", PGM: " + pgmNumber);
	}

	/**
	 * 
	 * Metodo responsável por tratar o pacote de eventos.
	 * 
	 * Verifica se a conta do evento pertence as centrais do IMEI. Em caso positivo, processa o evento e responde com o keep alive. Caso
	 * não seja correta, inclui na lista de autenticações negadas.
	 * 
	 * 
	 * @param input
	 * 
	 */
	public void handleEvent(String input) {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			// Only the copy passed to processEvent has its qualifier rewritten, while idLastEvent
			// and the duplicate check still use the raw input.
			String treatedInput = treatInput(input);
			String response = getKeepAliveResponse();
			setEvent(getEventFromInput(treatedInput));
			String idLastEvent = input.substring(14, 15);
			// 23 is the message type given to every stored event packet.
			int msgId = 23;
			// With a broadcast account and no current central, the literal "AAAA" or "0000" is
			// looked up in centrals.
			Central central = new Central();

			// o AAAA ou 0000 sera mensagem a todas as centrais deste imei
			if (!(getEvent().getAccount().equalsIgnoreCase("AAAA") || getEvent().getAccount().equalsIgnoreCase("0000")) || getCentral() == null) {
				central.setId(getEvent().getAccount());
			} else {
				central.setId(getCentral().getId());
			}
			central.setIdCompany(getReceptor().getCompany().getId());
			if (!equalsLatestEvent(idLastEvent, getEvent().getAccount())) {
				// Recebido pacote de evento novo, verifica a conta
				if (centrals != null && centrals.contains(central)) {
					// An event can identify a connection that skipped the IMEI step, provided
					// centrals was already loaded, and each central is then recorded once.
					if (!isIdentified()) {
						this.setCentral(central);
						clearNotifiedCentrals();
						for (Central c : centrals) {
							if (!isNotified(c.getId())) {
								addNotifiedCentral(c.getId());
								GPRSReceptedData data = new GPRSReceptedData(c.getId(), c.getIdCompany(), "TRUE", 0, getReceptor().getPort(), getId());
								processIdentification(data);
							}
						}
						this.setIdentified(true);
						logger.debug(I18NUtils.getString(I18N_A_M.CLIENT_SUCCESSFULLY_AUTHENTICATED_ACCOUNT_ARG, new Object[] { central.getId() }));
					}

					String centralEvent = (!(getEvent().getAccount().equalsIgnoreCase("AAAA") || getEvent().getAccount().equalsIgnoreCase("0000"))) ? getEvent().getAccount() : getCentral().getId();
					GPRSReceptedData data;
					// o AAAA ou 0000 sera mensagem a todas as centrais deste imei
					if (!(getEvent().getAccount().equalsIgnoreCase("AAAA") || getEvent().getAccount().equalsIgnoreCase("0000"))) {
						// For a single account the acknowledgement follows processEvent, so a
						// failed insert sends no reply. The broadcast branch below replies before
						// storing.
						data = new GPRSReceptedData(centralEvent, getReceptor().getCompany().getId(), treatedInput, msgId, getReceptor().getPort(), getId());
						data.setReceptorName(getReceptor().getName());
						processEvent(data);
						sendResponse(response);
						addInterfaceMessage(I18NUtils.getString(I18N_A_M.EVENT_RECEIVED_ARG, new Object[] { getEvent().toLegendedString() }));
					} else {
						sendResponse(response);
						for (Central c : centrals) {
							data = new GPRSReceptedData(c.getId(), getReceptor().getCompany().getId(), treatedInput, msgId, getReceptor().getPort(), getId());
							data.setReceptorName(getReceptor().getName());
							processEvent(data);
							addInterfaceMessage(I18NUtils.getString(I18N_A_M.EVENT_RECEIVED_ARGS, new Object[] { getEvent().getAccount(), c.getId(), getEvent().getEventCode(), getEvent().getAux() }));
						}
					}

				} else {
					// Conta não realizou identificação e eh enviado evento
					sendToRefusedEvents(getEvent());
					// Without cached centrals only the refused-event record is written, with no
					// authentication failure.
					if (centrals != null) {
						GPRSAutenticationFailure failure = new GPRSAutenticationFailure(getEvent().getAccount(), getReceptor().getCompany().getId(), IMEI,
								3, getReceptor());
						failure.setId(this.idAutenticationFailure);
						this.idAutenticationFailure = facade.updateGPRSAutenticationFailures(failure, getReceptor().getToUpdateInterface());
						String msg = I18NUtils.getString(I18N_A_M.EVENT_REFUSED_DIFFERENT_ACCOUNT_ARGS, new Object[] { getEvent().getAccount(), idsCentralsToString(centrals) });
						TcpSocketListener.insertFailure(getSocket(), failure);
						logger.info(msg);
						addInterfaceMessage(msg);
					}
				}
			} else {
				// ultimo evento recebido, responde por que ja foi recebido anteriormente
				if (this.isIdentified()) {
					sendResponse(response);
				}
				this.setEvent(null);
			}
		} catch (Exception e) {
			logger.error("M300PRO06: " + LogUtils.getExceptionMessage(e));
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Reads the account from characters 1 to 4, the event code from 5 to 8 and the aux from 11 to
	 * 13. A packet too short for these leaves the remaining fields unset and only logs the error.
	 */
	private Event getEventFromInput(String input) throws InvalidEventException {
		Event e = null;
		try {
			e = new Event();
			e.setAccount(input.substring(1, 5));
			e.setEventCode(input.substring(5, 9));
			e.setAux(input.substring(11, 14));
		} catch (Exception ex) {
			logger.error("M300PRO08: " + LogUtils.getExceptionMessage(ex));
		}
		return e;
	}

	private char getHeader(final String input) {
		// Throws StringIndexOutOfBoundsException on an empty input.
		return input.charAt(0);
	}

	private String getClientAccountFromInput(final String input) throws InvalidClientAccountException {
		return Utils.completeWithZeros(input.substring(1), 4);
	}

	/**
	 * Troca o qualificador do evento: '1' por 'E' e '3' por 'R'.
	 * 
	 * @param sTratada
	 * @return
	 */
	private String treatInput(final String sTratada) {
		String input = sTratada;
		switch (input.charAt(5)) {
			case '1':
				input = substituiCharPosicao(input, 5, 'E');
				break;
			case '3':
				input = substituiCharPosicao(input, 5, 'R');
				break;
		}
		return input;
	}

	/**
	 * Insere um evento no db de receptedData.
	 * 
	 * @param data
	 * @throws InvalidEventException
	 * @throws SQLException
	 */
	@Override
	public void processEvent(GPRSReceptedData data) throws SQLException, InvalidEventException {
		IDAOReceptedData dao = null;
		IDAOCentral centralDao = null;
		Connection con = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOReceptedData(con);
			centralDao = DAOPool.getInstance().borrowDAOCentral(con);
			ReceptedData rd = new ReceptedData();
			rd.setData(data.getData());
			rd.setIdCentral(data.getIdCentral());
			rd.setPort(data.getPort());
			rd.setIdReceptor(Config.getDefaultReceptorType());
			rd.setAux(data.getMessage().substring(11, 14));
			rd.setIdCompany(data.getIdCompany());
			rd.setEvent(data.getMessage().substring(5, 9));
			rd.setPartition(data.getMessage().substring(9, 11));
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
			logger.error("M300PRO11: " + LogUtils.getExceptionMessage(e));
			throw e;
		} catch (Exception e) {
			logger.error("M300PRO11: " + LogUtils.getExceptionMessage(e));
			throw new InvalidEventException();
		} finally {
			if (con != null) {
				con.close();
			}
			DAOPool.getInstance().returnDAO(dao);
			DAOPool.getInstance().returnDAO(centralDao);
		}
	}

	/**
	 * Envia o comando para o socket de uma das centrais com o mesmo IMEI.
	 * 
	 * @param data
	 * @throws ProcessEventException
	 */
	@Override
	public void processCommand(final GPRSReceptedData data) throws ProcessEventException {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			List<Central> list = facade.getCentralsSameImei(data.getIdCentral(), data.getIdCompany());
			Socket s = null;
			for (Central c : list) {
				s = TcpSocketListener.getSocketByIdCentral(c);
				if (s != null) {
					break;
				}
			}
			
			
			if (s != null) {
				setSocket(s);
				if (data.getMessage() != null && data.getMessage().startsWith("0x")) {
					sendByteResponse(Integer.valueOf(data.getMessage().substring(2), 16));
				} else {
					sendResponse(data.getMessage());	
				}
			}
		} catch (Exception e) {
			throw new ProcessEventException(e);
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Fecha o reader, caso exista.
	 * 
	 */
	@Override
	public void closeReader() {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 
	 * Salva o evento recusado na receptora para ser visualizado dentro da mesma.
	 * 
	 * @param ev
	 */
	public void sendToRefusedEvents(final Event ev) {
		ReceptedDataFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowReceptedDataFacade();
			ReceptedData rd = new ReceptedData();
			rd.setIdReceptor(Config.getDefaultReceptorType());
			rd.setPort(getReceptor().getPort());

			String empresa = (getReceptor().getCompany() != null && getReceptor().getCompany().getId() != null) ? getReceptor().getCompany().getId().toString() : I18NUtils.getString(I18N_A_M.ALL_FEMALE);
			String msg = I18NUtils.getString(I18N_A_M.COM_IMEI_C_EV_ARGS, new Object[] { empresa, IMEI, ev.getAccount(), ev.getEventCode() });

			rd.setNotRecognized(msg);
			logger.info(I18NUtils.getString(I18N_A_M.EVENT_REFUSED_MODULE_NOT_AUTHENTICATED, new Object[] { msg }));
			facade.insertRefusedData(rd, 3);
		} catch (Exception e) {
			logger.error("M300PRO06: " + LogUtils.getExceptionMessage(e));
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Menor periodo de falha de keep alive das centrais, menos 2.
	 * 
	 * @return
	 */
	private char getKeepAlivePeriod() {
		int min = 22;
		if (centrals != null) {
			for (Central c : centrals) {
				if (c.getKeepAliveFailurePeriod() < min) {
					min = c.getKeepAliveFailurePeriod();
				}
			}
		}
		// subtrai 2 do menor periodo, com minimo de 1
		min = (min > 2) ? min - 2 : 1;
		return (char) min;
	}

	/**
	 * Resposta de keep alive; as versoes nova e Ultra recebem tambem o periodo.
	 * 
	 * @return
	 */
	private String getKeepAliveResponse() {
		// New and Ultra boards get "@" followed by the period character, and any other version
		// gets "@" alone, so version must be known before the reply includes the period.
		if(version == VERSION_M300_ULTRA || version == VERSION_M300_NEW) {
			return String.valueOf(KEEP_ALIVE) + keepAlivePeriod; 
		}
		return String.valueOf(KEEP_ALIVE);
	}

	@Override
	public String getMeioComunicacao() {
		return meioComunicacao;
	}

	@Override
	public Byte getNivelSinal() {
		return nivelSinal;
	}

	/*
	 * Atualiza o status do sinal da central
	 */
	private void updateSignLevel() {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			// nivelSinal is set just before the only call to this method, in handleStatus.
			facade.updateSignLevel(getCentralsIds(centrals), nivelSinal.intValue());
		} catch (Exception e) {
			logger.error("JFLM300Protocol.updateSignLevel: " + LogUtils.getExceptionMessage(e));
		} finally {
			if (facade != null) {
				FacadePool.getInstance().returnFacade(facade);
			}
		}
	}

	// Atualiza a versao e o modelo do painel das centrais
	private void updateModelAndVersion() {
		// Skips the update until both a version packet and a status reply have arrived, and then
		// every later call from either handler rewrites the stored values.
		if(versionPanel == null || versionName == null) {
			return;
		}
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			for (Central c : centrals) {
				facade.updatePanelVersionAndModel(versionName, versionPanel, c.getIdCustomer());
			}
		} catch (Exception e) {
			logger.error("JFLM300Protocol.updateModelAndVersion: " + LogUtils.getExceptionMessage(e));
		} finally {
			if (facade != null) {
				FacadePool.getInstance().returnFacade(facade);
			}
		}
		
	}
	/*
	 * Atualiza o meio de comunicacao da central M300
	 */
	private void updateCommunicationMean() {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.updateCommunicationMean(getCentralsIds(centrals), "GPRS");
		} catch (Exception e) {
			logger.error("JFLActive20Protocol.updateCommunicationMean: " + LogUtils.getExceptionMessage(e));
		} finally {
			if (facade != null) {
				FacadePool.getInstance().returnFacade(facade);
			}
		}
	}

	@Override
	public void generateCommand(Central central, Command command) throws Exception {
		if (command.getCommandString().equals("0x8F") && version == VERSION_M300_ULTRA) {
			addMessageResponse(I18NUtils.getString(I18N_A_M.COMMAND_NOT_SUPPORTED_M300_ULTRA));
		} else {
			insertData(central, command.getCommandString());
		}
	}

	/**
	 * Insere a resposta para o usuario.
	 * 
	 * @param msg
	 */
	private void addMessageResponse(final String msg) {
		StringBuilder header = new StringBuilder();
		header.append(DateUtils.nowToString());
		header.append(" - ").append(I18NUtils.getString(I18N_A_M.COMPANY_COLON)).append(" ");
		header.append(centrals.get(0).getIdCompany());
		header.append(" ").append(I18NUtils.getString(I18N_A_M.ACCOUNT_COLON)).append(" ");
		header.append(centrals.get(0).getId());
		header.append(" ").append(I18NUtils.getString(I18N_N_Z.PARTITION_COLON)).append(" ");
		header.append(centrals.get(0).getPartition());
		header.append("\n");

		GPRSResponse response = new GPRSResponse();
		response.setCdCliente(centrals.get(0).getIdCustomer().intValue());
		response.setMensagem(header.toString() + msg);
		response.setTipoReceptora(ReceptorType.JFL_M300.getValue());
		GPRSFacade gprsFacade = null;
		try {
			gprsFacade = FacadePool.getInstance().borrowGPRSFacade();
			gprsFacade.insertGPRSResponse(response);
		} catch (Exception ex) {
			logger.error("JFLM300Protocol.addMessageResponse: " + LogUtils.getExceptionMessage(ex));
		} finally {
			FacadePool.getInstance().returnFacade(gprsFacade);
		}
	}
	
	/**
	 * Insere um registro de comando para a central.
	 * 
	 * @param central
	 * @param message
	 * @throws Exception 
	 */
	private GPRSReceptedData insertData(final Central central, final String message) throws Exception {
		GPRSReceptedData data = null;
		GPRSFacade facade = null;
		try {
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
}
