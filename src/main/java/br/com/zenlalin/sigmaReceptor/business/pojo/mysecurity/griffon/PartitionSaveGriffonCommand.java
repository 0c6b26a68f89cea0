/*
 * Holds four int values (function, group, client id and user index), fixed at construction and
 * read back through getF, getG, getIdc and getUi; none of them is checked.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.griffon;

public class PartitionSaveGriffonCommand extends GriffonCommand{

    private final int function;

    private final int group;

    private final int idClient;

    private final int userIndex;

    PartitionSaveGriffonCommand(int function, int group, int idClient, int userIndex) {
        // Passes the fixed value 4 to GriffonCommand; the sibling command classes pass 6 and 9.
        super(4);
        this.function = function;
        this.group = group;
        this.idClient = idClient;
        this.userIndex = userIndex;
    }

    public int getF() {
        return function;
    }

    public int getG() {
        return group;
    }

    public int getIdc() {
        return idClient;
    }

    public int getUi() {
        return userIndex;
    }
}
