/*
 * Holds one partition value, which Jackson writes out under the JSON key "partition" through the
 * annotated getter.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.visonic.response;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ArmDisarm {
    private String partition;

    public ArmDisarm(String partition){
        this.partition = partition;
    }

    @JsonProperty("partition")
    public String getPartition() {
        return partition;
    }
}
