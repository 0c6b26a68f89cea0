package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.command;

import br.com.zenlalin.sigmaReceptor.util.Utils;

/**
 * Modem Firmware Upgrade (FOTA) [identifier=0x800d]
 * This command will make the module connect to the upgrade server and download the firmware upgrade.
 * On successful download, the downloaded firmware upgrade must be properly installed in the target
 */
public class PegasusV2S2MModemFirmwareUpgradeFota extends PegasusV2S2MDataArea {
	public static final String IDENTIFIER = "800D";

	private final int simCardNumber;
	private final int apnNumber;

	public PegasusV2S2MModemFirmwareUpgradeFota(int simCardNumber, int apnNumber) {
		this.simCardNumber = simCardNumber;
		this.apnNumber = apnNumber;
	}

	@Override
	protected byte[] getIdentifier() {
		return Utils.hexToByteArray(IDENTIFIER);
	}

	@Override
	protected byte[] getContent() {
		// Each value becomes two decimal digits that are then read as one hex byte, so 1 and 2
		// give 0x01 0x02 and 12 gives 0x12.
		return Utils.hexToByteArray(String.format("%02d%02d", simCardNumber, apnNumber));
	}

}
