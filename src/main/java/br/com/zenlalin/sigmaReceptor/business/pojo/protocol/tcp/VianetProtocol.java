/*
 * Reads encrypted frames from a TCP socket, decrypts them and dispatches on the first byte: type 2
 * goes to event handling, type 3 to keep-alive handling, and any other type is dropped without a
 * reply. Both handlers read a two-byte hex code from bytes 1–2 and look up the matching centrals,
 * caching the result in the centrals field for later frames. Events from a known code are checked
 * against the central's password, turned into a message string and stored through processEvent.
 * Unknown codes are recorded as authentication failures, and handled frames are answered with an
 * encrypted reply.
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
import br.com.zenlalin.sigmaReceptor.util.Encryptor;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidEventException;
import br.com.zenlalin.util.I18NUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * State held in the fields (cached centrals, last code, failure id, signal level) carries over
 * between processInput calls on the same instance.
 */
public class VianetProtocol extends TcpProtocol {

	/**
	 * Low six bits of byte 13 of the last event frame; stays null until an event has been parsed.
	 */
	private Byte nivelSinal;	
	public static final int ID = 8;
	
	/**
	 * Frame types are compared against the first decrypted byte; OK_EVENT is the first byte of the
	 * event acknowledgement.
	 */
	private final int KEEP_ALIVE = 3;
	private final int EVENT = 2;
	private final byte OK_EVENT = (byte)0X05;
	/**
	 * Stays null until the first lookup. Keep-alive queries only while it is null, but events
	 * query again when it is null or empty.
	 */
	public List<Central> centrals;
	
	private Encryptor encryptor;
    private static final String SENHA_CRIPTOGRAFIA = "CHANGE_ME_KEY_16";
	/**
	 * Hex of frame bytes 1–2, for example 0x1A,0x05 gives "1A05".
	 */
	private String codigoVianet;
	/**
	 * Null until the first failure. It then holds the id returned by
	 * updateGPRSAutenticationFailures and is sent back with each later failure, so the same record
	 * is updated.
	 */
	public Long idAutenticationFailure = null;
		
	public VianetProtocol(){
		super();
		// Both constructors build the encryptor with the same key, so decrypt and encrypt on this
		// instance match.
		encryptor = new Encryptor(SENHA_CRIPTOGRAFIA);
	}
	
	public VianetProtocol(TcpReceptor receptor){
		super(receptor);
		encryptor = new Encryptor(SENHA_CRIPTOGRAFIA);
	}
	
