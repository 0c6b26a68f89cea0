/*
 * Reports a time synchronization packet received from the server, as a localized MESSAGE area
 * built from the first content byte.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.util.I18NUtils;

/** Pacote de Sincronização de Hora recebido pelo servidor */
public class PegasusV2M2STimeSyncPacketFromServer extends PegasusV2M2SDataArea {

    public PegasusV2M2STimeSyncPacketFromServer(byte[] content) {
        super(content);
    }

    @Override
    public PegasusV2DataAreaType getType() {
        return PegasusV2DataAreaType.MESSAGE;
    }

    @Override
    public String toString() {
        // Only a byte of 1 is shown as time sync; 0 and every other value fall back to unknown.
        String timeSync = I18NUtils.getString(getContent()[0] == 1 ? I18N_N_Z.TIME_SYNC : I18N_N_Z.UNKNOWN_LOWERCASE);
        return I18NUtils.getString(I18N_N_Z.TIME_SYNC_PACKET_FROM_SERVER, timeSync);
    }
}
