/*
 * Backs the switch accounts table with a list of centrals, one row each. Columns 0 to 3 hold
 * selection, company name, getFantasiaRazaoSocial and partition. Unlike the header, the list can
 * only be supplied through the constructor. addRow appends to that list and fires an insertion
 * event for the new last index. Only the Boolean selection column is editable.
 */
package br.com.zenlalin.sigmaReceptor.view.tableModel;

import br.com.zenlalin.sigmaReceptor.business.pojo.Central;

import java.util.List;

/**
 * Model used for show the information on the switch accounts table. 
 */
public class SwitchAccountsTableModel extends SortableTableModel {

	/**
	 * Kept by reference, so addRow also grows the list the caller passed in.
	 */
	private List<Central> lines;
	private String[] header;

	public SwitchAccountsTableModel(List<Central> lines, String[] header) {
		this.lines = lines;
		this.header = header;
	}

	@Override
	public int getRowCount() {
		return getLines().size();
	}

	@Override
	public int getColumnCount() {
		return getHeader().length;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return findAttribute(lines.get(rowIndex), columnIndex);
	}

	@Override
	public String getColumnName(int col) {
		return getHeader()[col];
	}

	/**
	 * Add a row to the line list.
	 * 
	 * @param central
	 *            central to be added
	 */
	public void addRow(Central central) {
		getLines().add(central);
		fireTableRowsInserted(getLines().size() - 1, getLines().size() - 1);
	}

	public List<Central> getLines() {
		return this.lines;
	}

	public String[] getHeader() {
		return this.header;
	}

	public void setHeader(String[] header) {
		this.header = header;
	}

	private Object findAttribute(Central central, int columnIndex) {
		// Indexes beyond 3 reach the default branch and return null.
		Object value = null;
		switch (columnIndex) {
		case 0:
			value = central.getSelected();
			break;
		case 1:
			value = central.getCompanyName();
			break;
		case 2:
			value = central.getFantasiaRazaoSocial();
			break;
		case 3:
			value = central.getPartition();
			break;
		default:
			break;
		}
		return value;
	}

	@Override
	public boolean isCellEditable(int row, int col) {

		if (col == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Class<?> getColumnClass(int column) {

		// Column 0 is Boolean to match the editable selection cell; all other columns are String.
		Class<?> klass = String.class;

		if (column == 0) {
			klass = Boolean.class;
		}

		return klass;
	}
}
