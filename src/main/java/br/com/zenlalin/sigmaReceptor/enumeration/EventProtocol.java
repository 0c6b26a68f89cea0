/*
 * Contact ID and SIA event protocols, each carrying a numeric protocol id exposed through
 * getProtocolId.
 */
package br.com.zenlalin.sigmaReceptor.enumeration;

public enum EventProtocol {

    CONTACT_ID(2), SIA(3);

    private int protocolId;

    EventProtocol(int protocolId) {
        this.protocolId = protocolId;
    }

    public int getProtocolId() {
        return this.protocolId;
    }
}
