/*
 * Read-only view of one entry in a PgmStatus values array: unit, label, boolean data, type,
 * endpoint and instance. It has the same type, endpoint and instance fields as PgmVisonicCommand.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.visonic.response;

public class Values {
    private String unit;
    private String label;
    private boolean data;
    private String type;
    private int endpoint;
    private int instance;

    public String getUnit() {
        return unit;
    }

    public String getLabel() {
        return label;
    }

    public boolean isData() {
        return data;
    }

    public String getType() {
        return type;
    }

    public int getEndpoint() {
        return endpoint;
    }

    public int getInstance() {
        return instance;
    }
}
