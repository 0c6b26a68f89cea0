/*
 * Status area for the SIM card numbered 0, handing 0 to the shared SIM card status decoding.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

public class PegasusV2M2SSimCard0Status extends PegasusV2M2SSimCardStatus {
    public PegasusV2M2SSimCard0Status(byte[] content) {
        super(content, 0);
    }
}
