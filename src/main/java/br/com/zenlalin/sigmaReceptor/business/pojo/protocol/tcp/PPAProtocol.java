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
import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommandResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.PartitionStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.PPAReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.enumeration.ConnectionType;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.enumeration.PPAModel;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOCentral;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOReceptedData;
import br.com.zenlalin.sigmaReceptor.persistence.factory.DAOPool;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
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
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.ThreadContext;

/**
 * Implementação do protocolo de receptora PPA
 */
public class PPAProtocol extends TcpProtocol {

    /**
     * Kept open for the life of the connection and released in closeReader.
     */
    private BufferedReader reader = null;

    /**
     * Versão do modelo do equipamento
     */
    private PPAModel model;
    
    Byte nivelSinal;


    String simCard;
    
    /**
     * Set only from a 'K' reply. Any value other than 'E' or 'G' leaves it unchanged.
     */
    private String meioComunicacao;

    /**
     * Passed as the protocol id in every GPRSReceptedData built here.
     */
    public static final int ID = 1;

    /**
     * Lista de códigos de clientes que estão conectados
     */
    private List<Central> centrals = null;

    /**
     * Identificador do módulo (imei)
     */
    public String IMEI = null;

    /**
     * Id no banco da última falha de autenticação de algum cliente
     */
    public Long idAutenticationFailure = null;

    /**
     * Byte que indica que o módulo está vivo
     */
    private static final char KEEP_ALIVE = 0x40;

    /**
     * Identificador do header da mensagem de IMEI no modelo MONITUS
     */
    private static final char MONITUS_IMEI_HEADER = 0x2b;

    /**
     * Identificador do header da mensagem de IMEI no modelo UNIVERSAL
     */
    private static final char UNIVERSAL_IMEI_HEADER = 0x2a;

    /**
     * Identificador do header da mensagem de IMEI no modelo MONIP
     */
    private static final char MONIP_IMEI_HEADER = 0x21;

    /**
     * Identificador do header da mensagem de IMEI no modelo Ello
     */
    private static final char UNIVERSAL_USB_IMEI_HEADER = 'U'; 

    /**
     * Identificador do header da mensagem de IMEI no modelo Infinit
     */
    private static final char UNIVERSAL_INFINIT_IMEI_HEADER = 'I'; 

    /**
     * Resposta para o caso do IMEI ser aceito
     */
    private static final String IMEI_VALIDATION_OK = "+";


    /**
     * Resposta para o caso do IMEI ser recusado
     */
    private static final String IMEI_VALIDATION_FAIL = "-";

    /**
     * Identificador do header de mensagens de cliente
     */
    private static final char ACCOUNT_HEADER = 0x23; // #

    /**
     * Identificador do header de mensagens de evento para o modelo MONITUS
     **/
    private static final char MONITUS_EVENT_HEADER = 0xac; // ¬

    /**
     * Identificador do header de mensagens de evento para o modelo MONIP
     */
    private static final char MONIP_EVENT_HEADER = 0x25; // %

    /**
     * Identificador do header de mensagens de evento para o modelo UNIVERSAL
     */
    private static final char UNIVERSAL_EVENT_HEADER = 0x24; // $


    /**
     * Pacote de resposta que indica que o PGM Na central foi aberto
     */
    public static final char PGM_OPENED = 0x4f;

    /**
     * Pacote de resposta que indica que o PGM Na central foi fechado
     */
    private static final char PGM_CLOSED = 0x43;
    
    /**
     * Pacote de resposta que indica que o estado do PGM Na central veio do USB
     */
    private static final char PGM_USB = 0x50;

    /**
     * Pacote de resposta que indica que o estado do PGM Na central veio do ARM/DISARM
     */
    private static final char PGM_INFINIT = 0x57;

    /**
     * Pacote de resposta que indica que a central solicitou o download da
     * configuração remota
     */
    private static final char DOWNLOAD = 0X44;
    
    /**
     * Método para indicar o fim do pacote recebido pela central.
     */
    private static final char END_OF_PACKAGE = 0xB6;

    /**
     * Pacote de resposta que indica o nivel de sinal da linha utilizada.
     */
    private static final char RESP_NIVEL = 'S';
    
    /**
     * Pacote de resposta que indica o tipo de conexão utlizada.
     */
    private static final char RESP_TIPO_CONEXAO = 'K';
    
    private final char RESP_CALLBACK = '{';
    
    /**
     * Indica se ainda deve ser enviado o comando para obter o tipo de conexão.
     */
    private boolean sendConnectionTypeCommand = true;

    /**
     * Se true, indica que existe o comando de Operadora de SIM para ser enviado.
     */
    private boolean pendingOperatorTypeCommand = false;
    
    /**
     * Se true, indica que está aguardando o valor da Operadora, para gerar o evento.
     */
    private boolean waitingOperatorType = false;

    private final MySecurityCommandFacade mySecurityFacade = new MySecurityCommandFacade();

    public PPAProtocol() {
	super();

	// The no-arg constructor is the only one that creates its own PPAReceptor.
	setReceptor(new PPAReceptor());
    }

    public PPAProtocol(TcpReceptor rec) {
	super(rec);
    }

    public PPAProtocol(TcpReceptor rec, Socket socket) {
	super(rec, socket);
    }

    @Override
    public Integer getId() {
	return ID;
    }

    /**
     * Retorna o número de bytes que o pacote terá dependendo do header dele
     * 
     * @param header
     *            Header do pacote a ser verificado quantos bytes faltam para ser
     *            completo
     * @return Número de bytes que o pacote terá. Se for -1 não possui um número
     *         padrão e terá de ser lido até encontrar o identificador de fim de
     *         pacote
     */
    public int getNumBytesPackage(char header) {
	// Every length includes the header char. For example, an IMEI packet is 7 chars: the header
	// plus the 6 chars taken by handleIMEI. An event packet is 16 chars.
	switch (header) {
	case KEEP_ALIVE:
	    return 1;
	case PGM_OPENED:
	    return -1;
	case PGM_CLOSED:
	    return -1;
	case PGM_USB:
	    return 3;
	// A 'W' packet is always read as 6 chars. processInput sends it to
	// handleStatusArmDisarmResponse when its length is 6, so handlePGMInfinit is reached only if a
	// shorter packet is returned.
	case PGM_INFINIT:
	    return 6;
	case DOWNLOAD:
	    return 1;
	case UNIVERSAL_INFINIT_IMEI_HEADER:
	    return 7;
	case MONITUS_IMEI_HEADER:
	    return 7;
	case MONIP_IMEI_HEADER:
	    return 7;
	case UNIVERSAL_IMEI_HEADER:
	    return 7;
	case UNIVERSAL_USB_IMEI_HEADER:
	    return 7;
	case ACCOUNT_HEADER:
		// The model is set only when an IMEI header arrives. Until then, account packets are read
		// as 5 chars ("#" plus 4 digits). With INFINIT they are 6, because a trailing byte follows
		// the account.
		if(getModel() == PPAModel.INFINIT){
			return 6;
		}
	    return 5;
	case MONITUS_EVENT_HEADER:
	    return 16;
	case UNIVERSAL_EVENT_HEADER:
	    return 16;
	case MONIP_EVENT_HEADER:
	    return 16;
	default:
	    return -1;
	}
    }
    

