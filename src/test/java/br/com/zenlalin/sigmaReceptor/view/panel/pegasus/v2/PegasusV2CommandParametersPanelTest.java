/*
 * Builds each Pegasus V2 command's parameter panel, fills its text fields in order and compares
 * the hex string getCommand returns. The same panels must refuse out-of-range or blank fields with
 * PegasusV2InvalidParameterException. The last assertion turns one built command back into bytes
 * and finds the enum constant again with getFromCommand.
 */
package br.com.zenlalin.sigmaReceptor.view.panel.pegasus.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.command.PegasusV2Command;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.sigmaReceptor.view.panel.pegasus.v2.exception.PegasusV2InvalidParameterException;

import java.awt.Component;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class PegasusV2CommandParametersPanelTest {

	/** The panel as the Connections tab builds it (by reflection), its text fields filled in order. */
	private static String command(PegasusV2Command command, String... fields) throws PegasusV2InvalidParameterException {
		PegasusV2CommandParametersPanel panel = command.getPanelInstance(null);
		int i = 0;
		// Values go to the text fields in getComponents order. Too few values throws
		// ArrayIndexOutOfBoundsException, while extra values are ignored.
		for (Component c : panel.getComponents()) {
			if (c instanceof JTextField) {
				((JTextField) c).setText(fields[i++]);
			}
		}
		return panel.getCommand();
	}

	@Test
	void eachPanelBuildsTheDataAreaOfItsCommand() throws Exception {
		// The hex of the 14 bytes of "localhost:5000", 28 hex digits.
		String hostPort = Utils.toHexString("localhost:5000".getBytes());
		// In every expected string the third byte matches the data that follows. It is 00 for
		// REBOOT, 04 for four bytes, 0E (14) for host:port and 0F (15) for a 00 byte plus
		// host:port.
		assertEquals("048000", command(PegasusV2Command.REBOOT));
		assertEquals("05800400000001", command(PegasusV2Command.CONTROL_ALARM_PANEL_CONNECTION, "100"));
		assertEquals("06800E" + hostPort, command(PegasusV2Command.CONTROL_REMOTE_DEBUG, "localhost", "5000"));
		assertEquals("088000", command(PegasusV2Command.FORCE_ETHERNET_AS_ACTIVE_INTERFACE));
		// The fields "1" and "0" appear as the data bytes 01 and 00 after the length 02.
		assertEquals("0980020100", command(PegasusV2Command.FORCE_MODEM_AS_ACTIVE_INTERFACE, "1", "0"));
		assertEquals("0A800F00" + hostPort, command(PegasusV2Command.CONFIGURE_CALLBACK, "localhost", "5000"));
		assertEquals("0B800100", command(PegasusV2Command.FORCE_WIFI_AS_ACTIVE_INTERFACE));
		assertEquals("0C8000", command(PegasusV2Command.RESET_GPRS_DATA_COUNTER));
		// the module's ACK/NACK is shown under the command found again from these bytes
		assertEquals(PegasusV2Command.CONFIGURE_CALLBACK,
				PegasusV2Command.getFromCommand(Utils.hexToByteArray(command(PegasusV2Command.CONFIGURE_CALLBACK, "h", "1"))));
	}

	@Test
	void badFieldsAreRefusedWithTheirMessage() {
		// Port 70000 is refused with the text "Invalid port", and a host of a single space with
		// "Invalid host".
		assertEquals("Invalid port", assertThrows(PegasusV2InvalidParameterException.class,
				() -> command(PegasusV2Command.CONTROL_REMOTE_DEBUG, "localhost", "70000")).getMessage());
		assertEquals("Invalid host", assertThrows(PegasusV2InvalidParameterException.class,
				() -> command(PegasusV2Command.CONFIGURE_CALLBACK, " ", "5000")).getMessage());
		// "2" is refused in the first modem field where "1" is accepted, and "10000" where "100"
		// is accepted.
		assertThrows(PegasusV2InvalidParameterException.class, () -> command(PegasusV2Command.FORCE_MODEM_AS_ACTIVE_INTERFACE, "2", "0"));
		assertThrows(PegasusV2InvalidParameterException.class, () -> command(PegasusV2Command.CONTROL_ALARM_PANEL_CONNECTION, "10000"));
	}
}
