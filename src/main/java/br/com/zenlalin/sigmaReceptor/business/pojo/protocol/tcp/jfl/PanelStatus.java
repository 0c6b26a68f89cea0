/*
 * Holds one panel status snapshot: a message text, partition states, PGM states and zones. The
 * three lists start empty, never null, so callers can add to them straight away. The getters
 * return the stored lists themselves, so changes made through them show in this object. Each
 * setter swaps in the caller's list by reference. messages stays null until setMessages is called.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.PgmStatus;

import java.util.ArrayList;
import java.util.List;

public class PanelStatus {

    private String messages;
    private List<PartitionStatus> partitionsStatus = new ArrayList<>();
    private List<PgmStatus> pgmStatus = new ArrayList<>();
    private List<GPRSZone> zones;

    public PanelStatus() {
        this.zones = new ArrayList<>();
    }

    public String getMessages() {
        return messages;
    }

    public void setMessages(String messages) {
        this.messages = messages;
    }

    public List<PartitionStatus> getPartitionsStatus() {
        return partitionsStatus;
    }

    public void setPartitionsStatus(List<PartitionStatus> partitionsStatus) {
        this.partitionsStatus = partitionsStatus;
    }

    public List<PgmStatus> getPgmStatus() {
        return pgmStatus;
    }

    public void setPgmStatus(List<PgmStatus> pgmStatus) {
        this.pgmStatus = pgmStatus;
    }

    public void setZones(List<GPRSZone> zones) {
        this.zones = zones;
    }

    public List<GPRSZone> getZones() {
        return zones;
    }

}
