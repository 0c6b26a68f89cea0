/*
 * Variant of CommandLog whose user id, login and name are stored fields set by the caller instead
 * of being read from ReceptorsUI. The overrides return the stored values, which are null until
 * set.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo;

public class CommandLogDesktop extends CommandLog {
	private Long idPessoa;
	private String loginPessoa;
	private String nomePessoa;
	
	@Override
	public Long getIdPessoa() {
		return idPessoa;
	}
	public void setIdPessoa(Long idPessoa) {
		this.idPessoa = idPessoa;
	}
	@Override
	public String getLoginPessoa() {
		return loginPessoa;
	}
	public void setLoginPessoa(String loginPessoa) {
		this.loginPessoa = loginPessoa;
	}
	@Override
	public String getNomePessoa() {
		return nomePessoa;
	}
	public void setNomePessoa(String nomePessoa) {
		this.nomePessoa = nomePessoa;
	}
}
