/*
 * Holds a second flat, mutable group of configuration values, each field with a matching getter
 * and setter and no logic of its own. The int fields start at 0, the booleans at false, and the
 * Integer and String fields at null. Values pass through unchanged: nothing is parsed,
 * range-checked or checked against another field.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo;

public class TOConfig {

	private String keepAliveFailureEvent;
	private String keepAliveRestoreEvent;
	/**
	 * Primitive ints: a value that was never set reads 0, the same as one explicitly set to 0, so
	 * 0 cannot mark an unset value for these fields.
	 */
	private int flRestoreKeepAlive;
	private int flKeepAlive;
	/**
	 * Each enable flag and its companion value are stored separately, so setting the flag true
	 * does not require or check that the matching String is non-null.
	 */
	private boolean habilitarSenhaGlobalComandoIntelbras;
	private String senhaGlobalComandoIntelbras;
	private boolean habilitarSenhaGlobalComandoVetti;
	private String senhaGlobalComandoVetti;
	/**
	 * Both are primitive ints with no range check, so negative values are stored as given.
	 */
	private int pegasusSinalMinimo;
	private int pegasusTimeoutGprs;
	private boolean habilitarConexaoAMTRemoto;
	/**
	 * The port fields are nullable Integer while their enable flags are primitive booleans, so a
	 * flag can be true while its port is still null; unboxing that null into an int throws
	 * NullPointerException.
	 */
	private Integer portaAMTRemoto;
	private boolean habilitarConexaoJFLProgramador;
	private Integer portaJFLProgramador;
	private boolean habilitarConexaoVettiProgramador;
	private Integer portaVettiProgramador;
	/**
	 * URL and address values are kept as raw Strings, and nothing here parses or checks their
	 * format.
	 */
	private String zeusServerUrl;
	private String powerManagerUrl;
	private String ebsOsmIp;
	/**
	 * Unlike the Integer port fields above, this port is a String, so converting it to a number,
	 * for example with Integer.parseInt, is left to the reader, and that call throws
	 * NumberFormatException on non-numeric text.
	 */
	private String ebsOsmPorta;

	public String getKeepAliveFailureEvent() {
		return keepAliveFailureEvent;
	}

	public void setKeepAliveFailureEvent(String keepAliveFailureEvent) {
		this.keepAliveFailureEvent = keepAliveFailureEvent;
	}

	public String getKeepAliveRestoreEvent() {
		return this.keepAliveRestoreEvent;
	}

	public void setKeepAliveRestoreEvent(String keepAliveRestoreEvent) {
		this.keepAliveRestoreEvent = keepAliveRestoreEvent;
	}

	public int getFlRestoreKeepAlive() {
		return this.flRestoreKeepAlive;
	}

	public void setFlRestoreKeepAlive(int flRestoreKeepAlive) {
		this.flRestoreKeepAlive = flRestoreKeepAlive;
	}

	public int getFlKeepAlive() {
		return flKeepAlive;
	}

	public void setFlKeepAlive(int flKeepAlive) {
		this.flKeepAlive = flKeepAlive;
	}

	public boolean isHabilitarSenhaGlobalComandoIntelbras() {
		return habilitarSenhaGlobalComandoIntelbras;
	}

	public void setHabilitarSenhaGlobalComandoIntelbras(boolean habilitarSenhaGlobalComandoIntelbras) {
		this.habilitarSenhaGlobalComandoIntelbras = habilitarSenhaGlobalComandoIntelbras;
	}

	public String getSenhaGlobalComandoIntelbras() {
		return senhaGlobalComandoIntelbras;
	}

	public void setSenhaGlobalComandoIntelbras(String senhaGlobalComandoIntelbras) {
		this.senhaGlobalComandoIntelbras = senhaGlobalComandoIntelbras;
	}

	/**
	 * The getter and setter for pegasusSinalMinimo are not adjacent; the setter comes further
	 * down, after the senha accessors.
	 */
	public int getPegasusSinalMinimo() {
		return pegasusSinalMinimo;
	}

	public boolean isHabilitarSenhaGlobalComandoVetti() {
		return habilitarSenhaGlobalComandoVetti;
	}

	public void setHabilitarSenhaGlobalComandoVetti(boolean habilitarSenhaGlobalComandoVetti) {
		this.habilitarSenhaGlobalComandoVetti = habilitarSenhaGlobalComandoVetti;
	}

	public String getSenhaGlobalComandoVetti() {
		return senhaGlobalComandoVetti;
	}

	public void setSenhaGlobalComandoVetti(String senhaGlobalComandoVetti) {
		this.senhaGlobalComandoVetti = senhaGlobalComandoVetti;
	}

	/**
	 * Setter paired with getPegasusSinalMinimo above; it stores the int as given.
	 */
	public void setPegasusSinalMinimo(int pegasusSinalMinimo) {
		this.pegasusSinalMinimo = pegasusSinalMinimo;
	}

	public int getPegasusTimeoutGprs() {
		return pegasusTimeoutGprs;
	}

	public void setPegasusTimeoutGprs(int pegasusTimeoutGprs) {
		this.pegasusTimeoutGprs = pegasusTimeoutGprs;
	}

	public boolean isHabilitarConexaoAMTRemoto() {
		return habilitarConexaoAMTRemoto;
	}

	public void setHabilitarConexaoAMTRemoto(boolean habilitarConexaoAMTRemoto) {
		this.habilitarConexaoAMTRemoto = habilitarConexaoAMTRemoto;
	}

	public Integer getPortaAMTRemoto() {
		return portaAMTRemoto;
	}

	public void setPortaAMTRemoto(Integer portaAMTRemoto) {
		this.portaAMTRemoto = portaAMTRemoto;
	}

	public boolean isHabilitarConexaoJFLProgramador() {
		return habilitarConexaoJFLProgramador;
	}

	public void setHabilitarConexaoJFLProgramador(boolean habilitarConexaoJFLProgramador) {
		this.habilitarConexaoJFLProgramador = habilitarConexaoJFLProgramador;
	}

	public Integer getPortaJFLProgramador() {
		return portaJFLProgramador;
	}

	public void setPortaJFLProgramador(Integer portaJFLProgramador) {
		this.portaJFLProgramador = portaJFLProgramador;
	}

	public String getZeusServerUrl() {
		return zeusServerUrl;
	}

	public void setZeusServerUrl(String zeusServerUrl) {
		this.zeusServerUrl = zeusServerUrl;
	}

	public boolean isHabilitarConexaoVettiProgramador() {
		return habilitarConexaoVettiProgramador;
	}

	public void setHabilitarConexaoVettiProgramador(boolean habilitarConexaoVettiProgramador) {
		this.habilitarConexaoVettiProgramador = habilitarConexaoVettiProgramador;
	}

	public Integer getPortaVettiProgramador() {
		return portaVettiProgramador;
	}

	public void setPortaVettiProgramador(Integer portaVettiProgramador) {
		this.portaVettiProgramador = portaVettiProgramador;
	}

	public String getPowerManagerUrl() {
		return this.powerManagerUrl;
	}

	public void setPowerManagerUrl(String powerManagerUrl) {
		this.powerManagerUrl = powerManagerUrl;
	}

	public String getEbsOsmIp() {
		return this.ebsOsmIp;
	}

	public void setEbsOsmIp(String ebsOsmIp) {
		this.ebsOsmIp = ebsOsmIp;
	}

	/**
	 * Returns the stored String unchanged, which is null if it was never set.
	 */
	public String getEbsOsmPorta() {
		return this.ebsOsmPorta;
	}

	public void setEbsOsmPorta(String ebsOsmPorta) {
		this.ebsOsmPorta = ebsOsmPorta;
	}

}