    /**
     * Realiza a leitura do socket para formar o pacote de mensagens contendo o
     * evento
     */
    public String readInput() throws IOException, InvalidEventException {
	String data = "";

	// Objeto para leitura
	if (reader == null) {
	    // The reader is created once and kept across calls, because it may buffer bytes beyond the
	    // current packet. ISO-8859-1 maps each byte to exactly one char from 0 to 255, so headers
	    // such as 0xac reach the switch below unchanged.
	    reader = new BufferedReader(new InputStreamReader(getSocket().getInputStream(), StandardCharsets.ISO_8859_1));
	}

	try {
	    int n = -1;

	    // Primeira leitura
	    int cint = reader.read();

	    if (cint < 0) {
		throw new IOException(I18NUtils.getString(I18N_N_Z.SOCKET_HAS_BEEN_CLOSED));
	    }
	    
	    char c = (char) cint;

	    // processa o pacote e verifica quantos bytes leva ate terminar de
	    // ler
	    n = getNumBytesPackage(c);

	    // Headers with no fixed length (-1) include 'O', 'C', 'S', 'K', '{' and any unknown byte.
	    // Their bodies are read only while the reader reports ready. A lone 'O' or 'C' therefore
	    // comes back as a one-char packet, which processInput uses to tell the PGM state apart
	    // from a longer reply.
	    if (n < 0) {
		// Se o tamanho do pacote é desconhecido lê-se até não haver
		// mais mensagens
		data += c;

		if (reader.ready()) {
		    // The first chunk is 15 chars and each later chunk is 10. Once a 10-char chunk is
		    // read, the 15-length test can no longer hold. So at most the header plus 15 plus 10
		    // chars are collected here.
		    char[] buffer = new char[15];
		    reader.read(buffer);

		    // trim drops every char up to U+0020, including the NULs left in unfilled buffer
		    // slots. Spaces or control bytes at either end of a chunk are lost as well.
		    String aux = String.valueOf(buffer).trim();

		    while (aux.trim().length() == 15) {
			data += aux;

			buffer = new char[10];
			reader.read(buffer);

			aux = String.valueOf(buffer).trim();
		    }

		    data += aux;
		}
	    } else {
		// Realiza n leituras pois esse tipo possui padrão conhecido
		data += c;
		// The length n counts the header, so only n - 1 more chars are read. If the stream ends
		// partway through a packet, this is an IOException rather than a truncated packet.
		for (int i = 0; i < (n - 1); i++) {
		    cint = reader.read();
		    c = (char) cint;

		    if (cint < 0) {
			throw new IOException(I18NUtils.getString(I18N_N_Z.SOCKET_HAS_BEEN_CLOSED));
		    }

		    data += c;
		}
	    }
	} catch (IOException e) {
	    // Erros de IO serão lançados para que a conexão seja fechada
	    throw e;
	} catch (Exception e) {
	    // Outros erros são lançados como InvalidEventException
	    throw new InvalidEventException();
	}

	return data;
    }

    /**
     * Processa a mensagem identificando o que deve ser chamado no protocolo
     * 
     * @throws InvalidEventException
     * @throws IOException
     */
    @Override
    public void processInput() throws InvalidEventException, IOException {

	String input = readInput();

	// The debug line shows the raw text and its bytes, before translation.
	logger.debug(input + "("+ArrayUtils.toString(input.getBytes()) +")");

	input = translateToHexa(input);

	// The header is read after translateToHexa, so every case below tests the translated text.
	char header = getHeader(input);

	// Examina o header da mensagem para saber que tipo de mensagem se trata
	switch (header) {
	case KEEP_ALIVE:
	    handleKeepAlive();
	    break;
	case ACCOUNT_HEADER:
	    handleClientAccount(input);
	    break;
	case MONITUS_EVENT_HEADER:
	    handleEvent(input);
	    break;
	case DOWNLOAD:
	    handleDownload();
	    break;
	case MONIP_IMEI_HEADER:
	    model = PPAModel.MONIP;
	    handleIMEI(input);

	    break;
	case MONITUS_IMEI_HEADER:
	    model = PPAModel.MONITUS;
	    handleIMEI(input);

	    break;
	case UNIVERSAL_IMEI_HEADER:
	    model = PPAModel.UNIVERSAL;
	    handleIMEI(input);

	    break;
	case UNIVERSAL_USB_IMEI_HEADER:
	    model = PPAModel.ELLO;
	    handleIMEI(input);
	    
	    break;
	case UNIVERSAL_INFINIT_IMEI_HEADER:
	    model = PPAModel.INFINIT;
	    handleIMEI(input);

	    break;
	case UNIVERSAL_EVENT_HEADER:
	    handleEvent(input);
	    break;
	case MONIP_EVENT_HEADER:
	    handleEvent(input);
	    break;
	case PGM_OPENED:
	    // A bare 'O' is the PGM-opened answer. A longer packet starting with 'O' is treated as a
	    // callback or operator reply.
	    if (input.length() == 1) {
		handlePGMOpened();
	    } else {
		handleCallbackResponse(input);
	    }
	    break;
	case PGM_CLOSED:
	    // A bare 'C' is the PGM-closed answer. Anything after a leading 'C' is stored as the SIM
	    // card identifier.
	    if (input.length() == 1) {
		handlePGMClosed();
	    } else {
		handleSimCard(input.substring(1));
	    }
	    break;
	case PGM_USB:
	    handlePGMUSB(input);
	    break;
	case PGM_INFINIT:
	    if(input.length() == 6){
			// Resposta de status das partições, com 6 bytes
	    	handleStatusArmDisarmResponse(input);    		
	    }else{
	    	handlePGMInfinit(input);    		    		
	    }
	    break;
	case RESP_NIVEL:
	    this.handleNivelSinal(input);
	    break;
	case RESP_TIPO_CONEXAO:
	    this.handleTipoConexao(input);
	    // The operator command is held back until the connection-type reply arrives, so that the
	    // two replies do not overlap on the socket.
	    if (pendingOperatorTypeCommand) {
	    	// envia o comando de operadora do SIM somente depois do comando de
		    // Tipo De conexao, pois um espera a resposta do outro.
	    	sendOperatorTypeCommand();
	    }
	    break;
	case RESP_CALLBACK:
	    handleCallbackResponse(input);
	    break;
	default:
	    // Headers not listed above are passed to handleTrash together with the keep-alive char.
	    handleTrash(input, String.valueOf(KEEP_ALIVE));
	    break;
	}
    }

	/**
	 * Verifica a resposta do Callback.
	 * 
	 * @param input submensagem recebida
	 */
    public void handleCallbackResponse(String input) {
	
	GPRSFacade facade = null;
	try {
	    facade = FacadePool.getInstance().borrowGPRSFacade();
	    // Caso o tipo operadora foi solicitada
	    if (waitingOperatorType) {
	    	// waitingOperatorType is cleared only after handleTipoOperadora returns. If it throws,
	    	// the next reply is also taken as an operator reply.
	    	handleTipoOperadora(centrals, input.substring(1));
	    	waitingOperatorType = false;
	    } else {
	    	// Callback replies are stored as message type 20 for the current central.
	    	GPRSReceptedData data = new GPRSReceptedData(getCentral().getId(), getCentral().getIdCompany(),
	    			input, 20, getReceptor().getPort(), getId());
	    	handleCallback(data);
	    }
	} catch (Exception e) {
	    logger.error("PPAProtocol.handleCallbackResponse: " + LogUtils.getExceptionMessage(e));
	} finally {
	    FacadePool.getInstance().returnFacade(facade);
	}
    }
    
