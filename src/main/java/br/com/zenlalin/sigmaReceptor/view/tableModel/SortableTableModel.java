/*
 * Abstract table model base that only stores a sort column index and direction for subclasses. It
 * sorts nothing itself and starts at column 0 with ascendingOrder false.
 */
package br.com.zenlalin.sigmaReceptor.view.tableModel;

import javax.swing.table.AbstractTableModel;

public abstract class SortableTableModel extends AbstractTableModel {

    private int sortingField;
    private boolean ascendingOrder;

    public int getSortingField() {
        return sortingField;
    }

    public void setSortingField(int sortingField) {
        this.sortingField = sortingField;
    }

    public boolean isAscendingOrder() {
        return ascendingOrder;
    }

    public void setAscendingOrder(boolean ascendingOrder) {
        this.ascendingOrder = ascendingOrder;
    }
}
