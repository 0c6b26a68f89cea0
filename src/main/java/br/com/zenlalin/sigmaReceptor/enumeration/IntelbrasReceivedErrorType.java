/*
 * Maps two-character error codes to a message key and a flag that tells whether the error is shown
 * on screen. getType resolves a received code by a linear search over all constants. Any unmatched
 * code falls back to UNKNOWN, so it never returns null.
 */
package br.com.zenlalin.sigmaReceptor.enumeration;

public enum IntelbrasReceivedErrorType {
	INVALID_CHECKSUM("01", "invalid_checksum", true),
	COMMAND_USER_WITHOUT_PERMISSION_PARTITION("1B", "user_without_permission_in_partition", true),
	COMMAND_PARTITION_WITHOUT_ENABLED_ZONES("20", "partition_without_enabled_zones", true),
	COMMAND_SYSTEM_NOT_PARTITIONED("26", "central_not_partitioned", true),
	COMMAND_OPENED_ZONES("27", "opened_zones", true),
	/**
	 * IMAGE_STILL_RECORDING is the only constant whose showInScreen flag is false.
	 */
	IMAGE_STILL_RECORDING("28", "image_still_recording", false),
	COMMAND_PARTITION_WITHOUT_STAY_ZONES("36", "partition_no_stay_zones", true),
	COMMAND_USER_WITHOUT_PERMISSION_BYPASS("37", "without_permission_to_bypass", true),
	UNKNOWN("99", "unknown_error", true);

	private String type;
	private String message;
	private boolean showInScreen;

	private IntelbrasReceivedErrorType(String type, String message, boolean showInScreen) {
		this.type = type;
		this.message = message;
		this.showInScreen = showInScreen;
	}

	/**
	 * The comparison is case-sensitive, so "1b" does not match "1B" and yields UNKNOWN. A null
	 * command also yields UNKNOWN, because equals(null) is false.
	 */
	public static IntelbrasReceivedErrorType getType(String command) {
		for (IntelbrasReceivedErrorType dataCommand : values()) {
			if (dataCommand.getType().equals(command)) {
				return dataCommand;
			}
		}
		return UNKNOWN;
	}

	public String getType() {
		return this.type;
	}

	public String getMessage() {
		return this.message;
	}

	/**
	 * Returns false for a null argument instead of throwing.
	 */
	public boolean typeEquals(String other) {
		return this.type.equals(other);
	}

	public boolean isShowInScreen() {
		return showInScreen;
	}
}