	@Override
	public void processInput() throws InvalidEventException, IOException {		
		try {			
			byte[] data = readInput();
			// The type byte is only meaningful after decryption.
			byte[] decryptData = encryptor.decrypt(data);
			logDado("Dado recebido", decryptData);
			switch (decryptData[0]) {
			case EVENT:
				handleEvent(decryptData);
				break;
			case KEEP_ALIVE:
				handleKeepAlive(decryptData);
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			logger.error("VianetProtocol.processInput: " + LogUtils.getExceptionMessage(ex));
			throw new IOException();
		}
	}

	@Override
	public Integer getId() {
		return ID;
	}

	/**
	 * Processa o evento recebido, fazendo a decodificacao do mesmo para que possa ser persistido
	 * no BD. O evento vem no formato <EVENTO><PARTICAO><AUX> ou exclusivamente <EVENTO>
	 */
	@Override
	public void processEvent(GPRSReceptedData data) throws SQLException,
			InvalidEventException {
		ReceptedDataFacade facade = null;
		
		try {
			ReceptedData rd = new ReceptedData();
			rd.setData(data.getData());
			rd.setIdCentral(data.getIdCentral());
			rd.setPort(data.getPort());
			rd.setIdReceptor(Config.getDefaultReceptorType());
			//Assume tamanhos dinamicamente, dado que EVENT_CODE e AUX possuem quantidades de digitos variaveis.
			if (data.getMessage().length() > 7) { // EVENT_CODE de 4 digitos.
				rd.setEvent(data.getMessage().substring(0, 4));
				rd.setPartition(data.getMessage().substring(4, 6));
				rd.setAux(data.getMessage().substring(6));
			} else {
				rd.setEvent(data.getMessage().substring(0, 2));
				if (data.getMessage().length() > 2) { //Event.getPartition nao deve ser nulo quando EVENT_CODE de 2 digitos seguido de AUX de 2 digitos.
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
			throw e;
		} catch (Exception e) {
			logger.error("VianetProtocol.processEvent: " + LogUtils.getExceptionMessage(e));
			throw new InvalidEventException();
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}		
	}

	@Override
	public void closeReader() {
		try {
			getSocket().getInputStream().close();
		} catch (IOException e) {
			logger.error("VianetProtocol.closeReader: " + LogUtils.getExceptionMessage(e));
		}
	}

	/**
	 * Reads 10-byte chunks until a read is short or nothing more is available. Length is
	 * (chunks−1)*10 plus the last count, so 23 bytes read as 10,10,3 give 2*10+3 = 23.
	 */
	public byte[] readInput() throws IOException, InvalidEventException{
		byte[] data = null;
		try {
			byte[] buffer = new byte[10];
			int numBytesRead = 0;
			ArrayList<byte[]> listBytes = new ArrayList<byte[]>();

			do {
				buffer = new byte[10];
				numBytesRead = getSocket().getInputStream().read(buffer, 0, 10);
				listBytes.add(buffer);
			} while (numBytesRead == 10 && getSocket().getInputStream().available() > 0);

			// A read of -1 means end of stream, reported as a closed socket.
			if(numBytesRead > -1){
				
				byte[] b;
				data = new byte[(listBytes.size() - 1) * 10 + numBytesRead];
				for(int i = 0; i < listBytes.size() - 1; i++){
					b = listBytes.get(i);
					// Every chunk before the last was a full 10-byte read, because the loop only
					// continues after one.
					System.arraycopy(b, 0, data, i * 10, b.length);
				}
				
				b = listBytes.get(listBytes.size() - 1);
				for(int k = 0; k < numBytesRead; k++){
					data[(listBytes.size() - 1) * 10 + k] = b[k];
				}
				
				return data;
			} else {
				throw new IOException(I18NUtils.getString(I18N_N_Z.SOCKET_HAS_BEEN_CLOSED));
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			// Non-I/O errors, such as a negative array size, are wrapped as InvalidEventException.
			throw new InvalidEventException(e);
		}		
	}
	
	/**
	 * Marks each cached central connected (status 1), clears its last reception and persists that.
	 * It iterates centrals, so callers reach it only after confirming the list is non-empty.
	 */
	private void atualizarKeepAlive(GPRSFacade facade) throws Exception {
		for (Central c : centrals) {
			c.setStatusConexaoGPRS(1);
			c.setLastGPRSReception(null);
			facade.updateConnectionStatus(c, true);
			addInterfaceMessage(I18NUtils.getString(I18N_A_M.KEEP_ALIVE_RECEIVED_VIANET_CODE_ARG, new Object[] {codigoVianet}));
			addInterfaceMessage(I18NUtils.getString(I18N_A_M.ACK_SENT_VIANET_CODE_ARG, new Object[] {codigoVianet}));
		}
	}
	
	private void handleKeepAlive(byte[] data) throws Exception {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			// The lookup runs only once per instance; the company id is null when the receptor has
			// no company.
			if (centrals == null) {
				byte[] b = new byte[2];
				b[0] = data[1];
				b[1] = data[2];				
				codigoVianet = convertByteArrayToHexString(b);
				centrals = facade.getCentralsByImei(codigoVianet,
						getReceptor().getCompany() != null ? getReceptor()
								.getCompany().getId() : null);
			}			
			if (centrals != null && !centrals.isEmpty()) {
				// The current central is identified by the code alone, not by an entry from the
				// looked-up list.
				Central c = new Central();
				c.setId(codigoVianet);				
				setCentral(c);
				GPRSReceptedData dataIdent = new GPRSReceptedData(
						c.getId(), //id da central
						c.getIdCompany(), //id do distribuidor
						"TRUE", //idCentral "IP" formatado para passar na validacao
						0, //evento default
						getReceptor().getPort(), //porta
						getId() //id do protocolo
				);
				processIdentification(dataIdent);
				atualizarKeepAlive(facade);
			} else {
				// Unknown code: the failure record is created or updated and the refusal is shown,
				// but the reply below is still sent.
				GPRSAutenticationFailure failure = new GPRSAutenticationFailure(null,
						getReceptor().getCompany().getId(),
						codigoVianet, Integer.valueOf(3), getReceptor());
				failure.setId(idAutenticationFailure);
				idAutenticationFailure = facade
						.updateGPRSAutenticationFailures(failure, getReceptor()
								.getToUpdateInterface());
				addInterfaceMessage(I18NUtils.getString(I18N_N_Z.VIANET_CODE_REFUSED_ARG, new Object[] {codigoVianet}));
			}
			// The reply echoes the whole decrypted keep-alive frame, for both known and unknown
			// codes.
			sendVianetResponse(data);		
		} catch (Exception e) {
			throw e;
		} finally {
			if (facade != null) {
				FacadePool.getInstance().returnFacade(facade);
			}
		}
	}

	private void handleEvent(byte[] data) throws Exception {
		GPRSFacade facade = null;		
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();			
			
			// Acknowledgement is OK_EVENT followed by the two code bytes, sent on every path that
			// reaches a reply.
			byte[] res = new byte[3];			
			res[0] = OK_EVENT;
			res[1] = data[1];
			res[2] = data[2];
			
			Event event = new Event();
			StringBuilder builder = new StringBuilder();
			builder.append(data[1]).append(data[2]);
			codigoVianet = convertByteArrayToHexString(Arrays.copyOfRange(data, 1, 3));

			if (centrals == null || centrals.isEmpty()) {
				centrals = facade.getCentralsByImei(codigoVianet,
						getReceptor().getCompany() != null ? getReceptor()
								.getCompany().getId() : null);
				}
			
			builder = new StringBuilder();
			// Password is the hex of bytes 3–5 (six digits); account is the hex of bytes 7–8, so
			// byte 6 is skipped.
			String senhaEvento = convertByteArrayToHexString(Arrays.copyOfRange(data, 3, 6));			
			Long idCompany = null;
			if (getReceptor().getCompany() != null) {
				idCompany = getReceptor().getCompany().getId();
			}
			String idCentral = convertByteArrayToHexString(Arrays.copyOfRange(data, 7, 9));
			event.setAccount(idCentral);
			//Definindo quantidade de digitos do codigo do evento.
			BitSet bs = fromByte(data[9]);
			if (bs.get(3)) {
				event.setEventCode(convertByteArrayToHexString(Arrays.copyOfRange(data, 9, 10)));
			} else {
				event.setEventCode(convertByteArrayToHexString(Arrays.copyOfRange(data, 9, 11)));
				event.setPartition(convertByteArrayToHexString(Arrays.copyOfRange(data, 11, 12)));
				event.setAux(convertByteArrayToHexString(Arrays.copyOfRange(data, 12, 14)).substring(0, 3));
			}			
			// Example: byte 0x5F keeps its low six bits, giving a signal level of 31.
			int sc = (int)data[13] & 0x3F;
			try {
				nivelSinal = (byte)sc;					
			} catch(Exception e) {
				logger.error("VianetProtocol: Erro ao obter nivel de sinal celular: "+LogUtils.getExceptionMessage(e));
			}
			// Concatenation feeds processEvent's length split: "1302"+"01"+"001" gives a
			// 9-character message split 4/2/3, while "18" alone takes the "001" defaults there.
			builder = new StringBuilder(event.getEventCode());
			if(event.getPartition() != null){
				builder.append(event.getPartition());
			}
			if(event.getAux() != null){
				builder.append(event.getAux());
			}			
			//chamada para tratar evento
			GPRSReceptedData d = new GPRSReceptedData(idCentral,
					getReceptor().getCompany().getId(), builder.toString(),
					19, getReceptor()
							.getPort(), getId());
			d.setReceptorName(getReceptor().getName());
			// Unknown code: record the failure, store the event as refused and acknowledge,
			// returning before any password check.
			if (centrals == null || centrals.isEmpty()) {
				GPRSAutenticationFailure failure = new GPRSAutenticationFailure(null,
						getReceptor().getCompany().getId(),
						codigoVianet, Integer.valueOf(3), getReceptor());
				failure.setId(idAutenticationFailure);
				idAutenticationFailure = facade
						.updateGPRSAutenticationFailures(failure, getReceptor()
								.getToUpdateInterface());
				addInterfaceMessage(I18NUtils.getString(I18N_N_Z.VIANET_CODE_REFUSED_ARG, new Object[] {codigoVianet}));
				
				sendToRefusedEvents(event);
				sendVianetResponse(res);				
				return;
			}
			
			Central c = new Central();
			c.setId(codigoVianet);
			setCentral(c);
			atualizarKeepAlive(facade);
			
			// Only events whose password matches are stored through processEvent; others go to
			// refused data. Either way the acknowledgement follows.
			if (facade.checkCentralPassword(idCompany, idCentral,
					senhaEvento)) {
				
				processEvent(d);

				String msg = I18NUtils.getString(I18N_N_Z.VIANET_PROTOCOL_EVENT_RECEIVED_ARG, new Object[] {event.toLegendedString()});
				addInterfaceMessage(msg);
				logger.info(msg);
								
			} else {
				String msg = I18NUtils.getString(I18N_A_M.EVENT_REFUSED_INCORRECT_PASSWORD_ARG, new Object[] {event.toLegendedString()});
				addInterfaceMessage(msg);
				sendToRefusedEvents(event);
			}
			sendVianetResponse(res);
		} catch (Exception e) {
			throw e;
		} finally {
			if(facade != null){
				FacadePool.getInstance().returnFacade(facade);	
			}			
		}				
	}

	/**
	 * The reply is encrypted with the same key used to decrypt input; both plain and encrypted
	 * bytes are logged.
	 */
	private void sendVianetResponse(byte[] data) throws Exception {
		byte[] encryptedData = encryptor.encrypt(data);
		logDado("Dado enviado:", data);
		sendByteResponse(encryptedData);
		logDado("Dado enviado (cript):", encryptedData);
	}
	
	@Override
	public Byte getNivelSinal() {
		return nivelSinal;
	}
	
	/**
	 * Index i holds bit i of the byte, least significant first, so 0x08 sets only index 3. Eight
	 * shifts cover the byte even when it is negative.
	 */
	public static BitSet fromByte(byte b) {
	    BitSet bits = new BitSet(8);
	    for (int i = 0; i < 8; i++) {
	        bits.set(i, (b & 1) == 1);
	        b >>= 1;
	    }
	    return bits;
	}
	
	/**
	 * Converte um vetor de bytes para uma string com o equivalente hexadecimal
	 */
	public static String convertByteArrayToHexString(byte[] in) {
		
		byte ch = 0x00;
		int i = 0; 
		if (in == null || in.length <= 0){
			return null;
		}	
			
		String pseudo[] = {"0", "1", "2",
				"3", "4", "5", "6", "7", "8",
				"9", "A", "B", "C", "D", "E",
		"F"};
		
		StringBuffer out = new StringBuffer(in.length * 2);
		
		while (i < in.length) {
			
			ch = (byte) (in[i] & 0xF0);
			ch =(byte)(ch >>> 4);
		
			// For a negative byte such as 0xF0, the unsigned shift sign-extends first, so the cast
			// gives 0xFF. Masking to 0x0F brings it back to 15, a valid index into pseudo.
			ch = (byte) (ch & 0x0F);
	
			out.append(pseudo[ch]);
	
			ch = (byte) (in[i] & 0x0F); 
			
			
			out.append(pseudo[ch]);
			
			i++;
		}
		
		String rslt = new String(out);
		
		
		return rslt;
		
	}
	
	private void logDado(String rotulo, byte[] data){
		StringBuilder sb = new StringBuilder(rotulo).append(": ");
		for(byte b: data){
			sb.append(b).append(",");
		}
		// Bytes are logged as signed decimals; the last character, the trailing comma, is cut off.
		logger.debug(sb.toString().substring(0, sb.toString().length() - 1));
	}
	
	/**
	 * Stores the whole frame's hex as unrecognized data; errors are only logged.
	 */
	public void handleTrash(byte[] data) {
		ReceptedDataFacade fachada = null;
		try {
			fachada = FacadePool.getInstance().borrowReceptedDataFacade();
					
			String input = convertByteArrayToHexString(data);
			
			ReceptedData rd = new ReceptedData();			
			rd.setIdReceptor(Config.getDefaultReceptorType());
			rd.setPort(getReceptor().getPort());
			rd.setNotRecognized(input);
			fachada.insertRefusedData(rd);

		} catch (Exception e) {
			logger.error("PRPRO06: "+LogUtils.getExceptionMessage(e));
		} finally {
			FacadePool.getInstance().returnFacade(fachada);
		}
	}
	
	/**
	 * The company is shown as its id, or the localized "all" label when there is no company.
	 * Errors are logged and swallowed, so the caller still sends its acknowledgement.
	 */
	public void sendToRefusedEvents(Event ev){
		ReceptedDataFacade fachada = null;
		try {			
			fachada = FacadePool.getInstance().borrowReceptedDataFacade();				
			ReceptedData rd = new ReceptedData();			
			rd.setIdReceptor(Config.getDefaultReceptorType());
			rd.setPort(getReceptor().getPort());
			
			String empresa = getReceptor().getCompany() == null || getReceptor().getCompany().getId() == null ? 
					I18NUtils.getString(I18N_A_M.ALL_FEMALE) : 
					getReceptor().getCompany().getId().toString();
						
			rd.setNotRecognized(I18NUtils.getString(I18N_A_M.COM_COD_C_EV_ARGS, new Object[] {empresa, codigoVianet,ev.getAccount(), ev.getEventCode()}));
			fachada.insertRefusedData(rd, 3);
		} catch (Exception e) {
			logger.error("PRPRO06: "+LogUtils.getExceptionMessage(e));
		} finally {
			FacadePool.getInstance().returnFacade(fachada);
		}
	}
}