	/**
	 * Obtem o tipo de conexão da central, ETHERNET ou GPRS. Salva o dado no banco.
	 * 
	 * @param input - submensagem recebida
	 */
    public void handleTipoConexao(String input){
	
	GPRSFacade facade = null;
	try {
	    facade = FacadePool.getInstance().borrowGPRSFacade();
	    // '.charAt(0)' é K, letra que indica que a mensagem é sobre tipo de
	    // conexão.
	    switch (input.charAt(1)) {
	    // Letters other than 'E' and 'G' leave meioComunicacao at its previous value, possibly
	    // null, and that value is still written below.
	    case 'E':
	    	meioComunicacao = "ETHERNET";
	    	break;
	    case 'G':
	    	meioComunicacao = "GPRS";
	    	break;
	    default:
	    	break;
	    }
	    
	    facade.updateCommunicationMean(getCentralsIds(centrals), meioComunicacao);
	} catch (Exception e) {
	    logger.error("PPAProtocol.handleTipoConexao: " + LogUtils.getExceptionMessage(e));
	} finally {
	    if (facade != null) {
	    	FacadePool.getInstance().returnFacade(facade);
	    }
	}
    }

	/**
	 * Processa a mensagem recebida contendo o évento de nível de sinal da rede
	 * 
	 * @param input
	 *            - submensagem recebida
	 */
    public void handleNivelSinal(String input) {
	
	GPRSFacade facade = null;
	try {
	    facade = FacadePool.getInstance().borrowGPRSFacade();
	    // '.charAt(0)' é S, letra que indica que a mensagem é sobre nível de
	    // sinal.
	    nivelSinal = Byte.valueOf(input.substring(1));
	    
		// Reached only when the text after 'S' parses as a decimal byte (-128 to 127). Otherwise
		// NumberFormatException is logged and no follow-up command is sent.
		facade.updateSignLevel(getCentralsIds(centrals), nivelSinal.intValue());
	    
		// envia comando de operadora após enviar o comando de tipo de conexão
		boolean hasCmdOperadora = model != null && model.getCmdOperadora() != null;
		// The connection-type command is sent at most once per protocol instance. When the model
		// also has an operator command, it waits for the 'K' reply. On later 'S' replies the
		// operator command is sent directly. For example, with both commands: first 'S', then the
		// K command goes out; the 'K' reply triggers the operator command; each later 'S' sends
		// only the operator command.
		if((model.getCmdTipoConexao() != null) && sendConnectionTypeCommand) {
			sendConnectionTypeCommand = false;
			
			if (hasCmdOperadora) {
				pendingOperatorTypeCommand = true;
			}
			
			sendResponse(model.getCmdTipoConexao());
		} else {
			if (hasCmdOperadora) {
				sendOperatorTypeCommand();
			}
		}
		
	} catch (Exception e) {
	    logger.error("PPAProtocol.handleNivelSinal: " + LogUtils.getExceptionMessage(e));
	} finally {
	    if (facade != null) {
	    	FacadePool.getInstance().returnFacade(facade);
	    }
	}
    }

	/**
	 * Processa a mensagem de PGM aberto
	 */
    public void handlePGMOpened() {
	
	GPRSFacade facade = null;
	try {
	    facade = FacadePool.getInstance().borrowGPRSFacade();
	    GPRSReceptedData data = new GPRSReceptedData(getCentral().getId(), getCentral()
				.getIdCompany(), String.valueOf(PGM_OPENED), 5, getReceptor().getPort(),
		    getId());
	    
	    processPGM(data);
	} catch (Exception e) {
	    logger.error("PPPRO01: " + LogUtils.getExceptionMessage(e));
	} finally {
	    FacadePool.getInstance().returnFacade(facade);
	}
    }

	/**
	 * Processa a mensagem de PGM fechado
	 */
    public void handlePGMClosed() {
	
	GPRSFacade facade = null;
	try {
	    facade = FacadePool.getInstance().borrowGPRSFacade();
	    GPRSReceptedData data = new GPRSReceptedData(getCentral().getId(), getCentral()
				.getIdCompany(), String.valueOf(PGM_CLOSED), 5, getReceptor().getPort(),
		    getId());
	    
	    processPGM(data);
	} catch (Exception e) {
	    logger.error("PPPRO02" + LogUtils.getExceptionMessage(e));
	} finally {
	    FacadePool.getInstance().returnFacade(facade);
	}
    }

	/**
	 * Processa a mensagem que trata o estado do PGM da central quando recebido
	 * via USB
	 * 
	 * @param message
	 *            Mensagem recebida
	 */
    public void handlePGMUSB(String message) {
	
	GPRSFacade facade = null;
	try {
	    facade = FacadePool.getInstance().borrowGPRSFacade();
	    GPRSReceptedData data = new GPRSReceptedData(getCentral().getId(), getCentral()
		    .getIdCompany(), message, 5, getReceptor().getPort(), getId());
	    
	    processPGM(data);
	} catch (Exception e) {
	    logger.error("PPPRO02" + LogUtils.getExceptionMessage(e));
	} finally {
	    FacadePool.getInstance().returnFacade(facade);
	}
    }
    

	/**
	 * Processa a mensagem que trata o estado do PGM da central quando recebido via Arm/Disarm ou USB
	 * 
	 * @param message Mensagem recebida
	 */
    public void handlePGMInfinit(String message) {
	
	GPRSFacade facade = null;
	try {
	    facade = FacadePool.getInstance().borrowGPRSFacade();
	    GPRSReceptedData data = new GPRSReceptedData(getCentral().getId(), getCentral()
		    .getIdCompany(), message, 5, getReceptor().getPort(), getId());
	    
	    processPGM(data);
	} catch (Exception e) {
	    logger.error("PPPRO02" + LogUtils.getExceptionMessage(e));
	} finally {
	    FacadePool.getInstance().returnFacade(facade);
	}
    }
    
    /**
     * Envia o comando de download para o aplicativo da central enviar o
     * download
     */
    public void handleDownload() {

	addInterfaceMessage(I18NUtils.getString(I18N_A_M.DOWNLOAD_REQUEST_ACCEPTED_ACCOUNT_ARG, new Object[] { getCentral().getId() }));
    }

