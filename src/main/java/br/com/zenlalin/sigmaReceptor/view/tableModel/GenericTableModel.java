/*
 * DefaultTableModel that starts with no rows and takes its column labels either directly or from
 * I18NUtils bundle keys. Column types come from an optional array. Boolean columns are editable,
 * and so is the last column when the action-column flag is set.
 */
package br.com.zenlalin.sigmaReceptor.view.tableModel;

import br.com.zenlalin.util.I18NUtils;

import javax.swing.table.DefaultTableModel;

public class GenericTableModel extends DefaultTableModel {

    private Class[] columnTypes;
    private boolean hasActionColumn;

    public GenericTableModel(String[] headers) {
        super(new Object[][]{}, headers);
    }

    public GenericTableModel(Class[] columnTypes, String[] headers) {
        super(new Object[][]{}, headers);
        this.columnTypes = columnTypes;
    }

    public GenericTableModel(Object... keys) {
        super(new Object[][]{}, I18NUtils.getBundleArray(keys));
    }

    public GenericTableModel(Boolean hasActionColumn, Object... keys) {
        super(new Object[][]{}, I18NUtils.getBundleArray(keys));
        this.hasActionColumn = hasActionColumn;
    }

    public GenericTableModel(Boolean hasActionColumn, String[] headers) {
        super(new Object[][]{}, headers);
        this.hasActionColumn = hasActionColumn;
    }

    public GenericTableModel(Class[] columnTypes, Object... keys) {
        super(new Object[][]{}, I18NUtils.getBundleArray(keys));
        this.columnTypes = columnTypes;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // For example, with five columns and hasActionColumn true, column 4 is editable whatever
        // its type.
        return getColumnClass(columnIndex).equals(Boolean.class)
                || (hasActionColumn && (getColumnCount() - 1 == columnIndex));
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Without a type array every column reports Object, so only an action column can be
        // edited. With an array, its length must cover every column index.
        if (columnTypes == null) {
            return Object.class;
        }
        return columnTypes[columnIndex];
    }

}
