/*
 * Renderer that turns an integer status into a centred green or red LED icon, adding a small UDP
 * label when the value is negative.
 */
package br.com.zenlalin.sigmaReceptor.view.tableModel;

import java.awt.Component;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class IconTableCellRenderer extends DefaultTableCellRenderer {

	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = 1L;

	final static Font udpFont = new Font("Arial", 0, 7);
	final static String UdpDescription = "UDP";

	public IconTableCellRenderer() {
		this.setHorizontalAlignment(0);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {

		// The cell must hold an Integer; a null throws on unboxing.
		Integer status = (Integer) value;

		if (status < 0) {
			this.setText(UdpDescription);
			this.setFont(udpFont);
			// The sign only marks UDP: for example, -1 becomes 1 and shows green with the label.
			status = status * -1;
		} else {
			this.setText(null);
		}

		// Any status other than 1, including 0 and a negated -2, shows the red icon.
		if (status == 1) {
			this.setIcon(new ImageIcon(getClass().getResource("led_verde.gif")));
		} else {
			this.setIcon(new ImageIcon(getClass().getResource("led_vermelho.gif")));
		}

		if (isSelected) {
			this.setBackground(table.getSelectionBackground());
		} else {
			this.setBackground(table.getBackground());
		}

		return this;
	}

}
