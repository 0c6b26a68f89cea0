/*
 * Checks that four table models, each built over an empty list and a String array, tell their
 * listeners about the first row added: one INSERT event covering row 0 only.
 */
package br.com.zenlalin.sigmaReceptor.view.tableModel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.zenlalin.sigmaReceptor.business.factory.ReceptorFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSAutenticationFailure;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.event.TableModelEvent;

import org.junit.jupiter.api.Test;

class TableModelsTest {

    // a row added through addRow is announced to the table showing the model, at the end of its rows
    @Test
    void addRowAnnouncesTheNewRow() throws Exception {
        SwitchAccountsTableModel accounts = new SwitchAccountsTableModel(new ArrayList<>(), new String[4]);
        ConnectionTableModel connections = new ConnectionTableModel(new ArrayList<>(), new String[10]);
        ReceptorTableModel receptors = new ReceptorTableModel(new ArrayList<>(), new String[6]);
        AutenticationFailureTableModel failures = new AutenticationFailureTableModel(new ArrayList<>(), new String[5]);
        List<String> inserted = new ArrayList<>();
        // The same kind of listener on all four records each event as its type and row range, so
        // an extra or missing event changes the list.
        for (SortableTableModel model : List.of(accounts, connections, receptors, failures)) {
            model.addTableModelListener(e -> inserted.add(e.getType() + " " + e.getFirstRow() + "-" + e.getLastRow()));
        }
        accounts.addRow(new Central());
        connections.addRow(new Central());
        // The receptor model takes a TcpReceptor, so the factory's result for CS_TWO is cast; any
        // other receptor kind would throw ClassCastException here.
        receptors.addRow((TcpReceptor) ReceptorFactory.createReceptor(ReceptorType.CS_TWO));
        failures.addRow(new GPRSAutenticationFailure());
        // Every model starts empty, so the new row is row 0 in each.
        assertEquals(Collections.nCopies(4, TableModelEvent.INSERT + " 0-0"), inserted);
    }
}
