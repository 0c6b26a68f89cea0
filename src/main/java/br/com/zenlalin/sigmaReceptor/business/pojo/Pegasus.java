package br.com.zenlalin.sigmaReceptor.business.pojo;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2EventType;

import java.util.Date;
import java.util.Objects;

/**
 * A Pegasus virtual event (PEGASUS / PEGASUS_CENTRAL), possibly associated with a central
 * (ASSOC_CENTRAL_PEGASUS: date of the last generation). Equal by id.
 */
public class Pegasus {

	private Integer id;
	private String descricao;
	private String evento; // 3-char code, without qualifier
	/**
	 * Holds the code without a qualifier; getEventCodeWithQualifier adds the qualifier.
	 */
	private Integer frequencia; // minutes
	private boolean ativo;
	private Date dataUltimaGeracao;
	private Integer cdCliente;
	private PegasusV2EventType eventType;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public String getEvento() {
		return evento;
	}

	public void setEvento(String evento) {
		this.evento = evento;
	}

	public Integer getFrequencia() {
		return frequencia;
	}

	public void setFrequencia(Integer frequencia) {
		this.frequencia = frequencia;
	}

	public boolean isAtivo() {
		return ativo;
	}

	public void setAtivo(boolean ativo) {
		this.ativo = ativo;
	}

	public Date getDataUltimaGeracao() {
		return dataUltimaGeracao;
	}

	public void setDataUltimaGeracao(Date dataUltimaGeracao) {
		this.dataUltimaGeracao = dataUltimaGeracao;
	}

	public Integer getCdCliente() {
		return cdCliente;
	}

	public void setCdCliente(Integer cdCliente) {
		this.cdCliente = cdCliente;
	}

	public void setEventType(PegasusV2EventType eventType) {
		this.eventType = eventType;
	}

	/**
	 * @return the event code with its Contact-ID qualifier: R for a restore, E for a violation.
	 */
	public String getEventCodeWithQualifier() {
		// Any type other than RESTORE, null included, gives E. evento "130" yields "R130" for a
		// restore and "E130" otherwise; a null evento yields "Enull".
		return (eventType == PegasusV2EventType.RESTORE ? "R" : "E") + evento;
	}

	@Override
	public boolean equals(Object obj) {
		// Only the id counts. Two instances whose id is still null are equal, so a set keeps just
		// one of them.
		return obj instanceof Pegasus && Objects.equals(id, ((Pegasus) obj).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}
}
