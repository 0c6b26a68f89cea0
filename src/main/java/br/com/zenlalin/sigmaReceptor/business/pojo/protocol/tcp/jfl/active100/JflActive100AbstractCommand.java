/*
 * Base for the command classes in this package. It holds the shared one-byte header and a sequence
 * number, which stays 0 until setSequenceNumber is called.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100;

public abstract class JflActive100AbstractCommand {

    /**
     * Header to identify a command {
     */
    protected static byte[] HEADER = {123};
    /**
     * Sequence number control.
     */
    protected int sequenceNumber;

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

}
