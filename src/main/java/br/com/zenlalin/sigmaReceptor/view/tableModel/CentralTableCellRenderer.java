/*
 * Cell renderer that draws every cell as 11-point Arial text, using the cell's own text as
 * tooltip. It paints the row red when the table's column 14 holds false. Selected rows get a fixed
 * light-blue background and other rows the table's background. Any runtime error while rendering
 * is logged, and the component is returned as configured up to that point.
 */
package br.com.zenlalin.sigmaReceptor.view.tableModel;

import br.com.zenlalin.sigmaReceptor.util.LogUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CentralTableCellRenderer extends DefaultTableCellRenderer {

    Logger LOGGER = LogManager.getLogger();

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        try {

            // Null values render as an empty string rather than the text null.
            if (value != null) {
                this.setText(value.toString());
            } else {
                this.setText("");
            }

            Color foreground;

            // Column 14 is only read when the table has at least 15 columns; a null or non-Boolean
            // value there throws, and the catch below handles it.
            if (table.getColumnCount() > 14) {
                Boolean monitoramentoHabilitado = (Boolean) table.getValueAt(row, 14); // coluna que contem o flag de conta ativa ou inativa
                foreground = !monitoramentoHabilitado ? Color.RED : new Color(51, 51, 51);
            } else {
                foreground = new Color(51, 51, 51);
            }

            this.setToolTipText(this.getText());
            this.setFont(new Font("Arial", Font.PLAIN, 11));

            Color background;

            if (isSelected) {
                background = new Color(184, 207, 229); //Cor seleção linha
            } else {
                background = table.getBackground();
            }

            this.setBackground(background);

            if (foreground != null) {
                this.setForeground(foreground);
            }

        } catch (RuntimeException re) {
            LOGGER.error("CTCRRTE: " + LogUtils.getExceptionMessage(re));
        }

        return this;
    }
}
