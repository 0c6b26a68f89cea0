/*
 * Presents a list of Central objects as table rows, with the header array giving the column count
 * and names. findAttribute maps up to seventeen column indexes to Central getters. Columns 7 to 9
 * (port, communication mean and sign level) stay blank while the GPRS connection status is not
 * positive. The selection cell in column 0 is editable only for rows whose column 1 value is
 * positive, so editability depends on getValueAt and on the case order in findAttribute. addRow
 * appends to the stored list and fires an insertion event for the new last row.
 */
package br.com.zenlalin.sigmaReceptor.view.tableModel;

import br.com.zenlalin.sigmaReceptor.business.pojo.Central;

import java.util.List;

public class ConnectionTableModel extends SortableTableModel {

    /**
     * Serial ID
     */
    private static final long serialVersionUID = 1L;
    /**
     * The same list object passed to the constructor, so rows added here also appear in the
     * caller's list.
     */
    private List<Central> lines;
    private String[] header;

    public ConnectionTableModel(List<Central> lines, String[] header) {
        setLines(lines);
        setHeader(header);
    }

    public List<Central> getLines() {
        return this.lines;
    }

    public void setLines(List<Central> lines) {
        this.lines = lines;
    }

    public String[] getHeader() {
        return this.header;
    }

    public void setHeader(String[] header) {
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
     * Set a new row in the table
     *
     * @param central The central to be added in the table.
     */
    public void addRow(Central central) {
        getLines().add(central);
        // With two rows before the call, the new central lands at index 2 and the event covers 2
        // to 2.
        fireTableRowsInserted(getLines().size() - 1, getLines().size() - 1);
    }

    /**
     * @param central
     * @param columnIndex
     * @return the value of a specific cell.
     */
    private Object findAttribute(Central central, int columnIndex) {
        Object value = null;
        switch (columnIndex) {
            case 0:
                value = central.getSelected();
                break;
            case 1:
                value = central.getStatusConexaoGPRSParaVisualizacao();
                break;
            case 2:
                value = central.getCompanyName();
                break;
            case 3:
                value = central.getFantasiaRazaoSocial();
                break;
            case 4:
                value = central.getId();
                break;
            case 5:
                value = central.getPartition();
                break;
            case 6:
                value = central.getReceptorNameWithModel();
                break;
            case 7:
                // A status of 0 or below shows an empty string: status 1 shows the port, status 0
                // shows "". Columns 8 and 9 follow the same rule.
                value = central.getStatusConexaoGPRS() > 0 ? central.getPort() : "";
                break;
            case 8:
                value = central.getStatusConexaoGPRS() > 0 ? central.getCommunicationMean() : "";
                break;

            case 9:
                value = central.getStatusConexaoGPRS() > 0 ? central.getSignLevel() : "";
                break;
            case 10:
                value = central.getSimCard();
                break;
            case 11:
                value = central.getOperadoraCelular();
                break;
            case 12:
                value = central.getFormatedLastGPRSReception();
                break;
            case 13:
                value = central.getFormatedKeepAliveFailure();
                break;
            case 14:
                value = central.isMonitoramentoHabilitado();
                break;
            case 15:
                value = central.getHostName();
                break;
            case 16:
                value = central.getMac();
                break;
            default:
                break;
        }
        return value;
    }

    @Override
    public boolean isCellEditable(int row, int col) {

        if (col == 0) {

            // Reads column 1 through getValueAt, so it relies on that case returning an Integer
            // status. Reordering the cases in findAttribute would change which value is cast here.
            Integer status = (Integer) getValueAt(row, 1);
            // For a status of 2 the selection cell is editable; for 0 it stays locked.
            if (status > 0) {
                return true;
            }

            return false;

        } else {

            return false;

        }
    }

    @Override
    public Class<?> getColumnClass(int column) {

        // Column 0 is reported as Boolean; every other column, including the numeric ones, is
        // reported as String.
        Class<?> klass = String.class;

        if (column == 0) {
            klass = Boolean.class;
        }

        return klass;
    }
}