    public void handleIMEI(String input) throws IOException {
	
	GPRSFacade facade = null;
	IDAOCentral dao = null;
	Connection con = null;
	
	try {
		con = DataBaseConnectionPool.getConnection();
		dao = DAOPool.getInstance().borrowDAOCentral(null);
		dao.setConnection(con);
		facade = FacadePool.getInstance().borrowGPRSFacade();
	    // Chars 1 to 6 form the IMEI, so the 7-char packet is consumed exactly.
	    IMEI = input.substring(1, 7);
	    
	    String msg = I18NUtils.getString(I18N_A_M.IMEI_ACCEPTED_ARG, new Object[] { IMEI });
	    
		// The thread name and the log context both carry the IMEI, so log lines can be matched to
		// the panel.
		getSocketReceptor().setName(buildThreadName(IMEI));
	    ThreadContext.put("panel_identifier", buildThreadName(IMEI));
		
	    String response = IMEI_VALIDATION_OK;
		
	    List<Central> centralsIMEI = dao.getCentralsByImei(IMEI, getReceptor().getCompany().getId());
	    
	    if(centralsIMEI != null && centralsIMEI.size() > 0){
			clearNotifiedCentrals();
			
			setIdentified(true);

			// Atualiza o modelo da central
			
			dao.updateModelPPA(getCentralsIds(centralsIMEI), model);
			
			// A newer connection for the same central wins, and any older socket for it is closed
			// first. Each central is identified once per IMEI message, on the same database
			// connection.
			for (Central c : centralsIMEI) {
			    // Verifica se ja existe algum socket conectado.
			    if (TcpSocketListener.isConnected(c)) {
					// Se sim, termina a conexao com o socket anterior.
					logger.info("Ja existe um socket para a Conta:" + c.getId() + ". Fechando o primeiro...");
					TcpSocketListener.clientDisconnect(c, null);
			    }
	
			    if (!isNotified(c.getId())) {
					addNotifiedCentral(c.getId());
					GPRSReceptedData data = new GPRSReceptedData(c.getId(), c.getIdCompany(), "TRUE", 0,
						getReceptor().getPort(), getId());
					processIdentification(data, con);
					addInterfaceMessage(I18NUtils.getString(I18N_A_M.IDENTIFICATION_PACKET_RECEIVED_ACCOUNT_ARG, new Object[] { c.getId() }));
					addInterfaceMessage(I18NUtils.getString(I18N_A_M.CONFIRMATION_PACKET_SENT_ACCOUNT_ARG, new Object[] { c.getId() }));
			    }
			}
			
			// The commit happens before the centrals are stored and before "+" is sent. A database
			// failure ends in the catch below, so the panel gets no answer and the connection is
			// closed.
			con.commit();
			centrals = centralsIMEI;
			
			if(centrals.size() > 0){
				// The first central found becomes the current one. Its id is used later for
				// broadcast events and refusal messages.
				setCentral(centrals.get(0));
			}
			sendResponse(response);
	    }else{
	    	// Failure type 1 records an unknown IMEI. Passing the previous failure id lets
	    	// repeated failures on this socket update one record instead of adding more.
	    	GPRSAutenticationFailure failure = new GPRSAutenticationFailure(null, 
				    this.getReceptor().getCompany().getId(), IMEI, Integer.valueOf(1), this.getReceptor());
			// Atualiza o Id da falha, caso ja exista uma para este SIM.
			failure.setId(idAutenticationFailure);
			idAutenticationFailure = facade.updateGPRSAutenticationFailures(failure, this.getReceptor().getToUpdateInterface());
			
			msg = I18NUtils.getString(I18N_A_M.IMEI_REFUSED_ARG, new Object[] { IMEI });
			
			// Salva a falha no TcpSocketListener.
			TcpSocketListener.insertFailure(getSocket(), failure);

			// Avisa a máquina que o IMEI em questão não foi aceito
			response = IMEI_VALIDATION_FAIL;
			sendResponse(response);
	    }
	    
	    logger.info(msg);
	    addInterfaceMessage(msg);
	} catch (Exception e) {
	    logger.error("PPPRO03: " + LogUtils.getExceptionMessage(e));
	    // Any failure is rethrown as IOException so that the caller closes the connection.
	    throw new IOException(e);
	} finally {
	    FacadePool.getInstance().returnFacade(facade);
	    DAOPool.getInstance().returnDAO(dao);
	    
	    try{
	    	if(con != null){
	    		con.close();
	    	}
	    }catch(Exception e){}
	}
    }

	/**
	 * Verifica se o módulo está conectado
	 */
    public void handleKeepAlive() {
	
	GPRSFacade facade = null;
	try {
	    facade = FacadePool.getInstance().borrowGPRSFacade();
	    
	    if (isIdentified()) {
		sendResponse(String.valueOf(KEEP_ALIVE));
		// The notified list is cleared just before the loop, so every central sharing this IMEI
		// gets its status refreshed on each keep-alive. In this class, identified is set only
		// after centrals is assigned.
		clearNotifiedCentrals();
		for(Central central : centrals){
		    if (!isNotified(central.getId())) {
				addNotifiedCentral(central.getId());
				
				central.setStatusConexaoGPRS(1);
				central.setLastGPRSReception(null);
				facade.updateConnectionStatus(central, true);
	
				addInterfaceMessage(I18NUtils.getString(I18N_A_M.KEEP_ALIVE_RECEIVED_ACCOUNT_ARG, new Object[] { central.getId() }));
				addInterfaceMessage(I18NUtils.getString(I18N_A_M.ACK_SENT_ACCOUNT_ARG, new Object[] { central.getId() }));
			    }
		}
	    } else {
		sendResponse(String.valueOf(KEEP_ALIVE));
	    }
	    
	} catch (Exception e) {
	    logger.error("PPPRO04: " + LogUtils.getExceptionMessage(e));
	} finally {
	    FacadePool.getInstance().returnFacade(facade);
	}
    }

	/**
	 * Descobre pela mensagem, qual é o ID do cliente que está conectado
	 * 
	 * @param input
	 *            Mensagem a ser lida para descobrir o id do cliente
	 */
    public void handleClientAccount(String input) {
	
	GPRSFacade facade = null;
	try {
	    facade = FacadePool.getInstance().borrowGPRSFacade();
	    // Recebe a conta do cliente
	    String clientAccount = getClientAccountFromInput(input);
	    
	    if(centrals != null){
			// Testa se o id do cliente ja foi autenticado
			Central central = new Central();
			central.setId(clientAccount);
			central.setIdCompany(getReceptor().getCompany().getId());
			
			// "AAAA" and "0000" are accepted without a match. handleEvent treats them as broadcast
			// accounts. Any other account not bound to this IMEI is recorded as failure type 3.
			if (!centrals.contains(central) && (!central.getId().equals("AAAA") && (!central.getId().equals("0000")))) {
				GPRSAutenticationFailure failure = new GPRSAutenticationFailure(clientAccount, 
			    		this.getReceptor().getCompany().getId(), IMEI, Integer.valueOf(3), this.getReceptor());
			    // Atualiza o Id da falha, caso ja exista uma para esta conta.
			    failure.setId(idAutenticationFailure);
			    idAutenticationFailure = facade.updateGPRSAutenticationFailures(failure, this.getReceptor().getToUpdateInterface());

			    sendResponse(String.valueOf(KEEP_ALIVE));

			    String msg = I18NUtils.getString(I18N_A_M.IDENTIFICATION_REFUSED_DIFFERENT_ACCOUNT_ARGS, new Object[] { clientAccount, getCentral().getId() });
			    logger.info(msg);

			     // Salva a falha no TcpSocketListener.
			    TcpSocketListener.insertFailure(getSocket(), failure);
			    addInterfaceMessage(msg);
			}
	    }else{
	    	// With no centrals (no IMEI accepted yet), the failure type is 5. If an IMEI was
	    	// received but refused, the type is changed to 3.
	    	sendResponse(String.valueOf(KEEP_ALIVE));
	    	
	    	GPRSAutenticationFailure failure = null;
	    	failure = new GPRSAutenticationFailure(clientAccount, 
	    			this.getReceptor().getCompany().getId(), IMEI, Integer.valueOf(5), this.getReceptor());
	    	
	    	// Atualiza o Id da falha, caso ja exista uma para esta conta.
	    	failure.setId(idAutenticationFailure);
			
			if (IMEI != null) {
			    failure.setType(3);
			}
			
			idAutenticationFailure = facade
			    	.updateGPRSAutenticationFailures(failure, this.getReceptor().getToUpdateInterface());
			
			// Salva a falha no TcpSocketListener.
			TcpSocketListener.insertFailure(getSocket(), failure);
			String msg = I18NUtils.getString(I18N_N_Z.UNAUTHENTICATED_CLIENT_TRIED_SEND_IDENTIFICATION_PACKET_ACCOUNT_ARG,
								new Object[] { clientAccount });
			logger.info(msg);
			addInterfaceMessage(msg);
	    }
	    
	    // This keep-alive is sent on every path, so the refused paths above answer twice. An
	    // invalid account throws before this point, and nothing is sent.
	    sendResponse(String.valueOf(KEEP_ALIVE));
	    
	    if(isIdentified()) {
	    	// envia comando de nível de sinal da rede GSM (na conexao) somente se o modelo exisitr e então tiver algum comando de
	    	// nível de sinal da rede definido.
	    	if (model != null && (model.getCmdNivelSinal() != null || model.getCmdTipoConexao() != null)) {
				// The signal-level request is sent only after an accepted identification. Its
				// failure is logged on its own, so the account handling above is kept.
				try {
					if (model.getCmdNivelSinal() != null) {
						sendResponse(model.getCmdNivelSinal());
					}
				} catch (Exception e) {
					logger.error("PPAProtocol: erro ao enviar comando de nivel de sinal (na conexao): "
							+ LogUtils.getExceptionMessage(e));
				}
		    }
	    }
	} catch (Exception e) {
	    logger.error("PPPRO05:" + LogUtils.getExceptionMessage(e));
	} finally {
	    if (facade != null) {
	    	FacadePool.getInstance().returnFacade(facade);
	    }
	}
    }

