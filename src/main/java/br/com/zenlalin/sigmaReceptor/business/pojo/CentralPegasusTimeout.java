/*
 * Pairs a Central with a Pegasus value named pegasusTimeout; both start null and are set through
 * the accessors.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo;

public class CentralPegasusTimeout {

	private Central central;
	private Pegasus pegasusTimeout;

	public Central getCentral() {
		return central;
	}

	public void setCentral(Central central) {
		this.central = central;
	}

	public Pegasus getPegasusTimeout() {
		return pegasusTimeout;
	}

	public void setPegasusTimeout(Pegasus pegasusTimeout) {
		this.pegasusTimeout = pegasusTimeout;
	}
}
