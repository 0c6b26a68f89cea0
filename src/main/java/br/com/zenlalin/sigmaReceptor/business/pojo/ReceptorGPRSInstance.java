/*
 * Mutable record of one receiver instance, built empty for the setters, from its four identifying
 * values, or as a copy of another instance.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo;

/**
 * A running receiver process (RECEPTOR_GPRS_INSTANCE); hashId is the hash of its MAC address.
 */
public class ReceptorGPRSInstance {

	private String hashId;
	private String hostname;
	private String mac;
	private boolean status;
	private UsuarioGprs usuarioGprs;

	public ReceptorGPRSInstance() {
	}

	/**
	 * Leaves status at false; the copy constructor below keeps the source's status instead.
	 */
	public ReceptorGPRSInstance(String hashId, String hostname, String mac, UsuarioGprs usuarioGprs) {
		this.hashId = hashId;
		this.hostname = hostname;
		this.mac = mac;
		this.usuarioGprs = usuarioGprs;
	}

	/**
	 * Shallow copy: the new instance refers to the same UsuarioGprs object as other, so changes
	 * made through that object show in both.
	 */
	public ReceptorGPRSInstance(ReceptorGPRSInstance other) {
		this(other.hashId, other.hostname, other.mac, other.usuarioGprs);
		this.status = other.status;
	}

	public String getHashId() {
		return hashId;
	}

	public void setHashId(String hashId) {
		this.hashId = hashId;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public UsuarioGprs getUsuarioGprs() {
		return usuarioGprs;
	}

	public void setUsuarioGprs(UsuarioGprs usuarioGprs) {
		this.usuarioGprs = usuarioGprs;
	}
}
