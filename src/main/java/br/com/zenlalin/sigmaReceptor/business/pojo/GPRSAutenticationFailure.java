/*
 * Records one failed GPRS authentication: the account and IMEI involved, the company, port,
 * receptor type and connection status, plus a numeric failure code. The code maps to a translated
 * description. The connection status is shown with its sign flipped for UDP receptors, and
 * canDisconnect checks that shown value. Two records are equal when their IMEI and account match,
 * and hashCode uses the same two fields.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.Receptor;
import br.com.zenlalin.sigmaReceptor.enumeration.CommunicationProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.DateUtils;
import br.com.zenlalin.util.I18NUtils;

import java.util.Date;
import java.util.Objects;

public class GPRSAutenticationFailure {

    /**
     * Failure codes stored in type; getFailureDescription maps each of these seven values to a
     * message and any other value to an empty string.
     */
    public static final int UNKNOWN_IMEI = 1;
    public static final int UNKNOWN_CENTRAL = 2;
    public static final int INCORRECT_IMEI_OR_CENTRAL = 3;
    public static final int INCORRECT_CENTRAL_OR_PASSWORD = 4;
    public static final int IMEI_NOT_SENT = 5;
    public static final int INVALID_EVENT_ACCOUNT = 6;
    public static final int DUPLICATED_CENTRAL = 7;
    
    
    private Long id;
    private String idCentral;
    private Long idCompany;
    private String companyName;
    private String imei;
    private Date lastConectionTime;
    private Integer type;
    private Integer port;
    private String receptorName;
    private Integer connectionStatus;

    /**
     * Not part of equals or hashCode, so toggling it never changes how the record is matched.
     */
    private boolean selected;

    private ReceptorType receptorType;

    public ReceptorType getReceptorType() {
        return receptorType;
    }

    public void setReceptorType(ReceptorType receptorType) {
        this.receptorType = receptorType;
    }
    
    private ReceptorGPRSInstance receptorGRPSInstance;

    public GPRSAutenticationFailure() {
    }

    /**
     * Port and receptor type are taken from the receptor only when one is given; with null, both
     * stay null, and lastConectionTime, connectionStatus and the instance are left for setters.
     */
    public GPRSAutenticationFailure(String idCentral, Long idCompany, String imei, Integer type, Receptor receptor) {
        this.idCentral = idCentral;
        this.imei = imei;
        this.type = type;
        this.idCompany = idCompany;

        if (receptor != null) {
            port = receptor.getPort();
            receptorType = receptor.getType();
        }

    }

    public String getIdCentral() {
        return idCentral;
    }

    public void setIdCentral(String idCentral) {
        this.idCentral = idCentral;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public Date getLastConectionTime() {
        return lastConectionTime;
    }

    public void setLastConectionTime(Date lastConectionTime) {
        this.lastConectionTime = lastConectionTime;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getReceptorName() {
        return receptorName;
    }

    public void setReceptorName(String receptorName) {
        this.receptorName = receptorName;
    }

    /**
     * Returns an empty string when no time is set; otherwise it formats the date with the pattern
     * from the translated DATE_TIME_FORMAT entry.
     */
    public String getFormatedLastConectionTime() {
        String lgr = "";
        if (getLastConectionTime() != null) {
            lgr = DateUtils.dateToString(getLastConectionTime(), I18NUtils.getString(I18N_A_M.DATE_TIME_FORMAT));
        }
        return lgr;
    }

    /**
     * Switching on the boxed type unboxes it, so type must be set before this is called.
     */
    public String getFailureDescription() {
        switch (getType()) {
            case UNKNOWN_IMEI:
                return I18NUtils.getString(I18N_A_M.IMEI_NOT_REGISTERED);
            case UNKNOWN_CENTRAL:
                return I18NUtils.getString(I18N_A_M.ACCOUNT_NOT_REGISTERED);
            case INCORRECT_IMEI_OR_CENTRAL:
                return I18NUtils.getString(I18N_A_M.INCORRECT_IMEI_OR_ACCOUNT);
            case INCORRECT_CENTRAL_OR_PASSWORD:
                return I18NUtils.getString(I18N_A_M.INCORRECT_ACCOUNT_OR_PASSWORD);
            case IMEI_NOT_SENT:
                return I18NUtils.getString(I18N_A_M.IMEI_NOT_INFORMED);
            case INVALID_EVENT_ACCOUNT:
                return I18NUtils.getString(I18N_A_M.INVALID_EVENT_ACCOUNT);
            case DUPLICATED_CENTRAL:
                return I18NUtils.getString(I18N_A_M.DUPLICATED_ACCOUNTS);
            default:
                return "";
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GPRSAutenticationFailure) {
            GPRSAutenticationFailure failure = (GPRSAutenticationFailure) obj;
            // A null IMEI matches only another null IMEI; one null and one set leaves this false.
            boolean imeiIsEqual = false;

            if (imei == null && failure.getImei() == null) {
                imeiIsEqual = true;
            } else if (imei != null & failure.getImei() != null) {
                imeiIsEqual = this.getImei().equals(failure.getImei());
            }
            // The account follows the same rule: both null match, both set compare by equals, and
            // one null against one set falls through to false.
            if (imeiIsEqual) {
                if (idCentral == null && failure.getIdCentral() == null) {
                    return true;
                }
                if (getIdCentral() != null && failure.getIdCentral() != null) {
                    return  getIdCentral().equals(failure.getIdCentral());
                }
            }
        }
        return false;

    }

    @Override
    public int hashCode() {
        // Uses exactly the fields that equals compares, so equal records always share a hash.
        int hash = 5;
        hash = 43 * hash + Objects.hashCode(this.idCentral);
        hash = 43 * hash + Objects.hashCode(this.imei);
        return hash;
    }

    public Integer getConnectionStatus() {
        return connectionStatus;
    }
    
    /**
     * Unboxes connectionStatus and needs a receptor type. For UDP receptors the sign is flipped,
     * so a stored 1 becomes -1, while other protocols return the value as stored.
     */
    public Integer getConnectionStatusForVisualization() {
        int status = getConnectionStatus();
        if (getReceptorType().getCommunicationProtocol() == CommunicationProtocol.UDP) {
            status *= -1;
        }
        return status;
    }

    public void setConnectionStatus(Integer connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Long getIdCompany() {
        return idCompany;
    }

    public void setIdCompany(Long idCompany) {
        this.idCompany = idCompany;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public ReceptorGPRSInstance getReceptorGRPSInstance() {
        return receptorGRPSInstance;
    }

    public void setReceptorGRPSInstance(ReceptorGPRSInstance receptorGRPSInstance) {
        this.receptorGRPSInstance = receptorGRPSInstance;
    }

    public void setReceptorGPRSInstanceAttributes(ReceptorGPRSInstance receptorGPRSInstance) {
       // Stores a new ReceptorGPRSInstance built from the argument, whereas
       // setReceptorGRPSInstance keeps the caller's object itself.
       this.receptorGRPSInstance = new ReceptorGPRSInstance(receptorGPRSInstance);
    }
    /**
     * True only for non-VIAWEB receptors whose shown status is 1, that is, a stored 1 on a non-UDP
     * receptor or a stored -1 on a UDP one.
     */
    public boolean canDisconnect(){
        return getReceptorType() != ReceptorType.VIAWEB && this.getConnectionStatusForVisualization() == 1;
    }
}
