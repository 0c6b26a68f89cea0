package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl;

/** The enum Jfl active 32 alarm panel status:<br>
 * 0x01 = Disarmed, buzzer stopped<br>
 * 0x81 = Disarmed, buzzer ringing<br>
 * 0x02 = Armed, buzzer stopped<br>
 * 0x82 = Armed, buzzer ringing<br>
 * 0x03 = Armed stay, buzzer stopped<br>
 * 0x83 = Armed stay, buzzer ringing<br>
 *
 */
enum JflActive32AlarmPanelStatus {
	
	/** The disarmed buzzer stopped. */
	DISARMED_BUZZER_STOPPED(0x01, 0),
	
	/** The disarmed buzzer ringing. */
	DISARMED_BUZZER_RINGING(0x81, 0),
	
	/** The armed buzzer stopped. */
	ARMED_BUZZER_STOPPED(0x02, 1),
	
	/** The armed buzzer ringing. */
	ARMED_BUZZER_RINGING(0x82, 1),
	
	/** The armed stay buzzer stopped. */
	ARMED_STAY_BUZZER_STOPPED(0x03, 1),

	/** The armed stay buzzer ringing. */
	ARMED_STAY_BUZZER_RINGING(0x83, 1);

	/** The code. */
	private final int code;
	
	/**
	 * 0 for both disarmed codes and 1 for armed and armed stay. The buzzer bit 0x80 does not
	 * change it.
	 */
	private final int status;

	JflActive32AlarmPanelStatus(final int code, final int status) {
		this.code = code;
		this.status = status;
	}

	/** Gets the code.
	 *
	 * @return the code */
	public int getCode() {
		return code;
	}

	/** Value of code.
	 *
	 * @param code the code
	 * @return the jfl active32 alarm panel status */
	public static JflActive32AlarmPanelStatus valueOfCode(final int code) {
		for (final JflActive32AlarmPanelStatus panelStatus : values()) {
			if (code == panelStatus.getCode()) {
				return panelStatus;
			}
		}
		// Any code outside the six listed, such as 0x00 or 0x04, gives null, and callers that
		// dereference the result throw.
		return null;
	}



	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

}
