/*
 * Tracks one queued command: the data to send, when it was queued and whether a reply came back.
 * isTimeOver tells when the wait has run out.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo;

import java.util.Date;

public class IntelbrasComandQueue {
    
    /**
     * Wait time in milliseconds, which is ten seconds.
     */
    private static final int DELAY = 10000;
    
    private GPRSReceptedData commandToSend;
    
    private Date queueCreateDate;
       
    private boolean responseReceived;

    public GPRSReceptedData getCommandToSend() {
        return commandToSend;
    }

    public void setCommandToSend(GPRSReceptedData commandToSend) {
        this.commandToSend = commandToSend;
    }

    public Date getQueueCreateDate() {
        return queueCreateDate;
    }

    public void setQueueCreateDate(Date queueCreateDate) {
        this.queueCreateDate = queueCreateDate;
    }

    public boolean isResponseReceived() {
        return responseReceived;
    }
    
    /**
     * The test is strictly greater: queued at t and checked at t+10000 is not over, but at t+10001
     * it is. queueCreateDate must be set first.
     */
    public boolean isTimeOver(){
        Long now = new Date().getTime();
        Long createdDate = queueCreateDate.getTime();
        return now - createdDate > DELAY;
                
    }

    public void setResponseReceived(boolean responseReceived) {
        this.responseReceived = responseReceived;
    }
      
}
