/*
 * Binds one entry of the PGM list: its index, name and status, read from keys matching the getter
 * names; absent keys leave 0 or null.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.griffon.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Pgm {

    private int pgmIndex;

    private String pgmName;

    private int pgmStatus;

    public int getPgmIndex() {
        return pgmIndex;
    }

    public String getPgmName() {
        return pgmName;
    }

    public int getPgmStatus() {
        return pgmStatus;
    }
}
