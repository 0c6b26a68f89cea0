/*
 * Holds the mutable state kept for one DSC account: the account text and company id taken from a
 * DscAccountIdentifier, plus a count of initialization commands, the current sequence number,
 * source, sim text, port and time of last reception, each changed through its setter or the
 * counter helpers.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc;

import java.util.Date;

public class DscAccount {

    private String account;
    /**
     * Starts at zero; incrementInitializationCommandCounter adds one on each call and resetCounter
     * sets it back to zero.
     */
    private int initializationCommandCounter = 0;
    private long currentSequenceNumber;
    private int source;
    private Long companyId;
    private String sim;
    private Date lastReceptionTime;
    private Integer port;

    /**
     * Only the account and company id are filled here; the sequence number and source start at
     * zero, and sim, last reception time and port start at null until set.
     */
    public DscAccount(DscAccountIdentifier accountIdentifier) {
        this.account = accountIdentifier.getAccount();
        this.companyId = accountIdentifier.getCompanyId();
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public int getInitializationCommandCounter() {
        return initializationCommandCounter;
    }

    public void setInitializationCommandCounter(int initializationCommandCounter) {
        this.initializationCommandCounter = initializationCommandCounter;
    }

    public long getCurrentSequenceNumber() {
        return currentSequenceNumber;
    }

    public void setCurrentSequenceNumber(long currentSequenceNumber) {
        this.currentSequenceNumber = currentSequenceNumber;
    }

    public void incrementInitializationCommandCounter() {
        setInitializationCommandCounter(getInitializationCommandCounter() + 1);
    }

    public void resetCounter() {
        setInitializationCommandCounter(0);
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public String getSim() {
        return sim;
    }

    public void setSim(String sim) {
        this.sim = sim;
    }

    public Date getLastReceptionTime() {
        return lastReceptionTime;
    }

    public void setLastReceptionTime(Date lastReceptionTime) {
        this.lastReceptionTime = lastReceptionTime;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }
    
}
