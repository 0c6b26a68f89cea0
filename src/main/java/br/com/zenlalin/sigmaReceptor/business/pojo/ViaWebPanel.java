/*
 * Keeps the state of one panel identified by its isep: the centrals it owns, the centrals
 * associated with it, and the receptor and protocol objects that serve it. It also holds the last
 * central and last GPRSReceptedData a command was sent with, a PGM-command flag and a siren count.
 * Each of these fields is null or false until a setter fills it. getAllCentrais merges the two
 * central lists into one new list.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.ViaWebProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.ViaWebReceptor;

import java.util.ArrayList;
import java.util.List;

public class ViaWebPanel {
    private String isep;
    private List<Central> centrais;
    private List<Central> centraisAssociadas;
    private Central lastCentralCommandSent = null;
    private GPRSReceptedData lastCommandSent = null;
    private boolean pgmCommand;
    /**
     * Null means no siren count has been set.
     */
    private Integer quantidadeSirenes = null;
    private ViaWebReceptor receptor;
    private ViaWebProtocol protocol;

    /**
     * Stores the given list references as they are, so later changes the caller makes to those
     * lists show up here.
     */
    public ViaWebPanel(String isep, List<Central> centrais, List<Central> centraisAssociadas, ViaWebReceptor receptor, ViaWebProtocol protocol) {
        this.isep = isep;
        this.centrais = centrais;
        this.centraisAssociadas = centraisAssociadas;
        this.receptor = receptor;
        this.protocol = protocol;
    }

    public String getIsep() {
        return isep;
    }

    public void setIsep(String isep) {
        this.isep = isep;
    }

    public List<Central> getCentrais() {
        return centrais;
    }

    public void setCentrais(List<Central> centrais) {
        this.centrais = centrais;
    }

    public ViaWebReceptor getReceptor() {
        return receptor;
    }

    public void setReceptor(ViaWebReceptor receptor) {
        this.receptor = receptor;
    }

    public ViaWebProtocol getProtocol() {
        return protocol;
    }

    public void setProtocol(ViaWebProtocol protocol) {
        this.protocol = protocol;
    }

    public List<Central> getCentraisAssociadas() {
        return centraisAssociadas;
    }

    public void setCentraisAssociadas(List<Central> centraisAssociadas) {
        this.centraisAssociadas = centraisAssociadas;
    }
    
    /**
     * Returns a new list on each call, owned centrals first and associated ones after; a null list
     * is skipped and duplicates are not removed. Changing the returned list leaves both fields
     * untouched.
     */
    public List<Central> getAllCentrais() {
        List<Central> centrals = new ArrayList<>();
        if(this.centrais != null) {
            centrals.addAll(this.centrais);
        }
        
        if(this.centraisAssociadas != null) {
            centrals.addAll(this.centraisAssociadas);
        }
        
        return centrals;
    }

    public Central getLastCentralCommandSent() {
        return lastCentralCommandSent;
    }

    public void setLastCentralCommandSent(Central lastCentralCommandSent) {
        this.lastCentralCommandSent = lastCentralCommandSent;
    }

    public boolean isPgmCommand() {
        return pgmCommand;
    }

    public void setPgmCommand(boolean pgmCommand) {
        this.pgmCommand = pgmCommand;
    }

    public Integer getQuantidadeSirenes() {
        return quantidadeSirenes;
    }

    public void setQuantidadeSirenes(Integer quantidadeSirenes) {
        this.quantidadeSirenes = quantidadeSirenes;
    }

    public GPRSReceptedData getLastCommandSent() {
        return lastCommandSent;
    }

    public void setLastCommandSent(GPRSReceptedData lastCommandSent) {
        this.lastCommandSent = lastCommandSent;
    }
    
}
