/*
 * Relays framed binary messages between a remote programming client (AMT Remoto/Mobile) and the
 * socket of a panel that is already connected. Each thread reads length-prefixed frames and
 * answers the E0, E3, E4 and EA commands itself. It forwards only E7 and E9 frames to the panel
 * socket found through getProtocol. The state shared with other threads is the protocol's
 * Intelbras socket slot: E4 and EA claim it for this thread, and cleanup clears it only while this
 * thread still holds it. E3, E4 or EA must set protocol before anything is forwarded; frames that
 * arrive earlier are dropped.
 */
package br.com.zenlalin.sigmaReceptor.business.programmer;

import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.Intelbras2018Protocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.SocketReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpSocketListener;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.sigmaReceptor.util.exception.CentralNotFoundException;
import br.com.zenlalin.util.I18NUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProgrammerIntelbrasSocket extends Thread {

	Logger LOGGER = LogManager.getLogger();
	
	private Socket socket;
	/**
	 * Set only by a successful E4 link; it decides whether a disconnect is logged as info or as an
	 * error.
	 */
	private boolean connected = false;
	/**
	 * A random id per connection that prefixes every log line, so interleaved sessions can be told
	 * apart.
	 */
	private String connectionId = UUID.randomUUID().toString();

	public ProgrammerIntelbrasSocket(Socket socket) {
		this.socket = socket;
	}

	@Override
	public void run() {
		Intelbras2018Protocol protocol = null;
		String idCentral = "";
		Long idEmpresa = null;
		boolean hasEmpresa = false;
		try {
			while (true) {
				byte[] data = this.readInput();
				String hex = Intelbras2018Protocol.convertByteArrayToHexString(data);
				LOGGER.info(connectionId + " - Received from amt remoto/mobile: " +hex);
				
				// Hex characters 2 to 4 are the second byte, the command; the first byte is the
				// frame length read by readInput.
				String cmd = hex.substring(2, 4);
				if ("E0".equals(cmd)) {
					write(hex);
					continue;
				} else if ("E3".equals(cmd)) {
					// Bytes 3 to 6 hold the account code as ASCII hex. The medium byte is parsed
					// as decimal digits, so "05" gives 5 before it is compared with getMeio().
					idCentral = this.hexToAscii(hex.substring(6, 14));
					if(protocol == null)
						protocol = this.getProtocol(idCentral, null, false);
					if (protocol == null){
						// The reply variants differ in their third byte: 01 when the account is
						// found and the medium matches, 00 otherwise.
						write("02E3001E");
						continue;
					}
					int meio = Integer.valueOf(hex.substring(4, 6));
					if(meio == protocol.getMeio()){
						write("02E3011F");
						continue;
					}else{
						write("02E3001E");
						continue;
					}

				} else if ("E4".equals(cmd)) {
					idCentral = this.hexToAscii(hex.substring(6, 14));
					if(protocol == null)
						protocol = this.getProtocol(idCentral, null, false);
					if (protocol == null) {
						LOGGER.info(connectionId + " - IntelbrasSocket: Nao achou a conta para linkar " + idCentral);
						write("02E40019");
						continue;
					} else {
						int meio = Integer.valueOf(hex.substring(4, 6));
						// Links only if no other client already holds the protocol's slot and the
						// medium matches; otherwise the slot is left untouched.
						if (protocol.getIntelbrasSocket() == null && meio == protocol.getMeio()) {
							write("02E40118");
							protocol.setIntelbrasSocket(this);
							connected = true;
							LOGGER.info(connectionId + " - IntelbrasSocket: Conectando Intelbras AMT Remoto na conta "+idCentral);
						} else {
							LOGGER.info(connectionId + " - IntelbrasSocket: Central com meio diferente "
									+ idCentral + " meio:" + protocol.getMeio() +
									" exists protocol:" + (protocol.getIntelbrasSocket() != null));
							write("02E40019");
							continue;
						}
					}

				} else if ("EA".equals(cmd)) {
					// The whole frame is turned into ASCII, and the characters from index 2 up to
					// the last one, which is excluded, are parsed as the company id. A non-numeric
					// body throws, and the generic catch ends the session.
					String companyAscii = this.hexToAscii(hex);
					idEmpresa = Long.parseLong(companyAscii.substring(2, companyAscii.length()-1));
					protocol = this.getProtocol(idCentral, idEmpresa, true);
					if (protocol == null){
						this.socket.close();
						throw new IOException(connectionId + " - INTELBRAS: Connection not found for Central: "+ idCentral + ", Empresa: " + idEmpresa);
					} else {
						hasEmpresa = true;
						protocol.setIntelbrasSocket(this);
					}
					write("02EA0116");
					continue;
				}
				
				// Forwarding needs both a resolved protocol and a live panel socket; any other
				// frame is dropped silently by the continue below.
				if (("E7".equals(cmd) || "E9".equals(cmd)) && protocol != null && protocol.getSocket() != null) {
					// verifica se o intelbras movel estah habilitado
					if ("E9".equals(cmd) && !isAmtMobileEnabled(protocol.getCentral())) {
						protocol.setIntelbrasSocket(null);
						this.socket.close();
						throw new IOException(connectionId + " - INTELBRAS: Access through AMT Mobile is not enabled for account " + idCentral);
					}
					
					// Without a company from EA, the lookup is repeated with needCompany true, so
					// an account code that is live under two companies is rejected rather than
					// sent to whichever panel came first.
					if (!hasEmpresa) {
						protocol.setIntelbrasSocket(null);
						protocol = this.getProtocol(idCentral, null, true);
						if (protocol == null) {
							this.socket.close();
							throw new IOException(connectionId + " - IntelbrasSocket: duas centrais com mesmo c\u00f3digo conectados a intelbras");
						} 
						protocol.setIntelbrasSocket(this);
						hasEmpresa = true;
					}

				} else {
					continue;
				}

				LOGGER.info(connectionId + " - Sending from AMT Remoto/Mobile to central: " +hex);
				// The raw received bytes are forwarded unchanged, not the hex string.
				protocol.getSocket().getOutputStream().write(data);
				protocol.getSocket().getOutputStream().flush();
			}
		} catch (IOException e) {
			if (this.connected)
				LOGGER.info(connectionId + " - IntelbrasSocket: Intelbras AMT Remoto desconectado na conta "+idCentral+": "+e.getMessage());
			else
				LOGGER.error(e.getMessage());
		} catch (Exception e) {
			LOGGER.error(connectionId + " - IntelbrasSocket.run: " + LogUtils.getExceptionMessage(e));
		} finally {
			LOGGER.error(connectionId + " - IntelbrasSocket.closing");
			// Clears the slot only if this thread still owns it, so it does not undo a link made
			// by a newer connection.
			if(protocol != null && protocol.getIntelbrasSocket() == this)
				protocol.setIntelbrasSocket(null);
			try {
				if(this.socket != null && !this.socket.isClosed())
					this.socket.getInputStream().close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Encodes the hex string to bytes and sends it; failures are only logged, so the read loop
	 * keeps going after a failed reply.
	 */
	public void write(String hex) {
		try {
			LOGGER.info(connectionId + " - Sending to AMT Remoto/Mobile: "+hex);
			this.socket.getOutputStream().write(Utils.hexToByteArray(hex));
			this.socket.getOutputStream().flush();
		} catch (IOException e) {
			LOGGER.info(connectionId + " - IntelbrasSocket.write: "+e.getMessage());
		}
	}

	/**
	 * The first byte L gives a frame of L+2 bytes in total. For example, a first byte of 3 means
	 * four more bytes are read, for a 5-byte frame. End of stream raises an IOException, which
	 * ends run.
	 */
	private byte[] readInput() throws IOException, Exception {
		try {
			int cint = this.socket.getInputStream().read();
			if (cint < 0)
				throw new IOException(connectionId + " - "+ I18NUtils.getString(I18N_N_Z.SOCKET_HAS_BEEN_CLOSED));
			
			int n = cint + 2;
			byte[] b = { (byte) cint };

			if (n > 0) {
				byte[] data = new byte[n];
				data[0] = b[0];
				// readFully blocks until every remaining byte has arrived, or throws if the stream
				// ends first.
				new DataInputStream(this.socket.getInputStream()).readFully(data, 1, n - 1);
				return data;
			} else {
				byte[] data = new byte[n];
				data[0] = b[0];
				new DataInputStream(this.socket.getInputStream()).readFully(data, 1, n - 1);
				return data;
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Finds panels by account code, optionally filtered by company, and keeps those with a live
	 * receptor that uses Intelbras2018Protocol. Without needCompany it returns the first such
	 * protocol. With needCompany it scans them all and returns null if a later match belongs to a
	 * different company. A missing central also yields null, and the borrowed facade is always
	 * returned.
	 */
	private Intelbras2018Protocol getProtocol(String idCentral, Long companyId, boolean needCompany){
		GPRSFacade facade = null;
		try {
			Intelbras2018Protocol protocol = null;
			facade = FacadePool.getInstance().borrowGPRSFacade();
			List<Central> centrais = facade.getCentralsById(idCentral, companyId);
			for(Central c : centrais){
				SocketReceptor socketReceptor = TcpSocketListener.getSocketReceptorByCentral(c);
				if(socketReceptor != null && socketReceptor.getProtocol() instanceof Intelbras2018Protocol){
					if (protocol == null){
						if(needCompany){
							protocol = (Intelbras2018Protocol)socketReceptor.getProtocol();
						}else{
							return (Intelbras2018Protocol)socketReceptor.getProtocol();
						}
					} else if(!c.getIdCompany().equals(protocol.getCentral().getIdCompany())){
						LOGGER.error(connectionId + " - IntelbrasSocket.getProtocol: duas centrais com mesmo c\u00f3digo conectados a intelbras");
						return null;
					}
				}
			}
			return protocol;
		} catch(CentralNotFoundException ex){
			LOGGER.error(connectionId + " - IntelbrasSocket.getProtocol: central n\u00e3o encontrada");
			return null;
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Turns each pair of hex digits into one character; for example, "3132" becomes "12".
	 */
	private String hexToAscii(String hex) throws NumberFormatException {
		String idCentral = "";
		for (int i = 0; i < hex.length(); i += 2) {
			idCentral += (char) Integer.parseInt(hex.substring(i, i + 2), 16);
		}
		return idCentral;
	}
	
	/**
	 * Borrows a pooled facade only for this query and returns it in every case; exceptions
	 * propagate to run.
	 */
	private boolean isAmtMobileEnabled(Central central) throws Exception {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			return facade.isAmtMobileEnabled(central);
		} catch (Exception ex) {
			throw ex;
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}
}
