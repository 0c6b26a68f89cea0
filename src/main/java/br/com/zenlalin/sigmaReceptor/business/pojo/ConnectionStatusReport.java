/*
 * Counts connected and disconnected modules for one receptor type and turns them into a row of
 * name, connected, disconnected and total.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo;

import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

public class ConnectionStatusReport {

    private int moduleType;
    private int connectedModules;
    private int disconnectedModules;

    public ConnectionStatusReport() {
    }

    public int getModuleType() {
        return moduleType;
    }

    public void setModuleType(int moduleType) {
        this.moduleType = moduleType;
    }

    public int getConnectedModules() {
        return connectedModules;
    }

    public void setConnectedModules(int connectedModules) {
        this.connectedModules = connectedModules;
    }

    public int getDisconnectedModules() {
        return disconnectedModules;
    }

    public void setDisconnectedModules(int disconnectedModules) {
        this.disconnectedModules = disconnectedModules;
    }

    /**
     * Looks up the numeric type in ReceptorType; a number with no match shows as "?" instead of
     * failing.
     */
    public String getModuleName() {
        ReceptorType type = ReceptorType.getReceptorType(moduleType);
        if (type != null) {
            return type.toString();
        }
        return "?";
    }

    /**
     * For example, 3 connected and 2 disconnected give a total of 5.
     */
    public int getTotal() {
        return getConnectedModules() + getDisconnectedModules();
    }

    /**
     * The values always come in this order: name, connected, disconnected, total.
     */
    public Object[] attributesToArray() {
        return new Object[]{getModuleName(), getConnectedModules(), getDisconnectedModules(), getTotal()};
    }

}
