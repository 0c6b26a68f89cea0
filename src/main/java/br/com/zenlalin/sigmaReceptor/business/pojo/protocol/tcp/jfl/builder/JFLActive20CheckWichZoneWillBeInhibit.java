/*
 * Callback contract telling whether a given zone index is selected for inhibiting.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.builder;

public interface JFLActive20CheckWichZoneWillBeInhibit {

    public boolean isSelectedZone(int zone);
    
}
