/*
 * Draws table headers centred in bold with the look and feel's header border. It adds an ascending
 * or descending arrow to the column that a SortableTableModel reports as its sort field.
 */
package br.com.zenlalin.sigmaReceptor.view.tableModel;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Header renderer that marks the column the {@link SortableTableModel} is sorted by with an arrow.
 */
public class SortHeaderRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	public SortHeaderRenderer() {
		setHorizontalAlignment(SwingConstants.CENTER);
		// Text sits to the left of the icon, so the arrow appears after the column name.
		setHorizontalTextPosition(SwingConstants.LEFT);
		setFont(new Font("Arial", Font.BOLD, 11));
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// One label serves every header cell, so text and icon are reset on each call; without
		// clearing the icon, the arrow drawn for the sorted column would stay on the next columns
		// painted.
		setText(value == null ? "" : value.toString());
		setIcon(null);
		if (table != null) {
			setBackground(table.getTableHeader().getBackground());
			setForeground(table.getTableHeader().getForeground());
			if (table.getModel() instanceof SortableTableModel) {
				SortableTableModel model = (SortableTableModel) table.getModel();
				// Columns can be dragged into a new order, so the view index is turned into the
				// model index before the comparison; with columns 0 and 1 swapped on screen, view
				// column 0 is model column 1.
				if (model.getSortingField() == table.convertColumnIndexToModel(column)) {
					// If the look and feel has no icon under that key, getIcon returns null and
					// the header shows no arrow.
					setIcon(UIManager.getIcon(model.isAscendingOrder() ? "Table.ascendingSortIcon" : "Table.descendingSortIcon"));
				}
			}
		}
		return this;
	}
}
