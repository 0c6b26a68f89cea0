/*
 * Read-only JSON view of one partition and its state; unknown JSON properties are skipped instead
 * of failing.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.visonic.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Partition {
    private String partition;
    private String state;

    public String getPartition() {
        return partition;
    }

    public String getState() {
        return state;
    }
}