	/**
	 * Processa o evento de disparo
	 * 
	 * @param input
	 *            Mensagem contendo o evento recebido pela central
	 */
    public void handleEvent(String input) {

    	GPRSFacade facade = null;
    	try{
    		
    		facade = FacadePool.getInstance().borrowGPRSFacade();
    		
    		// Substitui o qualificador do evento
    		String treatedInput = treatInput(input);
    		String response = null;
    		String idLastEvent = null;
    		
    		// Type 2 tells processEvent to use the MONITUS offsets. Type 3 selects the UNIVERSAL
    		// offsets.
    		int msgId = 2;
    		
    		// Verifica se o equipamento é MONITUS ou UNIVERSAL, trata o pacote de
    		// acordo com a versão
    		// Recebe o valor do SL para enviar com o ACK para o módulo não ficar enviando
    		// a mesma mensagem
    		if ((getHeader(input)) == MONITUS_EVENT_HEADER) {
    		    setEvent(getEventFromMonitusInput(treatedInput));
    		    // MONITUS is acknowledged with its SL char (index 2), converted back by
    		    // translateFromHexa. Other models are acknowledged with the keep-alive char. In
    		    // both cases the ACK stops the module from resending the event.
    		    response = translateFromHexa(getSLFromPacket(input));
    		    //# Recebe o valor do ID para enviar com o ACK para o módulo não ficar enviando a mesma mensagem
    		    idLastEvent = input.substring(2, 4);
    		} else {
    		    setEvent(getEventFromUniversalInput(treatedInput));
    		    response = String.valueOf(KEEP_ALIVE);
    		    idLastEvent = input.substring(14, 15);
    		    
    		    msgId = 3; 
    		}

    		// Testa se o id do cliente ja foi autenticado
    		Central central = new Central();
    		
    		// A broadcast account ("AAAA" or "0000") is replaced by the current central's id when
    		// one exists. Otherwise the event's own account is used.
    		if (!(getEvent().getAccount().equalsIgnoreCase("AAAA") || getEvent().getAccount().equalsIgnoreCase("0000"))
    				|| getCentral() == null) {
    			central.setId(getEvent().getAccount());
    		}else{
    			central.setId(getCentral().getId());
    		}
    		
    		central.setIdCompany(getReceptor().getCompany().getId());
    		central.setPartition(getEvent().getPartition());

    		// Verifica se a mensagem ja foi recebida anteriormente pela central
    		if (equalsLatestEvent(idLastEvent, getEvent().getAccount())) {
    		    // Caso a confirmação enviada anteriormente não foi recebida pela
    		    // central confirma o envio do evento
    		    if (isIdentified()) {
    		    	// A repeated event is acknowledged again, in case the first ACK was lost, but
    		    	// it is not stored a second time.
    		    	sendResponse(response);
    		    }
    		    setEvent(null);
    		    return;
    		}

    		// When no IMEI was accepted, a known account in the first event identifies every
    		// central in the list, in the same way handleIMEI does.
    		if (centrals != null && centrals.contains(central)) {
    		    // Se ainda não foi identificado, identifica as centrais
    		    if (!isIdentified()) {
    		    	setCentral(central);
    		    	
    				clearNotifiedCentrals();
    				
    				for(Central c: centrals){
    				    if (!isNotified(c.getId())) {
    						addNotifiedCentral(c.getId());
    						GPRSReceptedData data = new GPRSReceptedData(c.getId(), c.getIdCompany(), "TRUE", 0,
    							getReceptor().getPort(), getId());
    						processIdentification(data);
    				    }
    				}
    				
    				setIdentified(true);

    				logger.debug(I18NUtils.getString(I18N_A_M.CLIENT_SUCCESSFULLY_AUTHENTICATED_ACCOUNT_ARG, new Object[] { central.getId() }));
    		    }
    		    
			    // Verifica se é broadcast ou não antes de ver em qual central a
				// partição será setada
			    if(!getEvent().getAccount().equalsIgnoreCase("AAAA") && !getEvent().getAccount().equalsIgnoreCase("0000")){
					// Non-broadcast events are stored before the ACK. If processEvent throws, no
					// ACK is sent and the panel will resend.
					Central centralByPartition = getCentralByPartition(centrals, central);
					
					GPRSReceptedData data = null;
				    
				    if(centralByPartition == null) {
						data = new GPRSReceptedData(getEvent().getAccount(), centrals.get(0)
					    	    .getIdCompany(), treatedInput, msgId, getReceptor().getPort(), getId());
				    }else{
						data = new GPRSReceptedData(centralByPartition, treatedInput, msgId, 
							getReceptor().getPort(), getId());
				    }
					data.setReceptorName(getReceptor().getName());
				    processEvent(data);
				    sendResponse(response);
				    
				    addInterfaceMessage(I18NUtils.getString(I18N_A_M.EVENT_RECEIVED_ARG,
				    	    new Object[] { getEvent().toLegendedString() }));
			    }else{
			    	// Broadcast events are acknowledged first and then stored once for each
			    	// central sharing this IMEI.
			    	sendResponse(response);

			    	for(Central c : centrals){
			    		GPRSReceptedData data = new GPRSReceptedData(c, treatedInput, msgId, 
								getReceptor().getPort(), getId());
						data.setReceptorName(getReceptor().getName());
					    processEvent(data);

					    addInterfaceMessage(I18NUtils.getString(I18N_A_M.EVENT_RECEIVED_ARGS,
						    	    new Object[] { getEvent().getAccount(), c.getId(), getEvent().getEventCode(), getEvent().getAux()}));
			    	}
			    }
    		} else {
		
			    // Central não autenticada neste receptor: o evento é registrado
			    // como recusado.
			    sendToRefusedEvents(getEvent());
		
			    String msg = null;
			    
			    // With no centrals, the event is only kept as refused. When centrals exist, the
			    // account is also recorded as failure type 3.
			    if (centrals == null) {
		    		// Nenhuma central autenticada neste socket.
					msg = I18NUtils.getString(I18N_A_M.EVENT_REFUSED_UNAUTHENTICATED_CLIENT_ARG,
						new Object[] { getEvent().toLegendedString() });
		    		return;
		    	}else{
					GPRSAutenticationFailure failure = new GPRSAutenticationFailure(getEvent().getAccount(), 
							this.getReceptor().getCompany().getId(), IMEI, Integer.valueOf(3), this.getReceptor());
					// Atualiza o Id da falha, caso ja exista uma para esta conta.
					failure.setId(idAutenticationFailure);
					idAutenticationFailure = facade.updateGPRSAutenticationFailures(failure, 
							this.getReceptor().getToUpdateInterface());
					
					msg = I18NUtils.getString(I18N_A_M.EVENT_REFUSED_DIFFERENT_ACCOUNT_ARGS,
						    new Object[] { getEvent().getAccount(), idsCentralsToString(centrals)});
					
					// Salva a falha no TcpSocketListener.
					TcpSocketListener.insertFailure(getSocket(), failure);	    		
		    	}
			    logger.info(msg);
			    addInterfaceMessage(msg);
			}
	    
		} catch (Exception e) {
		    // Não foi possivel processar evento
		    logger.error("PPPRO06: " + LogUtils.getExceptionMessage(e));
		} finally {
		    FacadePool.getInstance().returnFacade(facade);
		}
    }

