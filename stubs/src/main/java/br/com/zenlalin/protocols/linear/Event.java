package br.com.zenlalin.protocols.linear;

/** Stand-in for the maker's Linear HCS library: one event record of the panel (see {@link Parser}). */
public class Event {

	String event;
	String serial;
	String block;
	int unity;
	int receptorTypeCode;
	int numReceptor;
	int output;

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getSerial() {
		return serial;
	}

	public String getBlock() {
		return block;
	}

	public int getUnity() {
		return unity;
	}

	public int getReceptorTypeCode() {
		return receptorTypeCode;
	}

	public int getNumReceptor() {
		return numReceptor;
	}

	public int getOutput() {
		return output;
	}

	@Override
	public String toString() {
		return String.format("Event %s serial %s block %s unity %d receptor %d/%d output %d", event, serial, block, unity,
				receptorTypeCode, numReceptor, output);
	}
}
