/*
 * Base for UDP receivers. Activity is read from the UDP port manager for the receiver's port, and
 * helper methods build a stop message and read the owning company's id.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.udp;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.UdpPortManager;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.Receptor;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

public abstract class UdpReceptor extends Receptor {

    public UdpReceptor() {
    }

    public UdpReceptor(ReceptorType receptorType) {
        this.setType(receptorType);
    }

    public boolean isActive() {
        return UdpPortManager.isActiveReceptor(this.getPort());
    }

    /**
     * Relies on this receiver's toString, so the text depends on how Receptor renders itself.
     */
    public String getReceptorFinalizedMessage() {
        return "Receiver " + this + " stoped listening to port " + this.getPort();
    }

    /**
     * Returns null when no company is set, so callers must handle a missing id.
     */
    public Long getCompanyId() {
        if (this.getCompany() != null) {
            return this.getCompany().getId();
        }

        return null;
    }
}