    /**
     * Retorna o evento de acordo com a mensagem recebida no modelo MONITUS
     * 
     * @param input
     *            Entrada recebida
     * @return Evento contido na entrada ou null
     * @throws InvalidEventException
     *             Se não foi possivel processar o input recebido
     */
    private Event getEventFromMonitusInput(String input) throws InvalidEventException {
	Event e = null;
	try {
	    e = new Event();
	    // MONITUS layout after treatInput: account at 3–6, qualifier and code at 7–10, aux at
	    // 11–13. This format carries no partition.
	    e.setAccount(input.substring(3, 7));
	    e.setEventCode(input.substring(7, 11));
	    e.setAux(input.substring(11, 14));
	    // Partição padrão.
	    e.setPartition("001");
	} catch (Exception ex) {
	    logger.error("PPPRO07: " + LogUtils.getExceptionMessage(ex));
	    new InvalidEventException(I18NUtils.getString(I18N_A_M.INVALID_EVENT_ARG, new Object[] { input }));
	}

	return e;
    }

    /**
     * Retorna o evento de acordo com a mensagem recebida no modelo UNIVERSAL
     * 
     * @param input
     *            Entrada recebida
     * @return Evento contido na entrada ou null
     * @throws InvalidEventException
     *             Se não foi possivel processar o input recebido
     */
    private Event getEventFromUniversalInput(String input) throws InvalidEventException {
	Event e = null;
	try {
	    e = new Event();
	    // UNIVERSAL layout: account at 1–4, qualifier and code at 5–8, partition at 9–10, aux at
	    // 11–13. The partition is padded to three digits; for example, "01" becomes "001".
	    e.setAccount(input.substring(1, 5));
	    e.setEventCode(input.substring(5, 9));
	    e.setAux(input.substring(11, 14));
	    e.setPartition("0" + input.substring(9, 11));
	} catch (Exception ex) {
		logger.error("PPPRO08: " + LogUtils.getExceptionMessage(ex));
	    new InvalidEventException(I18NUtils.getString(I18N_A_M.INVALID_EVENT_ARG, new Object[] { input }));
	}

	return e;
    }

    /**
     * Retorna o campo SL do pacote recebido
     * 
     * @param input
     *            Entrada da central
     * @return Byte que indica o SL de atual do pacote recebido
     * @throws InvalidEventException
     */
    private String getSLFromPacket(String input) throws InvalidEventException {

	try {
	    // The SL field is the single char at index 2 of a MONITUS packet.
	    return input.substring(2, 3);
	} catch (Exception e) {
	    logger.error("PPPRO09: " + LogUtils.getExceptionMessage(e));
	    throw new InvalidEventException(I18NUtils.getString(I18N_N_Z.UNBALE_OBTAIN_LOW_PART_PACKET));
	}
    }

    /**
     * Retorna o header da mensagem
     * 
     * @param input
     *            Mensagem recebida
     * @return Header da mensagem
     */
    private char getHeader(String input) {
	return input.charAt(0);
    }

    /**
     * Retorna a conta do cliente
     * 
     * @param input
     *            Entrada recebida
     * @return Conta do cliente, ou null
     */
    private String getClientAccountFromInput(String input) throws InvalidClientAccountException {
	String account = null;

	try {
		// The INFINIT account packet carries one extra trailing byte, which is dropped here. For
		// example, a 6-char packet gives chars 1–4.
		if(getModel() == PPAModel.INFINIT){
			// Somente para o caso do modelo do PPA ser Infinit, que tem um byte diferente no final do ID da conta.
			account = input.substring(1, (input.length() - 1));
		}else{
			account = input.substring(1);
		}

	    // Se o tamanho do ID for diferente de 4 esta incorreto
	    if (account.length() != 4) {
		// Any account that is not exactly 4 chars, including an empty one, becomes an
		// InvalidClientAccountException.
		throw new Exception();
	    }

	    return account;
	} catch (Exception e) {
	    logger.error("PPPRO10: " + LogUtils.getExceptionMessage(e));
	    throw new InvalidClientAccountException(I18NUtils.getString(I18N_A_M.INVALID_CLIENT_ACCOUNT_ARG, new Object[] { input }));
	}
    }

    /**
     * Substitui o qualificador do evento recebido pela central: '1' é
     * trocado por 'E' e '3' é trocado por 'R'.
     * 
     * @param input
     *            Mensagem recebida pela central
     */
    private String treatInput(String input) {

	// Only the qualifier position is rewritten: index 7 for MONITUS and index 5 otherwise. Values
	// other than '1' and '3' are left as they are.
	if (getHeader(input) == MONITUS_EVENT_HEADER) {
	    switch (input.charAt(7)) {
	    case '1':
		input = substituiCharPosicao(input, 7, 'E');
		break;
	    case '3':
		input = substituiCharPosicao(input, 7, 'R');
		break;
	    }
	} else {
	    switch (input.charAt(5)) {
	    case '1':
	    	input = substituiCharPosicao(input, 5, 'E');
		break;
	    case '3':
	    	input = substituiCharPosicao(input, 5, 'R');
		break;
	    }
	}

	return input;
    }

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
	    // Aux is at 11–13 in both layouts.
	    rd.setAux(data.getMessage().substring(11, 14));
	    rd.setIdCompany(data.getIdCompany());
	    // Type 2 (MONITUS) stores the event at 7–10 and partition "01". Other types take both from
	    // the message. Unlike the Event object, this partition is two digits.
	    if (data.getMessageType() == 2) {
		rd.setEvent(data.getMessage().substring(7, 11));
		// Mensagem sem partição: usa a partição 01
		rd.setPartition("01");
	    } else {
		rd.setEvent(data.getMessage().substring(5, 9));
		rd.setPartition(data.getMessage().substring(9, 11));
	    }
	    rd.setReceptorName(data.getReceptorName());
	    rd.setIdCustomer(data.getIdCustomer());
	    dao.insertReceptedData(rd);

	    // The connection status update logs its own errors and does not rethrow them, so the event
	    // insert is still committed.
	    updateConnectionStatusForConnectedCentrals(con);

