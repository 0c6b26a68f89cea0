/*
 * Decides whether a queued inhibit command took effect by reading one status character per zone
 * from a hex response. It fails as soon as a listed zone has a known status other than INHIBITED.
 * An empty zone list passes.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.validator;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100.JFLActiveV5ZoneStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.queue.validator.ValidatorToNextQueueCommand;

class JFLV5ZoneInhibitedQueueValidator implements ValidatorToNextQueueCommand{

    private final int[] zones;

    public JFLV5ZoneInhibitedQueueValidator(int[] zones) {
        this.zones = zones;
    }
    
    @Override
    public boolean isValidToNextCommand(String hexResponse) {
        System.out.println("SIZE " + hexResponse.length());
        String zoneStatus = getZoneStatusInHex(hexResponse);
        for(int numZone : zones){
            // Zone numbers are 1-based, so zone 1 reads the first status character, which is
            // parsed as a decimal digit. An unmapped code (null) is ignored.
            int hex = Integer.valueOf(String.valueOf(zoneStatus.charAt(numZone -1)));
            JFLActiveV5ZoneStatus status = JFLActiveV5ZoneStatus.valueOfCode(hex);
            if(status != null && !status.equals(JFLActiveV5ZoneStatus.INHIBITED)){
                return false;
            }
        }
        return true;
    }
    
    
    
    public String getZoneStatusInHex(String hexResponse) {
         // Characters 58 to 157 hold the statuses, which is room for 100 zones.
         return hexResponse.substring(58, 158);
    }
    
    
}
