package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield.sia;

/**
 * Kind of the SIA block that answers a SIA event.
 */
public enum SiaPacketType {
    ACK,
    NACK
}
