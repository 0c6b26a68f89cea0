/*
 * Adapts a list of GPRS authentication failures to a Swing table, with one row per list element
 * and one column per header entry. The header array's length decides how many of the ten mapped
 * attributes are shown. getValueAt sends every cell through the column switch in findAttribute.
 * addRow appends to the same list, then fires an insertion event for the new last index. Only the
 * first column, a Boolean selection flag, can be edited.
 */
package br.com.zenlalin.sigmaReceptor.view.tableModel;

import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSAutenticationFailure;

import java.util.List;

public class AutenticationFailureTableModel extends SortableTableModel {

	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Held by reference as given, so addRow and any outside change both act on the caller's list.
	 */
	private List<GPRSAutenticationFailure> lines;
	private String[] header;

	public AutenticationFailureTableModel(List<GPRSAutenticationFailure> lines, String[] header) {
		setLines(lines);
		setHeader(header);
	}

	public List<GPRSAutenticationFailure> getLines() {
		return lines;
	}

	public void setLines(List<GPRSAutenticationFailure> lines) {
		this.lines = lines;
	}

	public String[] getHeader() {
		return header;
	}

	public void setHeader(String[] header) {
		this.header = header;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return findAttribute(lines.get(rowIndex), columnIndex);
	}

	@Override
	public int getRowCount() {
		return getLines().size();
	}

	@Override
	public int getColumnCount() {
		return getHeader().length;
	}

	public String getColumnName(int col) {
		return getHeader()[col];
	}

	/**
	 * Set a new line in the table
	 *
	 * @param failure
	 *            The failure line to be added in the table.
	 */
	public void addRow(GPRSAutenticationFailure failure) {
		getLines().add(failure);
		// Both bounds are the new last index: after adding to a list of three, the event covers
		// row 3 only.
		fireTableRowsInserted(getLines().size() - 1, getLines().size() - 1);
	}

	/**
	 *
	 * @param failure
	 * @param columnIndex
	 * @return the value of a specific cell.
	 */
	private Object findAttribute(GPRSAutenticationFailure failure, int columnIndex) {
		// Column indexes outside 0 to 9 fall to the default branch and yield null.
		Object value = null;
		switch (columnIndex) {
		case 0:
			value = failure.isSelected();
			break;
		case 1:
			value = failure.getConnectionStatusForVisualization();
			break;
		case 2:
			value = failure.getCompanyName();
			break;
		case 3:
			value = failure.getIdCentral();
			break;
		case 4:
			value = failure.getImei();
			break;
		case 5:
			value = failure.getPort();
			break;
		case 6:
			value = failure.getFailureDescription();
			break;
		case 7:
			value = failure.getFormatedLastConectionTime();
			break;
		case 8:
			// A failure without a receptor instance shows an empty string instead of a hostname.
			// Column 9 does the same for the MAC.
			value = failure.getReceptorGRPSInstance() != null ? failure.getReceptorGRPSInstance().getHostname() : "";
			break;
		case 9:
			value = failure.getReceptorGRPSInstance() != null ? failure.getReceptorGRPSInstance().getMac() : "";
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

		// Column 0 is declared Boolean to pair with the editable selection cell; every other
		// column is declared String.
		Class<?> klass = String.class;

		if (column == 0) {
			klass = Boolean.class;
		}

		return klass;
	}

}
