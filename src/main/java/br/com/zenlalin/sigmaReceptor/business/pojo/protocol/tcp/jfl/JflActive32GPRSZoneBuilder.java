package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl;

/** The Class JflActive32GPRSZoneBuilder. Builder pattern
 * 
 *
 */
class JflActive32GPRSZoneBuilder {

	/** The zone. */
	private final GPRSZone zone;

	/** Instantiates a new jfl active32 GPRS zone builder. */
	public JflActive32GPRSZoneBuilder() {
		// Number stays 0, and description, partitionNumber and worked stay null, until set.
		this.zone = new GPRSZone();
	}

	/** With status.
	 *
	 * @param status the status
	 * @return the jfl active32 GPRS zone builder */
	public JflActive32GPRSZoneBuilder withStatus(final JflActive32ZoneStatus status) {
		// Each flag is true only for its matching status, so at most one is set. A status not
		// listed here, or null, leaves all of them false. Calling this again overwrites all nine
		// flags.
		this.zone.setTriggered(status == JflActive32ZoneStatus.TRIGGERING);
		this.zone.setInhibited(status == JflActive32ZoneStatus.INHIBITED);
		this.zone.setOpened(status == JflActive32ZoneStatus.OPEN);
		this.zone.setDisarmed(status == JflActive32ZoneStatus.DISARMED);
		this.zone.setShortCircuit(status == JflActive32ZoneStatus.SHORT_CIRCUIT);
		this.zone.setLowBattery(status == JflActive32ZoneStatus.LOW_BATTERY);
		this.zone.setNoCommunication(status == JflActive32ZoneStatus.NO_COMMUNICATION);
		this.zone.setOpenedTamper(status == JflActive32ZoneStatus.OPEN_TAMPER);
		this.zone.setClosed(status == JflActive32ZoneStatus.CLOSED);
		return this;
	}

	/** With number.
	 *
	 * @param number the number
	 * @return the jfl active32 GPRS zone builder */
	public JflActive32GPRSZoneBuilder withNumber(final int number) {
		this.zone.setNumber(number);
		return this;
	}

	/** With zone inhibition.
	 *
	 * @param inhibition the inhibition
	 * @return the jfl active32 GPRS zone builder */
	public JflActive32GPRSZoneBuilder withZoneInhibition(final JflActive32ZoneInhibition inhibition) {
		// Only PERMISSION_TO_INHIBIT sets true; any other value, including null, sets false.
		this.zone.setPermissionToInhibit(inhibition == JflActive32ZoneInhibition.PERMISSION_TO_INHIBIT);
		return this;
	}

	/** Builds the zone.
	 *
	 * @return the GPRS zone */
	GPRSZone build() {
		// Returns the instance the builder holds, not a copy, so later with* calls still change
		// it.
		return this.zone;
	}
}
