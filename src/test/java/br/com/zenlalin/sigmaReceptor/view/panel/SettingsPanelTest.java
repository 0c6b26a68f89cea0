/*
 * Saving the Settings tab must write the keep-alive failure and restore events and their two flags
 * to DBCONFIG and to the static Config. A freshly built panel must then show them again. The test
 * sets the panel's package-visible fields directly and presses its save button. The finally block
 * saves the original values back, so DBCONFIG is left as it was found.
 */
package br.com.zenlalin.sigmaReceptor.view.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.util.SystemPropertiesUtils;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class SettingsPanelTest {

	// the Settings tab saves the four keep-alive settings to DBCONFIG and to the running Config; reopened, it shows them
	@Test
	void savesKeepAliveSettings() throws Exception {
		// A data directory must exist before system properties are loaded; an existing value is
		// kept and only a missing one gets a fresh temp directory.
		if (System.getProperty("sigma.dataDir") == null) {
			System.setProperty("sigma.dataDir", Files.createTempDirectory("sigma").toString());
		}
		SystemPropertiesUtils.loadSystemProperties();
		SettingsPanel panel = new SettingsPanel();
		// The current values are kept before anything is changed, for the restore in finally.
		String failure = panel.keepAliveFailureEventTf.getText();
		String restore = panel.keepAliveRestoreEventTf.getText();
		boolean flKeepAlive = panel.keepAliveCb.isSelected();
		boolean flRestore = panel.restoreKeepAliveCb.isSelected();
		try {
			panel.keepAliveFailureEventTf.setText("E999");
			panel.keepAliveRestoreEventTf.setText("R999");
			// The two flags are set opposite ways so their stored values (0 and 1) prove each
			// checkbox maps to its own column.
			panel.keepAliveCb.setSelected(false);
			panel.restoreKeepAliveCb.setSelected(true);
			panel.saveButton.doClick();

			try (Connection con = DataBaseConnectionPool.getConnection(); Statement st = con.createStatement();
					ResultSet rs = st.executeQuery("SELECT EVENTOFALHAKEEPALIVE, EVENTORESTKEEPALIVE, FG_CONTROLE_KEEPALIVE, FG_RESTAURACAO_KEEPALIVE FROM DBCONFIG")) {
				// Only the first DBCONFIG row is checked.
				assertTrue(rs.next());
				assertEquals("E999", rs.getString(1));
				assertEquals("R999", rs.getString(2));
				assertEquals(0, rs.getInt(3));
				assertEquals(1, rs.getInt(4));
			}
			// The running Config must change on save without being reloaded from the database.
			assertEquals("E999", Config.getKeepAliveFailureEvent());
			assertFalse(Config.isKeepAliveEnabled());

			// A new panel reads from storage, so this checks the values persisted rather than just
			// the field state of the first panel.
			SettingsPanel reopened = new SettingsPanel();
			assertEquals("R999", reopened.keepAliveRestoreEventTf.getText());
			assertFalse(reopened.keepAliveCb.isSelected());
			assertTrue(reopened.restoreKeepAliveCb.isSelected());
		} finally {
			// The first panel is reused to save the original values back, even when an assertion
			// above failed.
			panel.keepAliveFailureEventTf.setText(failure);
			panel.keepAliveRestoreEventTf.setText(restore);
			panel.keepAliveCb.setSelected(flKeepAlive);
			panel.restoreKeepAliveCb.setSelected(flRestore);
			panel.saveButton.doClick();
		}
	}
}
