/*
 * Shows a list of receptors as table rows, with each header entry naming one column and
 * findAttribute mapping indexes 0 to 5 onto receptor fields. Column 0 turns the active flag into
 * the Integer 1 or 0 rather than a Boolean. addRow accepts only TcpReceptor instances, though the
 * backing list can hold any Receptor passed to the constructor or to setLines.
 */
package br.com.zenlalin.sigmaReceptor.view.tableModel;

import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.Receptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;

import java.util.List;

public class ReceptorTableModel extends SortableTableModel {

    /**
     * Serial ID
     */
    private static final long serialVersionUID = 1L;
    private List<Receptor> lines;
    private String[] header;

    public ReceptorTableModel(List<Receptor> lines, String[] header) {
        setLines(lines);
        setHeader(header);
    }

    public List<Receptor> getLines() {
        return this.lines;
    }

    /**
     * Stores the list by reference; the table reads it directly on every getValueAt and
     * getRowCount call.
     */
    public final void setLines(List<Receptor> lines) {
        this.lines = lines;
    }

    public final String[] getHeader() {
        return this.header;
    }

    public final void setHeader(String[] header) {
        this.header = header;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        return findAttribute(lines.get(rowIndex), columnIndex);
    }

    public int getRowCount() {
        return getLines().size();
    }

    public int getColumnCount() {
        return getHeader().length;
    }

    public String getColumnName(int col) {
        return getHeader()[col];
    }

    /**
     * Set a new row in the table.
     *
     * @param receptor The TcpReceptor to be added in the table.
     */
    public void addRow(TcpReceptor receptor) {
        getLines().add(receptor);
        // The event covers only the appended index, which is size minus one.
        fireTableRowsInserted(getLines().size() - 1, getLines().size() - 1);
    }

    /**
     * @param receptor to get the value
     * @param columnIndex to the value
     * @return the value of a specific cell.
     */
    private Object findAttribute(Receptor receptor, int columnIndex) {

        Object value = null;

        // There is no default branch, so any index above 5 leaves value as null.
        switch (columnIndex) {
            case 0:
                value = translateStatus(receptor.isActive());
                break;
            case 1:
                value = receptor.getName();
                break;
            case 2:
                value = receptor.getType();
                break;
            case 3:
                value = receptor.getPort();
                break;
            case 4:
                // Reads through the receptor's company, so a company must be set for this column
                // to render.
                value = receptor.getCompany().getName();
                break;
            case 5:
                value = receptor.getNumberConnected();
                break;
        }

        return value;
    }

    /**
     * Maps true to 1 and false to 0, so an active receptor shows 1 in column 0.
     */
    private Integer translateStatus(boolean active) {
        if (active) {
            return 1;
        } else {
            return 0;
        }
    }
}
