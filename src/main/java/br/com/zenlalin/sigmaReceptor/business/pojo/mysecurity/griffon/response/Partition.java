/*
 * Binds one partition entry of the system status: status, index, name, bell and instant-arm
 * values, plus its zone array and an int array of zone counts, keyed by the default getter names.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.griffon.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Partition {

    private int partitionStatus;

    private int[] avaliableStatus;

    private int partitionIndex;

    private String partitionName;

    private int bellStatus;

    private boolean instantARM;

    private ZoneStatus[] zoneStatus;

    private int[] zoneStatusCount;

    /**
     * Collapses the raw partitionStatus to two values. A raw 1 or 2 returns 0, and every other raw
     * value, 7 included, returns 1; for example, raw 3 gives 1. The raw number itself is never
     * exposed.
     */
    public int getPartitionStatus() {
        switch (partitionStatus) {
            case 1:
            case 2:
                return 0;
            case 7:
                return 1;
            default:
                return 1;
        }
    }

    public int[] getAvaliableStatus() {
        return avaliableStatus;
    }

    public int getPartitionIndex() {
        return partitionIndex;
    }

    public String getPartitionName() {
        return partitionName;
    }

    public int getBellStatus() {
        return bellStatus;
    }

    public boolean isInstantARM() {
        return instantARM;
    }

    /**
     * Arrays come back exactly as parsed, and are null when the key is absent.
     */
    public ZoneStatus[] getZoneStatus() {
        return zoneStatus;
    }

    public int[] getZoneStatusCount() {
        return zoneStatusCount;
    }
}
