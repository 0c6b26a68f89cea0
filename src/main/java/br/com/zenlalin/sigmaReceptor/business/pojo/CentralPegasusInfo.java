/*
 * Carries the three Pegasus settings on their own: the same active flag, minimum signal and GPRS
 * timeout fields that Central holds. It has plain accessors and no logic; the Integer values start
 * null and the flag starts false.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo;

public class CentralPegasusInfo {

	private boolean pegasusAtivo;

	private Integer pegasusSinalMinimo;

	private Integer pegasusTimeoutGprs;
	
	public boolean isPegasusAtivo() {
		return pegasusAtivo;
	}

	public void setPegasusAtivo(boolean pegasusAtivo) {
		this.pegasusAtivo = pegasusAtivo;
	}

	public Integer getPegasusSinalMinimo() {
		return pegasusSinalMinimo;
	}

	public void setPegasusSinalMinimo(Integer pegasusSinalMinimo) {
		this.pegasusSinalMinimo = pegasusSinalMinimo;
	}

	public Integer getPegasusTimeoutGprs() {
		return pegasusTimeoutGprs;
	}

	public void setPegasusTimeoutGprs(Integer pegasusTimeoutGprs) {
		this.pegasusTimeoutGprs = pegasusTimeoutGprs;
	}
}
