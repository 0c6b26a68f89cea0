/*
 * Groups the four lists of the system status: partitions, PGMs, troubles and raw events.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.griffon.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SystemStatus {

    private Partition[] partitionList;

    private Pgm[] pgmList;

    /**
     * Declared as Object[], so Jackson fills each event with generic maps, lists, strings or
     * numbers rather than a typed class.
     */
    private Object[] eventList;

    private Trouble[] troubleList;

    public Partition[] getPartitionList() {
        return partitionList;
    }

    public Pgm[] getPgmList() {
        return pgmList;
    }

    public Trouble[] getTroubleList() {
        return troubleList;
    }

    public Object[] getEventList() {
        return eventList;
    }
}
