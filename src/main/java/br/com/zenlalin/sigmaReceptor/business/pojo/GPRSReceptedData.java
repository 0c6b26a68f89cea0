/*
 * Holds a GPRS message with its type, port, protocol id and the account it belongs to. The account
 * can be given in three ways: by account id and company, by a partition Central, or by customer
 * id, and each constructor fills only its own route. When a partition Central is present, the
 * account, company and customer getters read from it instead of from the local fields.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.util.I18NUtils;

import java.util.Date;

public class GPRSReceptedData {

    private Integer id;
    private String idCentral;
    private String message;
    private int messageType;
    private Date data;
    private Integer port;
    private Integer idProtocol;
    private Long idCompany;
    private String receptorName;
    private Central centralByPartition; //Se uma mensagem é para uma partição, aqui vai a partição
    private Long idCustomer; //Se a mensagem já está identificada em um cliente, temos o id dele aqui
    /**
     * Set only through its setter; no constructor fills it.
     */
    private String receptorGPRSInstanceId;

    public GPRSReceptedData() {
    }

    /**
     * Leaves centralByPartition and idCustomer null, so the getters return the fields passed here.
     */
    public GPRSReceptedData(String idCentral, Long idCompany, String message, int messageType, Integer port, Integer idProtocol) {
        this.idCentral = idCentral;
        this.message = message;
        this.messageType = messageType;
        this.port = port;
        this.idProtocol = idProtocol;
        this.idCompany = idCompany;
    }

    /**
     * Only the partition is stored; the getters read account, company and customer from it.
     */
    public GPRSReceptedData(Central centralByPartiton, String message, int messageType, Integer port, Integer idProtocol) {
        this.message = message;
        this.messageType = messageType;
        this.port = port;
        this.idProtocol = idProtocol;
        this.centralByPartition = centralByPartiton;
    }
    
    /**
     * No account or company is set here, so getIdCentral and getIdCompany return null unless
     * setters fill them.
     */
    public GPRSReceptedData(Long idCustomer, String message, int messageType, Integer port, Integer idProtocol) {
        this.message = message;
        this.messageType = messageType;
        this.port = port;
        this.idProtocol = idProtocol;
        this.idCustomer = idCustomer;
    }

    public String getReceptorName() {
        return receptorName;
    }

    public void setReceptorName(String receptorName) {
        this.receptorName = receptorName;
    }

    /**
     * When a partition is set, its company wins and the stored idCompany is ignored, even if
     * setIdCompany was called.
     */
    public Long getIdCompany() {
        if (getCentralByPartition() != null) {
            return getCentralByPartition().getIdCompany();

        }
        return idCompany;
    }

    public void setIdCompany(Long idCompany) {
        this.idCompany = idCompany;
    }

    /**
     * Reads the idCentral and idCompany fields directly, not the partition-aware getters; a null
     * company is shown as the translated ALL_FEMALE text.
     */
    @Override
    public String toString() {
        String msg = I18NUtils.getString(I18N_A_M.ACCOUNT_COLON) + idCentral;
        msg += " " + I18NUtils.getString(I18N_A_M.COMPANY_COLON) + " " + (this.idCompany == null ? I18NUtils.getString(I18N_A_M.ALL_FEMALE) : this.idCompany);
        msg += " " + I18NUtils.getString(I18N_A_M.MSG_COLON) + " " + this.message;
        return msg;
    }

    /**
     * Same precedence as getIdCompany: the partition's id if a partition is set, else the stored
     * account id.
     */
    public String getIdCentral() {
        return getCentralByPartition() != null ? getCentralByPartition().getId() : idCentral;
    }

    public void setIdCentral(String idCentral) {
        this.idCentral = idCentral;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public Date getData() {
        return data;
    }

    public void setData(Date data) {
        this.data = data;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getIdProtocol() {
        return idProtocol;
    }

    public void setIdProtocol(Integer idProtocol) {
        this.idProtocol = idProtocol;
    }

    public Central getCentralByPartition() {
        return centralByPartition;
    }

    public void setCentralByPartition(Central centralByPartition) {
        this.centralByPartition = centralByPartition;
    }

    /**
     * Same precedence again: the partition's customer id when a partition is set, else the stored
     * one.
     */
    public Long getIdCustomer() {
        if (getCentralByPartition() != null) {
            return getCentralByPartition().getIdCustomer();

        }
        return idCustomer;
    }

    public void setIdCustomer(Long idCustomer) {
        this.idCustomer = idCustomer;
    }

    public String getReceptorGPRSInstanceId() {
        return receptorGPRSInstanceId;
    }

    public void setReceptorGPRSInstanceId(String receptorGPRSInstanceId) {
        this.receptorGPRSInstanceId = receptorGPRSInstanceId;
    }

}
