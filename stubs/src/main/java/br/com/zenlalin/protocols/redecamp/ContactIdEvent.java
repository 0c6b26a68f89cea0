package br.com.zenlalin.protocols.redecamp;

// Stand-in for the maker's Redecamp library: written from this program's calls.
/** Contact ID event of a Redecamp panel: event = qualifier + code (e.g. "1130"), partition, auxiliary (zone/user). */
public class ContactIdEvent extends AbstractEvent {

	private final String event;
	private final String partition;
	private final String auxiliary;

	public ContactIdEvent(String account, String event, String partition, String auxiliary) {
		super(account);
		this.event = event;
		this.partition = partition;
		this.auxiliary = auxiliary;
	}

	@Override
	public boolean isKeepAlive() {
		return false;
	}

	public String getEvent() {
		return event;
	}

	public String getPartition() {
		return partition;
	}

	public String getAuxiliary() {
		return auxiliary;
	}

	@Override
	public String toString() {
		return super.toString() + " event " + event + " partition " + partition + " aux " + auxiliary;
	}
}
