/*
 * Reads a SIM card number and an APN number from two text fields and builds a
 * PegasusV2S2MForceModemAsActiveInterface data area from them.
 */
package br.com.zenlalin.sigmaReceptor.view.panel.pegasus.v2;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataArea;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.command.PegasusV2S2MForceModemAsActiveInterface;
import br.com.zenlalin.sigmaReceptor.view.panel.ConnectionPanel;
import br.com.zenlalin.sigmaReceptor.view.panel.pegasus.v2.exception.PegasusV2InvalidParameterException;
import br.com.zenlalin.util.I18NUtils;

import javax.swing.JTextField;

public class ForceModemAsActiveInterfacePanel extends PegasusV2CommandParametersPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Both fields start at "0", which is in range for each.
	 */
	private final JTextField simCard = new JTextField("0", 2);
	private final JTextField apn = new JTextField("0", 2);

	public ForceModemAsActiveInterfacePanel(ConnectionPanel connectionPanel) {
		addField(I18NUtils.getString("SIM_CARD_0_1"), simCard);
		addField(I18NUtils.getString("APN_0_9"), apn);
	}

	@Override
	protected PegasusV2DataArea buildDataArea() throws PegasusV2InvalidParameterException {
		// the module has SIM cards 0 and 1 (M2S SimCard0Status/SimCard1Status); the command writes each number as one digit
		int simCardNumber = readNumber(simCard, 0, 1);
		int apnNumber = readNumber(apn, 0, 9);
		// readNumber gives -1 for non-numbers and out-of-range values. One message covers both
		// fields, so "2" for the SIM card or "10" for the APN raises the same error.
		if (simCardNumber < 0 || apnNumber < 0) {
			throw new PegasusV2InvalidParameterException(I18NUtils.getString("INVALID_SIM_CARD_OR_APN"));
		}
		return new PegasusV2S2MForceModemAsActiveInterface(simCardNumber, apnNumber);
	}
}
