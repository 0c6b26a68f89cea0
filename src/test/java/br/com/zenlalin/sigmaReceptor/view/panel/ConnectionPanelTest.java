/*
 * Checks the Connections panel against a seeded database and a live JFL M300 receptor. The
 * class-wide setup inserts one company and four DBCENTRAL rows that both tests share. The first
 * test filters the table by account and sorts it by simulated header clicks, reading the cells
 * back. The second connects a raw socket as the module, presses Send in the panel's tab and calls
 * GPRSFacade.processGPRSReceiveidEvents. It then expects the module's next byte and a single
 * command log row. The first test renames row 715301, which the second never reads.
 */
package br.com.zenlalin.sigmaReceptor.view.panel;

import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.connect;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.connectionsTab;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.find;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenlalin.sigmaReceptor.DatabaseTestSupport;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.ReceptorFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.ReceptorFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Company;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOUpdateInterface;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.Receptor;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.persistence.dao.DAOConfig;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.InputStream;
import java.net.Socket;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConnectionPanelTest {

	/**
	 * Runs once before both tests and must be static under JUnit's default per-method lifecycle,
	 * so every later change to these rows is seen by the other test.
	 */
	@BeforeAll
	static void database() throws Exception {
		DatabaseTestSupport.open();
		// Rows chosen for the sort checks: CPX1 (Beta, not connected, signal 30) and CPX2 (Alpha,
		// connected, signal 80). CPY1 leaves the connection columns empty. CPZ1 has no FANTASIA
		// but the IMEI 715304 that the second test's module announces.
		DatabaseTestSupport.sql("INSERT INTO EMPRESA (CD_EMPRESA, NM_RAZAO_SOCIAL) VALUES (7153, 'Company 7153')",
				"INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, ID_EMPRESA, FANTASIA, STLIBERACAOIMEI, TP_RECEPTORA_GPRS,"
						+ " STCONEXAOGPRS, NU_NIVEL_SINAL_GPRS) VALUES (715301, 'CPX1', 7153, 'Beta', 1, 14, 0, 30)",
				"INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, ID_EMPRESA, FANTASIA, STLIBERACAOIMEI, TP_RECEPTORA_GPRS,"
						+ " STCONEXAOGPRS, NU_NIVEL_SINAL_GPRS) VALUES (715302, 'CPX2', 7153, 'Alpha', 1, 5, 1, 80)",
				"INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, ID_EMPRESA, FANTASIA, STLIBERACAOIMEI, TP_RECEPTORA_GPRS)"
						+ " VALUES (715303, 'CPY1', 7153, 'Gamma', 1, 30)",
				"INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, ID_EMPRESA, STLIBERACAOIMEI, TP_RECEPTORA_GPRS, IMEI)"
						+ " VALUES (715304, 'CPZ1', 7153, 1, 14, '715304')");
	}

	/**
	 * Collects one view column top to bottom as the table currently shows it, so a sort or filter
	 * is seen in the order of the list; an empty table gives an empty list.
	 */
	private static List<Object> column(JTable table, int column) {
		List<Object> values = new ArrayList<>();
		for (int row = 0; row < table.getRowCount(); row++) {
			values.add(table.getValueAt(row, column));
		}
		return values;
	}

	/**
	 * Finds an x one pixel past the left edge of the wanted column by summing the widths of the
	 * columns before it. With widths of 50 each, column 3 gives 1 + 150 = 151.
	 */
	private static void clickHeader(JTable table, int column) {
		int x = 1;
		for (int i = 0; i < column; i++) {
			x += table.getColumnModel().getColumn(i).getWidth();
		}
		// The click is handed straight to each header listener rather than posted to the event
		// queue, so any sorting a listener does has finished before this method returns.
		MouseEvent click = new MouseEvent(table.getTableHeader(), MouseEvent.MOUSE_CLICKED, 0, 0, x, 1, 1, false);
		for (MouseListener l : table.getTableHeader().getMouseListeners()) {
			l.mouseClicked(click);
		}
	}

	// the account filter and the clicked column (every one, both ways) reach the SQL of GPRSDelegate.getConnections
	@Test
	void listIsFilteredByAccountAndSortedByTheClickedColumn() throws Exception {
		// Swing components are built and read on the event thread. invokeAndWait wraps anything
		// thrown here, assertion errors included, in an InvocationTargetException, so a failure
		// inside still fails the test.
		SwingUtilities.invokeAndWait(() -> {
			try {
				ConnectionPanel panel = new ConnectionPanel(false, null);
				JTable table = panel.getConnectionsTable();
				// The first text field found in the panel is taken as the account filter.
				JTextField account = find(panel, JTextField.class).findFirst().get();
				account.setText("CPY");
				// Fires the field's action listeners as pressing Enter would, which is what
				// applies the filter.
				account.postActionEvent();
				// Column 4 holds ID_CENTRAL; "CPY" must leave only CPY1 out of the four seeded
				// rows.
				assertEquals(List.of("CPY1"), column(table, 4));
				account.setText("CPX");
				account.postActionEvent();
				// "CPX" keeps CPX1 and CPX2 but not CPY1 or CPZ1.
				assertEquals(List.of("CPX1", "CPX2"), column(table, 4));

				// The first click on a header sorts ascending (Alpha before Beta) and the second
				// click on the same header reverses it.
				clickHeader(table, 3);
				assertEquals(List.of("Alpha(null)", "Beta(null)"), column(table, 3)); // FANTASIA(RAZAO)
				clickHeader(table, 3);
				assertEquals(List.of("Beta(null)", "Alpha(null)"), column(table, 3));
				// CPX2 (connected, signal 80) must come before CPX1 (not connected, signal 30).
				clickHeader(table, 9); // connected first, then by signal
				assertEquals(List.of("CPX2", "CPX1"), column(table, 4));

				// Column 0 is skipped. Each pass renames row 715301 first, so the new name can
				// appear only if the click reloaded the rows. For example, column 2 on its first
				// click expects "Beta20(null)".
				for (int col = 1; col < table.getColumnCount(); col++) {
					for (int click = 0; click < 2; click++) {
						String name = "Beta" + col + click; // only a query that ran shows the new name
						DatabaseTestSupport.sql("UPDATE DBCENTRAL SET FANTASIA = '" + name + "' WHERE CD_CLIENTE = 715301");
						clickHeader(table, col);
						assertTrue(column(table, 3).contains(name + "(null)"), "column " + col);
					}
				}
			} catch (Exception e) {
				// Runnable cannot throw checked exceptions, so they are rethrown unchecked to
				// reach invokeAndWait.
				throw new IllegalStateException(e);
			}
		});
	}

	// a JFL M300 panel connected to a receptor gets the command ticked and sent from the tab; the command is logged
	@Test
	void commandReachesThePanelSocketAndIsLogged() throws Exception {
		// A port free at this moment, so the receptor can bind it without clashing with other
		// tests.
		int port = freePort();
		// Loads the DBCONFIG row into the static Config before the receptor is created, since the
		// receptor is started right after with whatever Config holds.
		try (Connection con = DataBaseConnectionPool.getConnection()) {
			DAOConfig settings = new DAOConfig();
			settings.setConnection(con);
			Config.setConfig(settings.getConfiguration()); // as ReceptorFacade does before starting receptors
		}
		Receptor receptor = ReceptorFactory.createReceptor(ReceptorType.JFL_M300);
		receptor.setPort(port);
		receptor.setCompany(new Company(null, null));
		// Starts the M300 receptor listening on the chosen port, with an empty company and an
		// update interface built on a plain object.
		new ReceptorFacade().initializeReceptor(receptor, TOUpdateInterface.createInstance(new Object()));
		// The socket plays the module. The 5-second timeout makes a missing reply fail with
		// SocketTimeoutException instead of blocking the test forever.
		try (Socket module = connect(port)) {
			module.setSoTimeout(5000);
			InputStream in = module.getInputStream();
			// The module announces the IMEI of CPZ1; a '+' back means the receptor accepted it.
			module.getOutputStream().write("*715304".getBytes());
			assertEquals('+', in.read());

			SwingUtilities.invokeAndWait(() -> {
				try {
					// connectionsTab("CPZ") yields the tab of the only CPZ account. Its selected
					// family tab must be JFL M300, the type set on the receptor.
					JTabbedPane families = find(connectionsTab("CPZ"), JTabbedPane.class).findFirst().get();
					assertEquals("JFL M300", families.getTitleAt(families.getSelectedIndex()));
					// first row of the tab: the M300 command combo (PGM 1 chosen) and its Send button
					find(families.getSelectedComponent(), JButton.class).filter(b -> "Send".equals(b.getText())).findFirst().get().doClick();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			// Only after this call does the module expect the next byte, 'O', so the command
			// pressed in the tab is delivered here rather than by the click itself.
			new GPRSFacade().processGPRSReceiveidEvents();
			assertEquals('O', in.read());
		} finally {
			// Finalizing in finally releases the receptor's port even when an assertion above
			// fails.
			new ReceptorFacade().finalizeReceptor(receptor);
		}
		// Exactly one logged command is expected for CD_CLIENTE 715304, read after the receptor
		// has been finalized.
		assertEquals(List.of("CPZ1 Send: PGM 1 operator"), DatabaseTestSupport.rows(
				"SELECT ID_CENTRAL, TX_COMANDO, NM_LOGIN_PESSOA FROM LOG_ENVIO_COMANDOS_GPRS WHERE CD_CLIENTE = 715304"));
	}
}
