/*
 * Collects the outcome of a MySecurity command for one receptor type: partition statuses, zones,
 * PGM statuses and an error message. It also carries the related centrals and command types, which
 * Jackson skips. Two methods build JSON by joining text around values serialized with the
 * instance's ObjectMapper. One JSON string reports partitions and zones, the other reports PGMs.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity;

import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.PgmStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.GPRSZone;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.PartitionStatus;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

public class MySecurityCommandResponse {
    /**
     * Each response builds its own ObjectMapper; only the two JSON-building methods use it.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    private List<Central> centrals;
    private MySecurityCommandType[] types;
    private List<PartitionStatus> partitionsStatus;
    private List<GPRSZone> zones;
    private List<PgmStatus> pgmStatus;
    private ReceptorType receptorType;
    private boolean partitionStatus;
    private String error;

    public MySecurityCommandResponse(ReceptorType receptorType) {
        this.receptorType = receptorType;
    }

    /**
     * Marked with JsonIgnore so that Jackson serialization leaves the centrals out.
     */
    @JsonIgnore
    public List<Central> getCentrals() {
        return centrals;
    }

    public void setCentrals(List<Central> centrals) {
        this.centrals = centrals;
    }

    @JsonIgnore
    public MySecurityCommandType[] getTypes() {
        return types;
    }

    public void setTypes(MySecurityCommandType[] types) {
        this.types = types;
    }

    public List<PartitionStatus> getPartitionsStatus() {
        return partitionsStatus;
    }

    public void setPartitionsStatus(List<PartitionStatus> partitionsStatus) {
        this.partitionsStatus = partitionsStatus;
    }

    /**
     * The receptor type is written through its toString inside quotes, while the lists and the
     * error go through Jackson, so a null list or error becomes the literal null. For example,
     * with no zones and no error the string ends in "zones":null,"error":null}.
     */
    public String getJsonPartitionsStatus() throws IOException {
        return "{\"receptorType\":\""+receptorType+"\",\"partitions\":"+mapper.writeValueAsString(partitionsStatus)+""
                + ",\"zones\":"+this.mapper.writeValueAsString(this.zones)+",\"error\":"+mapper.writeValueAsString(error)+"}";
    }
    
    /**
     * Uses the same layout as the partition JSON, but holds only the PGM list and the error.
     */
    public String getJsonPgmStatus() throws IOException {
        return "{\"receptorType\":\""+receptorType+"\",\"pgms\":"+mapper.writeValueAsString(pgmStatus)
                +",\"error\":"+mapper.writeValueAsString(error)+"}";
    }
    
    public List<PgmStatus> getPgmStatus() {
        return pgmStatus;
    }
    

    public void setPgmStatus(List<PgmStatus> pgmStatus) {
        this.pgmStatus = pgmStatus;
    }

    public ReceptorType getReceptorType() {
        return receptorType;
    }

    public void setReceptorType(ReceptorType receptorType) {
        this.receptorType = receptorType;
    }

    /**
     * A flag separate from the partitionsStatus list; neither JSON string includes it.
     */
    public boolean isPartitionStatus() {
        return partitionStatus;
    }

    public void setPartitionStatus(boolean partitionStatus) {
        this.partitionStatus = partitionStatus;
    }

    public void setZones(List<GPRSZone> zones) {
        this.zones = zones;
    }
    
    public List<GPRSZone> getZones() {
        return zones;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

}
