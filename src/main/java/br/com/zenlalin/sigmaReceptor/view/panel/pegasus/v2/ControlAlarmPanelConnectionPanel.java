/*
 * Turns a connection mode, a line-cutoff flag and a duration in minutes into a
 * PegasusV2S2MControlAlarmPanelConnection data area.
 */
package br.com.zenlalin.sigmaReceptor.view.panel.pegasus.v2;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataArea;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.command.PegasusV2S2MControlAlarmPanelConnection;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.command.PegasusV2S2MControlAlarmPanelConnection.ConnectionMode;
import br.com.zenlalin.sigmaReceptor.view.panel.ConnectionPanel;
import br.com.zenlalin.sigmaReceptor.view.panel.pegasus.v2.exception.PegasusV2InvalidParameterException;
import br.com.zenlalin.util.I18NUtils;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

public class ControlAlarmPanelConnectionPanel extends PegasusV2CommandParametersPanel {

	private static final long serialVersionUID = 1L;

	private final JComboBox<ConnectionMode> mode = new JComboBox<>(ConnectionMode.values());
	private final JCheckBox lineCutoffDetection = new JCheckBox(I18NUtils.getString("LINE_CUTOFF_DETECTION_IN_MANUAL_MODE"));
	/**
	 * Starts at "0", which passes the range check below.
	 */
	private final JTextField duration = new JTextField("0", 5);

	public ControlAlarmPanelConnectionPanel(ConnectionPanel connectionPanel) {
		addField(I18NUtils.getString("MODE"), mode);
		// Passed without a label, since the checkbox shows its own text.
		addField(null, lineCutoffDetection);
		addField(I18NUtils.getString("DURATION_MINUTES"), duration);
	}

	@Override
	protected PegasusV2DataArea buildDataArea() throws PegasusV2InvalidParameterException {
		// the command writes the minutes as 4 decimal digits
		int minutes = readNumber(duration, 0, 9999);
		// readNumber gives -1 for text that is not a whole number and for values outside 0 to
		// 9999. Since 0 is allowed, -1 can only mean rejection: "10000" or "5m" throws, while "0"
		// and "9999" pass.
		if (minutes < 0) {
			throw new PegasusV2InvalidParameterException(I18NUtils.getString("INVALID_DURATION_MINUTES"));
		}
		return new PegasusV2S2MControlAlarmPanelConnection((ConnectionMode) mode.getSelectedItem(),
				lineCutoffDetection.isSelected(), minutes);
	}
}
