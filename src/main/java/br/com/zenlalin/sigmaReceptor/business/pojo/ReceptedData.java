/*
 * Holds one received event with its account, event code, partition, auxiliary text, receptor,
 * port, company and customer, plus optional fields for linear records and an extended id.
 * getReceived rebuilds the received line from those parts, or returns the raw unrecognised text
 * when that is set. Two other methods build short labels from the same fields.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.util.I18NUtils;

import java.util.Date;

public class ReceptedData {

    private Long id;
    private Date data;
    private Integer idReceptor;
    private Integer port;
    private String idCentral;
    private String event;
    /**
     * Part of the line rebuilt in getReceived, but left out of toLegendedString.
     */
    private String partition;
    private String aux;
    /**
     * When this is non-null, getReceived returns it in place of the rebuilt line.
     */
    private String notRecognized;
    private String receptorName;
    private Long idCompany;
    /**
     * Starts at 2 and keeps that value unless setProtocol changes it.
     */
    private Integer protocol = 2;
    private Long idCustomer;
    private String system5UniqueId; //Se é uma recebida do Sistema5, ficará a informação do Id Estendido aqui
    private String user;

    /**
     * The linear fields are only stored and read back here; no method in this class uses them to
     * build any text.
     */
    private boolean linear;
    private String linearBlock;
    private int linearUnity;
    private String linearSerial;
    private String linearCommand;

    public boolean isLinear() {
        return linear;
    }

    public void setLinear(boolean linear) {
        this.linear = linear;
    }

    public String getLinearCommand() {
        return linearCommand;
    }

    public void setLinearCommand(String linearCommand) {
        this.linearCommand = linearCommand;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getLinearBlock() {
        return linearBlock;
    }

    public void setLinearBlock(String linearBlock) {
        this.linearBlock = linearBlock;
    }

    public int getLinearUnity() {
        return linearUnity;
    }

    public void setLinearUnity(int linearUnity) {
        this.linearUnity = linearUnity;
    }

    public String getLinearSerial() {
        return linearSerial;
    }

    public void setLinearSerial(String linearSerial) {
        this.linearSerial = linearSerial;
    }

    public String getReceptorName() {
        return receptorName;
    }

    public void setReceptorName(String receptorName) {
        this.receptorName = receptorName;
    }

    public Long getIdCompany() {
        return idCompany;
    }

    public void setIdCompany(Long idCompany) {
        this.idCompany = idCompany;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getData() {
        return data;
    }

    public void setData(Date data) {
        this.data = data;
    }

    /**
     * A set notRecognized value always wins. Otherwise the fixed prefix "50FF 18" is followed by
     * account, event, partition and aux with no separators. For example, "1234", "E130", "01" and
     * "005" give "50FF 181234E13001005", and a null part appears as "null".
     */
    public String getReceived() {
        if (this.getNotRecognized() == null) {
            return "50FF 18" + this.getIdCentral() + this.getEvent() + this.getPartition() + this.getAux();
        } else {
            return this.getNotRecognized();
        }
    }

    public String getIdCentral() {
        return idCentral;
    }

    public void setIdCentral(String idCentral) {
        this.idCentral = idCentral;
    }

    public String getAux() {
        return aux;
    }

    public void setAux(String aux) {
        this.aux = aux;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getPartition() {
        return partition;
    }

    public void setPartition(String partition) {
        this.partition = partition;
    }

    public Integer getIdReceptor() {
        return idReceptor;
    }

    public void setIdReceptor(Integer idReceptor) {
        this.idReceptor = idReceptor;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getNotRecognized() {
        return notRecognized;
    }

    public void setNotRecognized(String notRecognized) {
        this.notRecognized = notRecognized;
    }

    public Integer getProtocol() {
        return protocol;
    }

    public void setProtocol(Integer protocol) {
        this.protocol = protocol;
    }

    /**
     * Leaves out the partition; with the values above it gives "C:1234 E:E130 A:005".
     */
    public String toLegendedString() {
        String legendedString = "C:" + this.getIdCentral() + " E:" + this.getEvent() + " A:" + this.getAux();
        return legendedString;

    }

    public Long getIdCustomer() {
        return idCustomer;
    }

    public void setIdCustomer(Long idCustomer) {
        this.idCustomer = idCustomer;
    }

    /**
     * Builds "E: <company> C: <account>" as one argument for the translated ACCOUNT_NOT_FOUND
     * message; a null company shows as the translated ALL_FEMALE text.
     */
    public String getAccountAndCompanyDescription() {
        String arg = "E: " + (this.getIdCompany() == null ? I18NUtils.getString(I18N_A_M.ALL_FEMALE) : this.getIdCompany().toString());
        arg += " C: " + this.getIdCentral();
        return I18NUtils.getString(I18N_A_M.ACCOUNT_NOT_FOUND, new Object[]{arg});
    }

    public String getSystem5UniqueId() {
        return system5UniqueId;
    }

    public void setSystem5UniqueId(String system5UniqueId) {
        this.system5UniqueId = system5UniqueId;
    }

}
