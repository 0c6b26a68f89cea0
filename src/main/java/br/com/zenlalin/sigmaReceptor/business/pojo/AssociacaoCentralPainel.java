/*
 * Plain holder of one central-to-port association: the four-argument constructor fills client id,
 * port, password and connection flag, and id stays null until setId assigns it.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo;

/**
 * Association of a central with a ViaWeb panel port (ASSOC_CENTRAL_PAINEL).
 */
public class AssociacaoCentralPainel {

	private Long id;
	private Long idCliente;
	private Integer porta;
	private String senha;
	private boolean conectado;

	public AssociacaoCentralPainel() {
	}

	/**
	 * Leaves id null; conectado can only be given here, since the class has no setter for it.
	 */
	public AssociacaoCentralPainel(Long idCliente, Integer porta, String senha, boolean conectado) {
		this.idCliente = idCliente;
		this.porta = porta;
		this.senha = senha;
		this.conectado = conectado;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getIdCliente() {
		return idCliente;
	}

	public void setIdCliente(Long idCliente) {
		this.idCliente = idCliente;
	}

	public Integer getPorta() {
		return porta;
	}

	public void setPorta(Integer porta) {
		this.porta = porta;
	}

	public String getSenha() {
		return senha;
	}

	public void setSenha(String senha) {
		this.senha = senha;
	}

	public boolean isConectado() {
		return conectado;
	}
}
