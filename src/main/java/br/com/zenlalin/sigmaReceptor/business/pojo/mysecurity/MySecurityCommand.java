/*
 * Describes one command for a panel: the client, the command type, the receptor model, an optional
 * partition, optional zones and the account, company and credentials. The receptor type supplies a
 * factory that turns the command into GPRSReceptedData, and it also bounds which partition numbers
 * are valid. Equality and hashing use only the client id and the command type. As a result, two
 * commands for the same client and type count as the same even when their partitions or zones
 * differ. toString masks the password, and zones can be filled from a comma-separated string.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity;

import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class MySecurityCommand {
    private Long id;
    private Long clientId;
    private MySecurityCommandType commandType;
    private ReceptorType receptorType;
    private Integer partition;
    /**
     * Stays null until setZones or prepareZones is given a non-empty string.
     */
    private int[] zones;
    private String account;
    private Long companyId;
    private String password;
    private String username;
    private boolean useAmtMobile;

    public MySecurityCommand() {
    }

    public MySecurityCommand(Long clientId, MySecurityCommandType commandType, 
            ReceptorType receptorType, Integer partition) {
        this.clientId = clientId;
        this.commandType = commandType;
        this.receptorType = receptorType;
        this.partition = partition;
    }

    public Long getClientId() {
        return clientId;
    }

    public void setClientId(Long clientId) {
        this.clientId = clientId;
    }

    public ReceptorType getReceptorType() {
        return receptorType;
    }

    public void setReceptorType(ReceptorType receptorType) {
        this.receptorType = receptorType;
    }
    
    public int[] getZones() {
        return this.zones;
    }

    /**
     * Combines only clientId and command type, which matches equals; Objects.hashCode gives 0 for
     * a null value.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 53 * hash + Objects.hashCode(this.clientId);
        hash = 53 * hash + Objects.hashCode(this.getCommandType());
        return hash;
    }

    /**
     * Partition, zones, account and credentials are ignored, so an ARM for partition 1 and an ARM
     * for partition 2 of the same client are equal. Comparing getClass means an instance of a
     * subclass never equals a plain MySecurityCommand.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MySecurityCommand other = (MySecurityCommand) obj;
        if (!Objects.equals(this.clientId, other.clientId)) {
            return false;
        }
        if (this.getCommandType() != other.getCommandType()) {
            return false;
        }
        return true;
    }

    public MySecurityCommandType getCommandType() {
        return commandType;
    }

    public void setCommandType(MySecurityCommandType commandType) {
        this.commandType = commandType;
    }

    public Integer getPartition() {
        return partition;
    }

    public void setPartition(Integer partition) {
        this.partition = partition;
    }
    
    /**
     * Fails with UnsupportedOperationException when the receptor model has no MySecurity factory;
     * otherwise the factory builds the data from this command. A null receptor type raises
     * NullPointerException.
     */
    public GPRSReceptedData getGPRSReceptedData() throws Exception {
        if(this.getReceptorType().getMySercurityGprsReceptedDataFactory() == null) {
            throw new UnsupportedOperationException("Unsupported opreation for model "+this.getReceptorType());
        }
        return this.getReceptorType().getMySercurityGprsReceptedDataFactory().getGprsReceptedData(this);
    }
    
    /**
     * When a partition is given, it must lie between 1 and the receptor model's partition count;
     * for example, partition 3 on a model with 2 partitions is invalid. With no partition, every
     * command type passes except STATUS. PGM_STATUS passes.
     */
    public boolean isPartitionValid() {
        if(partition != null) {
            return partition >= 1 && partition <= this.getReceptorType().getPartitionNumber();
        }else {
            return this.commandType != MySecurityCommandType.STATUS && partition == null;
        }
        
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
    
    /**
     * Both STATUS and PGM_STATUS count as status commands.
     */
    public boolean isStatusCommand() {
        return MySecurityCommandType.STATUS.equals(this.commandType) || MySecurityCommandType.PGM_STATUS.equals(this.commandType);
    }

    /**
     * The password shows as <HIDDEN> when it is not blank and as null otherwise, even when it is
     * an empty string; zones prints as null when unset.
     */
    @Override
    public String toString() {
        return "{commandId=" + id + ", clientId=" + clientId + ", commandType=" + commandType + ", "
                + "receptorType=" + receptorType + ", partition=" + partition + ", account=" + account + ", "
                + "companyId=" + companyId + ", password=" + (StringUtils.isNotBlank(password)? "<HIDDEN>" : "null") + ", username=" + username + ", "
                + "useAmtMobile=" + useAmtMobile+", zones: " + Arrays.toString(zones) + "}";
    }

    public void setZones(int[] zones) {
        this.zones = zones;
    }

    /**
     * A null or empty input leaves zones unchanged. Otherwise the array is replaced, so "1,2,10"
     * gives [1, 2, 10]. A trailing comma is dropped by split, but a leading one or any space ("
     * 2") makes Integer.parseInt throw NumberFormatException.
     */
    public void prepareZones(String zoneInline) {
        if(StringUtils.isEmpty(zoneInline))
            return;
        
        String[] zonesArr = zoneInline.split(",");
        zones = new int[zonesArr.length];
        for(int x = 0; x < zonesArr.length; x++) {
            zones[x] = Integer.parseInt(zonesArr[x]);
        }
    }

    public boolean isUseAmtMobile() {
        return useAmtMobile;
    }
    
    public void setUseAmtMobile(boolean useAmtMobile) {
        this.useAmtMobile = useAmtMobile;
    }
    
}
