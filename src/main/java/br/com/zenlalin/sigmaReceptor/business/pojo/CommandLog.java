/*
 * Ties a command text to the list of panels it was sent to and reports the acting user. The user's
 * id, login and name are not stored; each getter reads them from ReceptorsUI.getUsuarioGprs() at
 * call time.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo;

import br.com.zenlalin.sigmaReceptor.view.ReceptorsUI;

import java.util.List;

public class CommandLog {
	private List<Central> central;
	private String txCommando;
		
	public List<Central> getCentral() {
		return central;
	}
	public void setCentral(List<Central> central) {
		this.central = central;
	}
	public String getTxCommando() {
		return txCommando;
	}
	public void setTxCommando(String txCommando) {
		this.txCommando = txCommando;
	}
	/**
	 * Throws NullPointerException if getUsuarioGprs() returns null, because its result is
	 * dereferenced directly.
	 */
	public Long getIdPessoa() {
		return ReceptorsUI.getUsuarioGprs().getId();
	}
		
	public String getLoginPessoa() {
		return ReceptorsUI.getUsuarioGprs().getLoginUsuario();
	}
	
	public String getNomePessoa() {
		return ReceptorsUI.getUsuarioGprs().getNomeColaborador();
	}
	
}
