package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/** The Class GPRSZone. */
public class GPRSZone {
	
	/** The number. */
	private int number;
	
	/** The description. */
	private String description;
	
	/** The triggered. */
	private Boolean triggered;
	
	/** The inhibited. */
	private Boolean inhibited;
	
	/**
	 * Like triggered and inhibited, flags are Boolean wrappers, so null can mean unset. The isX
	 * getters return them as they are, so unboxing one in a condition throws NullPointerException
	 * while it is null.
	 */
	private Boolean opened;
	
	private Boolean permissionToInhibit;
	
	/**
	 * JflActive32GPRSZoneBuilder never sets this, so zones it builds keep null here, as they do
	 * for description.
	 */
	private String partitionNumber;
	
	private Boolean disarmed;
	
	private Boolean shortCircuit;
	
	private Boolean lowBattery;
	
	private Boolean noCommunication;
	
	private Boolean closed;
	
	private Boolean openedTamper;
	
	/**
	 * JflActive32GPRSZoneBuilder never sets this flag, so zones it builds keep null here.
	 */
	private Boolean worked;
	
	/** Instantiates a new GPRS zone. */
	public GPRSZone() {
		super();
	}



	/** Instantiates a new GPRS zone.
	 *
	 * @param number the number
	 * @param description the description */
	public GPRSZone(final int number, final String description) {
		this.number = number;
		this.description = description;
	}


	/**
	 * @return the partitionNumber
	 */
	public String getPartitionNumber() {
		return partitionNumber;
	}



	/**
	 * @param partitionNumber the partitionNumber to set
	 */
	public void setPartitionNumber(final String partitionNumber) {
		this.partitionNumber = partitionNumber;
	}



	/** Gets the number.
	 *
	 * @return the number */
	public int getNumber() {
		return number;
	}

	/** Sets the number.
	 *
	 * @param number the new number */
	public void setNumber(final int number) {
		this.number = number;
	}

	/** Gets the description.
	 *
	 * @return the description */
	public String getDescription() {
		return description;
	}

	/** Sets the description.
	 *
	 * @param description the new description */
	public void setDescription(final String description) {
		this.description = description;
	}

	/** Checks if is triggered.
	 *
	 * @return true, if is triggered */
	public Boolean isTriggered() {
		return triggered;
	}

	/** Sets the triggered.
	 *
	 * @param triggered the new triggered */
	public void setTriggered(final Boolean triggered) {
		this.triggered = triggered;
	}

	/** Checks if is inhibited.
	 *
	 * @return true, if is inhibited */
	public Boolean isInhibited() {
		return inhibited;
	}

	/** Sets the inhibited.
	 *
	 * @param inhibited the new inhibited */
	public void setInhibited(final Boolean inhibited) {
		this.inhibited = inhibited;
	}

	public Boolean isOpened() {
		return opened;
	}

	public void setOpened(final Boolean opened) {
		this.opened = opened;
	}

	public Boolean isPermissionToInhibit() {
		return permissionToInhibit;
	}

	public void setPermissionToInhibit(final Boolean permissionToInhibit) {
		this.permissionToInhibit = permissionToInhibit;
	}

	public Boolean isDisarmed() {
		return disarmed;
	}

	public void setDisarmed(final Boolean disarmed) {
		this.disarmed = disarmed;
	}

	public Boolean isShortCircuit() {
		return shortCircuit;
	}

	public void setShortCircuit(final Boolean shortCircuit) {
		this.shortCircuit = shortCircuit;
	}

	public Boolean isLowBattery() {
		return lowBattery;
	}

	public void setLowBattery(final Boolean lowBattery) {
		this.lowBattery = lowBattery;
	}

	public Boolean isNoCommunication() {
		return noCommunication;
	}

	public void setNoCommunication(final Boolean noCommunication) {
		this.noCommunication = noCommunication;
	}

	public Boolean isClosed() {
		return closed;
	}

	public void setClosed(final Boolean closed) {
		this.closed = closed;
	}

	public Boolean isOpenedTamper() {
		return openedTamper;
	}

	public void setOpenedTamper(final Boolean openTamper) {
		this.openedTamper = openTamper;
	}



	/**
	 * @return the worked
	 */
	public Boolean isWorked() {
		return worked;
	}



	/**
	 * @param worked the worked to set
	 */
	public void setWorked(final Boolean worked) {
		this.worked = worked;
	}



	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode() */
	@Override
	public int hashCode() {
		// Hashes only number. This stays consistent with equals, which also requires equal
		// numbers.
		return new HashCodeBuilder().append(this.number).toHashCode();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object) */
	@Override
	public boolean equals(final Object obj) {
		// instanceof is false for null, so a null argument returns false without a separate check.
		// Subclass instances also pass this test.
		if (!(obj instanceof GPRSZone)) {
			return false;
		}
		final GPRSZone z = (GPRSZone) obj;
		// Equality checks number, description, inhibited, opened, permissionToInhibit and
		// triggered only. The other status flags and partitionNumber are ignored.
		return new EqualsBuilder().append(z.number, this.number)
				.append(z.inhibited, this.inhibited)
				.append(z.opened, this.opened)
				.append(z.permissionToInhibit, this.permissionToInhibit)
				.append(z.triggered, this.triggered)
				.append(z.description, this.description)
				.isEquals();
	}
}
