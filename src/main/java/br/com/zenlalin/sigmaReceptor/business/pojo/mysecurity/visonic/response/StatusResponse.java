package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.visonic.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Read-only view of the panel status reply: connection flag, exit delay text and the partitions
 * array. Unknown JSON keys are ignored, and the three annotated keys use snake_case names.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StatusResponse {
    @JsonProperty("is_connected")
    private boolean isConnected;
    @JsonProperty("exit_delay")
    private String exitDelay;
    @JsonProperty("partitions")
    private Partition[] partitionList;

    public boolean isConnected() {
        return isConnected;
    }

    public String getExitDelay() {
        return exitDelay;
    }

    public Partition[] getPartitionList() {
        return partitionList;
    }
}
