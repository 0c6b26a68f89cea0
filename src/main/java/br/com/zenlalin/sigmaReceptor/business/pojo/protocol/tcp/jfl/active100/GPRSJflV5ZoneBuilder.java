/*
 * Builds a GPRSZone from a zone number, one JFLActiveV5ZoneStatus and an inhibit permission. The
 * single status is spread over nine boolean flags, so for a non-null status exactly one flag is
 * true. A null status leaves all nine false. build returns the same zone instance on every call,
 * so changes to it show through every reference.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.GPRSZone;

public class GPRSJflV5ZoneBuilder {

    private final GPRSZone zone;

    public GPRSJflV5ZoneBuilder(int numZone, JFLActiveV5ZoneStatus status, boolean permissionToInhibit) {
        this.zone = new GPRSZone();
        zone.setNumber(numZone);
        resolveStatus(status, permissionToInhibit);
    }

    private void resolveStatus(JFLActiveV5ZoneStatus status, boolean permissionToInhibit) {
        zone.setTriggered(status == JFLActiveV5ZoneStatus.TRIGGERING);
        zone.setInhibited(status == JFLActiveV5ZoneStatus.INHIBITED);
        // OPENED and CLOSED are separate states, so a zone reported as DISARMED has both isOpened
        // and isClosed false.
        zone.setOpened(status == JFLActiveV5ZoneStatus.OPENED);
        zone.setDisarmed(status == JFLActiveV5ZoneStatus.DISARMED);
        zone.setShortCircuit(status == JFLActiveV5ZoneStatus.SHORT_CIRCUIT);
        zone.setLowBattery(status == JFLActiveV5ZoneStatus.LOW_BATTERY);
        zone.setNoCommunication(status == JFLActiveV5ZoneStatus.NO_COMMUNICATION);
        zone.setOpenedTamper(status == JFLActiveV5ZoneStatus.OPEN_TAMPER);
        zone.setClosed(status == JFLActiveV5ZoneStatus.CLOSED);
        // This flag is independent of status, so an INHIBITED zone can still carry
        // permissionToInhibit false.
        zone.setPermissionToInhibit(permissionToInhibit);
    }

    public GPRSZone build() {
        return zone;
    }

}
