/*
 * Plain holder for a response row with id, cdCliente, date, mensagem and tipoReceptora, with
 * accessors and nothing else.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo;

import java.util.Date;

public class GPRSResponse {

    /**
     * All fields are boxed, so each reads as null until it is set.
     */
    private Integer id;
    private Integer cdCliente;
    private Date data;
    private String mensagem;
    private Integer tipoReceptora;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getCdCliente() {
        return cdCliente;
    }

    public void setCdCliente(Integer cdCliente) {
        this.cdCliente = cdCliente;
    }

    public Date getData() {
        return data;
    }

    public void setData(Date data) {
        this.data = data;
    }

    public String getMensagem() {
        return mensagem;
    }

    public void setMensagem(String mensagem) {
        this.mensagem = mensagem;
    }

    public Integer getTipoReceptora() {
        return tipoReceptora;
    }

    public void setTipoReceptora(Integer tipoReceptora) {
        this.tipoReceptora = tipoReceptora;
    }

    /**
     * Shows only the id; it calls id.toString(), so id must be set before this object is printed
     * or logged.
     */
    @Override
    public String toString() {
        return id.toString();

    }

}
