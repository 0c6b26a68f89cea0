// Stand-in for the maker's Vetti protocol library: written from its callers in this program.
package br.com.zenlalin.protocols.vetti;

import java.nio.charset.StandardCharsets;

/** Payload: flags, partitions, PGMs (one bit each, see CommandParser) and the model name. */
public class StatusResponse extends PanelCommand {

	private final int flags;
	private final int partitions;
	private final int pgms;
	private final String model;

	StatusResponse(byte[] payload) {
		flags = payload[0] & 0xFF;
		partitions = payload[1] & 0xFF;
		pgms = payload[2] & 0xFF;
		model = new String(payload, 3, payload.length - 3, StandardCharsets.US_ASCII);
	}

	private static boolean bit(int value, int bit) {
		return (value >> bit & 1) == 1;
	}

	public String getModel() {
		return model;
	}

	public boolean isSirenStatus() {
		return bit(flags, 0);
	}

	public boolean isSensorOpeningStatus() {
		return bit(flags, 1);
	}

	public boolean isSensorBatteryLow() {
		return bit(flags, 2);
	}

	public boolean isSilentPanicMode() {
		return bit(flags, 3);
	}

	public boolean isSirenPanicTriggeredMode() {
		return bit(flags, 4);
	}

	public boolean isDialActivationTriggerMode() {
		return bit(flags, 5);
	}

	public boolean isSirenActivationTriggerMode() {
		return bit(flags, 6);
	}

	public boolean isPanelArmed() {
		return bit(flags, 7);
	}

	public boolean isPartition1Armed() {
		return bit(partitions, 0);
	}

	public boolean isPartition2Armed() {
		return bit(partitions, 1);
	}

	public boolean isPartition3Armed() {
		return bit(partitions, 2);
	}

	public boolean isPartition4Armed() {
		return bit(partitions, 3);
	}

	public boolean isPartition5Armed() {
		return bit(partitions, 4);
	}

	public boolean isPartition6Armed() {
		return bit(partitions, 5);
	}

	public boolean isPgmOn1() {
		return bit(pgms, 0);
	}

	public boolean isPgmOn2() {
		return bit(pgms, 1);
	}

	public boolean isPgmOn3() {
		return bit(pgms, 2);
	}

	public boolean isPgmOn4() {
		return bit(pgms, 3);
	}

	public boolean isPgmOn5() {
		return bit(pgms, 4);
	}

	public boolean isPgmOn6() {
		return bit(pgms, 5);
	}

	public boolean isPgmOn7() {
		return bit(pgms, 6);
	}

	public boolean isPgmOn8() {
		return bit(pgms, 7);
	}
}
