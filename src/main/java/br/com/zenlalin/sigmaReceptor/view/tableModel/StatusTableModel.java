/*
 * DefaultTableModel pre-sized with the given column names and row count, whose cells are all
 * read-only.
 */
package br.com.zenlalin.sigmaReceptor.view.tableModel;

import javax.swing.table.DefaultTableModel;

public class StatusTableModel extends DefaultTableModel {

	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = 1L;

	public StatusTableModel(String[] columnNames, int rowCount) {
		super(columnNames, rowCount);
	}

	@Override
	public boolean isCellEditable(int col, int row) {
		// Rejecting every cell blocks user edits; values change only through setValueAt.
		return false;
	}
}