	    // Nothing is stored unless this commit is reached. The connection is closed in finally on
	    // every path.
	    con.commit();
	} catch (SQLException e) {
	    logger.error("PPPRO11: " + LogUtils.getExceptionMessage(e));
	    throw e;
	} catch (Exception e) {
	    logger.error("PPPRO11: " + LogUtils.getExceptionMessage(e));
	    throw new InvalidEventException();
	} finally {
	    if (con != null) {
		con.close();
	    }
	    DAOPool.getInstance().returnDAO(dao);
	    DAOPool.getInstance().returnDAO(centralDao);
	}
    }

    @Override
    public void generatePGMEvent(Central central, String PGMCommand) throws Exception {
	GPRSFacade facade = null;
	try {
	    // Type 8 messages are commands queued for a central. processCommand later sends them on
	    // that central's socket.
	    GPRSReceptedData data = new GPRSReceptedData(central.getId(), central.getIdCompany(),
		    PGMCommand, 8, Config.getDefaultPort(), getId());
	    facade = FacadePool.getInstance().borrowGPRSFacade();
	    facade.insertGPRSReceptedData(data, central);
	} catch (Exception e) {
	    logger.error("PPPRO13: " + LogUtils.getExceptionMessage(e));
	    throw e;
	} finally {
	    FacadePool.getInstance().returnFacade(facade);
	}
    }

    @Override
    public void generateDownloadEvent(Central central) throws Exception {
	GPRSFacade facade = null;
	try {
	    GPRSReceptedData data = new GPRSReceptedData(central.getId(), central.getIdCompany(),
		    String.valueOf(DOWNLOAD), 8, Config.getDefaultPort(), getId());
	    facade = FacadePool.getInstance().borrowGPRSFacade();
	    facade.insertGPRSReceptedData(data, central);
	} catch (Exception e) {
	    throw e;
	} finally {
	    FacadePool.getInstance().returnFacade(facade);
	}
    }
    
    @Override
    public void generateNivelSinalEvent(Central central) throws Exception {
	GPRSFacade facade = null;
	try {
	    // If the model has no signal-level command, nothing is queued and no error is raised.
	    if(central.getPpaModel() != null && central.getPpaModel().getCmdNivelSinal() != null){
	    	GPRSReceptedData data = new GPRSReceptedData(central.getId(), central.getIdCompany(),
			    String.valueOf(central.getPpaModel().getCmdNivelSinal()), 8, Config.getDefaultPort(), getId());
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.insertGPRSReceptedData(data, central);
	    }
	} catch (Exception e) {
	    throw e;
	} finally {
	    FacadePool.getInstance().returnFacade(facade);
	}
    }
    
    @Override
    public void generateCallbackProgramadorEvent(Central central, String ip, Integer porta, String senha, ConnectionType tipoConexao)
    		throws Exception {
    	
		GPRSFacade facade = null;
		try {
		    if(central.getPpaModel() != null && central.getPpaModel().getCmdNivelSinal() != null){
		    	StringBuilder builder = new StringBuilder("{");
		    		builder.append(senha);
		    		builder.append("<");
		    		builder.append(getAdjustedIp(ip));
		    		builder.append(">");
		    		builder.append(porta);
		    	if(tipoConexao != null){
		    		builder.append(tipoConexao.getCommand());
		    	}
		    		builder.append("}");
		    		
				GPRSReceptedData data = new GPRSReceptedData(central.getId(), central.getIdCompany(),
				    builder.toString(), 8, Config.getDefaultPort(), getId());
				facade = FacadePool.getInstance().borrowGPRSFacade();
				facade.insertGPRSReceptedData(data, central);
		    }
		} catch (Exception e) {
		    throw e;
		} finally {
		    FacadePool.getInstance().returnFacade(facade);
		}
    }
    
    /**
     * Ajusta o IP no padrão para a central ("000.000.000.000").
     * 
     * @param ip
     * @return
     */
    private String getAdjustedIp(String ip){
    	String adjustedIp = "";
    	
    	String[] parts = ip.split("\\.");
    	
    	for(String s: parts){
    		// Octets shorter than 3 chars are padded to 3 with zeros. Longer parts are kept as
    		// they are.
    		if(s.length() < 3){
    			s = Utils.completeWithZeros(s, 3);
    		}
    		adjustedIp += s + ".";
    	}
    	
    	// Removes the dot added after the last part.
    	adjustedIp = adjustedIp.substring(0, adjustedIp.length() - 1);
    	
    	return adjustedIp;
    }
    
    @Override
    public void generateTipoConexaoEvent(Central central) throws Exception {
	GPRSFacade facade = null;
	try {
	    if(central.getPpaModel() != null && central.getPpaModel().getCmdTipoConexao() != null){
	    	GPRSReceptedData data = new GPRSReceptedData(central.getId(), central.getIdCompany(),
			    String.valueOf(central.getPpaModel().getCmdTipoConexao()), 8, Config.getDefaultPort(), getId());
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.insertGPRSReceptedData(data, central);
	    }
	} catch (Exception e) {
	    throw e;
	} finally {
	    FacadePool.getInstance().returnFacade(facade);
	}
    }

    @Override
    public void processCommand(GPRSReceptedData data) throws ProcessEventException {
    	GPRSFacade facade = null;
	try {
	    // The local centrals list covers every central with the same IMEI. The socket of the first
	    // one that is connected is used.
	    facade = FacadePool.getInstance().borrowGPRSFacade();
	    // Recebe todos para não usar conexão que não está com o cliente
	    // conectado quando tiver duas com o mesmo IMEI
	    List<Central> centrals = facade.getCentralsSameImei(data.getIdCentral(),
		    data.getIdCompany());
	    
	    Socket s = null;
	    
	    for (Central c : centrals) {
			// Testa se ele esta em algum dos sockets
			s = TcpSocketListener.getSocketByIdCentral(c);
			if (s != null) {
			    break;
			}
	    }
	    setSocket(s);

	    // A DOWNLOAD command sends only its header char. Every other command is sent as stored.
	    switch (data.getMessage().charAt(0)) {
	    case DOWNLOAD:
	    	sendResponse(String.valueOf(DOWNLOAD));
	    	break;
	    case PGM_OPENED: 
	    	sendResponse(data.getMessage()); 
	    	break;
	    default:
	    	sendResponse(data.getMessage());
	    	break;
	    }

	} catch (Exception e) {
	    throw new ProcessEventException(e);
	} finally {
	    FacadePool.getInstance().returnFacade(facade);
	}
    }

    public char getEndOfPackage() {
	return END_OF_PACKAGE;
    }

    @Override
    public void closeReader() {
	if (reader != null) {
	    try {
		// Errors on close are ignored, because the connection is being torn down.
		reader.close();
	    } catch (IOException e) {}
	}
    }

    public PPAModel getModel() {
	return model;
    }

    /**
     * Insere um evento nos eventos recusados
     * 
     * @param ev
     *            Evento recusado
     */
    public void sendToRefusedEvents(Event ev) {
	ReceptedDataFacade facade = null;
	try {
	    facade = FacadePool.getInstance().borrowReceptedDataFacade();
	    ReceptedData rd = new ReceptedData();
	    rd.setIdReceptor(Config.getDefaultReceptorType());
	    rd.setPort(getReceptor().getPort());
	    // When the receptor has no company id, the message shows the ALL_FEMALE text instead.
	    String empresa = getReceptor().getCompany() != null && getReceptor().getCompany().getId() != null ? getReceptor().getCompany().getId().toString()
			    : I18NUtils.getString(I18N_A_M.ALL_FEMALE);
	    String msg = I18NUtils.getString(I18N_A_M.COM_IMEI_C_EV_ARGS, new Object[] { empresa, IMEI, ev.getAccount(), ev.getEventCode() });
	    rd.setNotRecognized(msg);
	    logger.info(I18NUtils.getString(I18N_A_M.EVENT_REFUSED_MODULE_NOT_AUTHENTICATED, new Object[] { msg }));
	    // Refused events are stored with type 3.
	    facade.insertRefusedData(rd, 3);
	} catch (Exception e) {
	    logger.error("PRPRO06: " + LogUtils.getExceptionMessage(e));
	} finally {
	    FacadePool.getInstance().returnFacade(facade);
	}
    }
    
    @Override
    public String getMeioComunicacao(){
    	return meioComunicacao;
    }
    
    @Override
    public Byte getNivelSinal() {
    	return nivelSinal;
    }

	@Override
	public void generateSimCardIdentifierCommand(Central central) throws Exception {
		GPRSFacade facade = null;
		try {
			if (central.getPpaModel() != null && central.getPpaModel().getCmdSimCard() != null) {
				GPRSReceptedData data = new GPRSReceptedData(central.getId(), central.getIdCompany(),
						central.getPpaModel().getCmdSimCard(), 8, Config.getDefaultPort(), getId());
				facade = FacadePool.getInstance().borrowGPRSFacade();
				facade.insertGPRSReceptedData(data, central);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	private void handleSimCard(String simCard) {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
	    	// The identifier is kept in memory and written for every central bound to this socket.
	    	this.simCard = simCard;
		    
			facade.updateSimCardIdentifier(getCentralsIds(centrals), simCard);
			
		} catch (Exception e) {
		    logger.error("PPAProtocol.handleSimCard: " + LogUtils.getExceptionMessage(e));
		} finally {
		    if (facade != null) {
		    	FacadePool.getInstance().returnFacade(facade);
		    }
		}
	}
	
	private void updateConnectionStatusForConnectedCentrals(Connection con)
			throws Exception {
		IDAOCentral dao = null;
		try{
			dao = DAOPool.getInstance().borrowDAOCentral(con);
			
			// Uses the centrals bound to this socket, so every central sharing the IMEI is marked
			// connected for each event.
			for(Central c: centrals){
				addNotifiedCentral(c.getId());
				c.setStatusConexaoGPRS(1);
				c.setLastGPRSReception(null);
				dao.updateConnectionStatus(c, true);
			}
		}catch(Exception e){
			logger.error(LogUtils.getExceptionMessage(e));
		}finally{
			DAOPool.getInstance().returnDAO(dao);
		}
	}
	
	private void sendOperatorTypeCommand() {
		try {
			// The waiting flag is set before sending, so the reply is routed to
			// handleTipoOperadora. If the send fails, both flags are cleared, and later replies
			// are handled as callbacks again.
			waitingOperatorType = true;
			pendingOperatorTypeCommand = false;
			sendResponse(model.getCmdOperadora());
		} catch (Exception e) {
			waitingOperatorType = false;
			pendingOperatorTypeCommand = false;
			logger.error("PPAProtocol: erro ao enviar comando de Operadora (na conexao): "
					+ LogUtils.getExceptionMessage(e));
		}
	}
	
	public String buildCommand(MySecurityCommandType commandType, Integer partition) {
		// Only STATUS builds the status query. Every other type builds an arm/disarm command for
		// the given partition.
		if (MySecurityCommandType.STATUS.equals(commandType)) {
			return statusCommand();
		}
		return armDisarmCommand(partition);
	}

	private String statusCommand() {
		// The bytes spell "WS", then 0x00, then "A". The reply ("WS" plus 4 bytes, 6 chars) comes
		// back through the 'W' branch of processInput.
		return new String(new byte[] { 0x57, 0x53, 0x00, 0x41 });
	}

	private String armDisarmCommand(Integer partition) {
		// The partition is truncated to one byte, so values above 127 wrap. A null partition fails
		// here.
		return new String(new byte[] { 0x57, 0x45, partition.byteValue(), 0x41 });
	}

	/**
	 * Trata a resposta de status (WS): os bytes 2 a 5 trazem, bit a bit, as
	 * partições habilitadas, armadas, prontas e com memória.
	 * 
	 * @param input
	 */
	private void handleStatusArmDisarmResponse(String input) {

		// Only "WS" replies are decoded. Other 6-char 'W' packets are ignored.
		if ('W' == input.charAt(0) && 'S' == input.charAt(1)) {
			String partitionsEnabled = getBinaryString((byte) input.charAt(2));
			String partitionsArmed = getBinaryString((byte) input.charAt(3));
			String partitionsReady = getBinaryString((byte) input.charAt(4));
			String partitionsMemory = getBinaryString((byte) input.charAt(5));

			getPartitionsStatus(partitionsEnabled, partitionsArmed, partitionsReady, partitionsMemory);

		}
	}

	private final String getBinaryString(byte data) {
		// The mask removes the sign. The result is padded to 8 bits and then reversed, so index 0
		// is bit 0, which is partition 1. For example, 0x05 gives "10100000", meaning partitions 1
		// and 3.
		return StringUtils.reverse(String.format("%8s", Integer.toBinaryString(data & 0xFF)).replace(' ', '0'));
	}

	/**
	 * Partições de 1 a 8. Nesse caso, ao receber todas as informações, serão montadas todas
	 * as 8 partições.
	 * 
	 * @param partitionsEnabled
	 * @param partitionsArmed
	 * @param partitionsReady
	 * @param partitionsMemory
	 */
	private void getPartitionsStatus(String partitionsEnabled, String partitionsArmed, String partitionsReady,
			String partitionsMemory) {
		List<PartitionStatus> partitionsStatus = new ArrayList<PartitionStatus>();

		// Always builds exactly 8 partitions, numbered 1 to 8.
		for (int i = 0; i < 8; i++) {
			char enabled = partitionsEnabled.charAt(i);
			char armed = partitionsArmed.charAt(i);
			char ready = partitionsReady.charAt(i);
			char memory = partitionsMemory.charAt(i);
			
			String pdisabled = StringUtils.EMPTY;
			String pready = StringUtils.EMPTY;
			String pmemory = StringUtils.EMPTY;
			
			if ('0' == enabled) {
				pdisabled = "disabled";
			}

			if ('0' == ready) {
				pready = "not_ready";
			}

			if ('1' == memory) {
				pmemory = "with_memory";
			}
			
			String description = pdisabled + (StringUtils.isNotBlank(pdisabled) ? "_" : "") + pready ;
			
			if(StringUtils.isNotBlank(pmemory)){
				description += (StringUtils.isNotBlank(description) ? "_" : "") + pmemory;
			}

			// The armed flag becomes 0 or 1 through Character.getNumericValue.
			PartitionStatus status = new PartitionStatus(i+1, Character.getNumericValue(armed), null);
			partitionsStatus.add(status);
		}

		// The response is published for ARM, DISARM and STATUS for all centrals on this socket.
		MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstance(centrals,
				partitionsStatus,
				new MySecurityCommandType[] { MySecurityCommandType.ARM, MySecurityCommandType.DISARM, 
						MySecurityCommandType.STATUS}, ReceptorType.PPA);
		
		mySecurityFacade.updateMySecurityResponse(mySecurityResponse);
	}
	
}
