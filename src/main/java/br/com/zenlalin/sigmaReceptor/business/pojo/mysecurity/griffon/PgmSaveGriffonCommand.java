/*
 * Holds a PGM index, PGM status, client id and user index as final ints, set once by the
 * package-private constructor and read through getD, getE, getIdc and getUi.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.griffon;

public class PgmSaveGriffonCommand extends GriffonCommand {

    private final int pgmIndex;

    private final int pgmStatus;

    private final int idClient;

    private final int userIndex;

    PgmSaveGriffonCommand(int pgmIndex, int pgmStatus, int idClient, int userIndex) {
        // Passes the fixed value 6 to GriffonCommand, unlike the 4 and 9 used by the partition and
        // refresh commands.
        super(6);
        this.pgmIndex = pgmIndex;
        this.pgmStatus = pgmStatus;
        this.idClient = idClient;
        this.userIndex = userIndex;
    }

    public int getD() {
        return pgmIndex;
    }

    public int getE() {
        return pgmStatus;
    }

    public int getIdc() {
        return idClient;
    }

    public int getUi() {
        return userIndex;
    }
}
