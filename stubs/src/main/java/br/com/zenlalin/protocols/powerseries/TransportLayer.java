package br.com.zenlalin.protocols.powerseries;

/* Stand-in for the maker's PowerSeries (DSC ITv2) library: written from this program's calls; wire format in PowerSeriesUtils. */
public class TransportLayer {

	private final String sequenceNumber;
	private final String remoteSequenceNumber;
	private final ApplicationLayer applicationLayer;

	public TransportLayer(String sequenceNumber, String remoteSequenceNumber, ApplicationLayer applicationLayer) {
		this.sequenceNumber = sequenceNumber;
		this.remoteSequenceNumber = remoteSequenceNumber;
		this.applicationLayer = applicationLayer;
	}

	/** The sender's sequence, two lower-case hex digits. */
	public String getSequenceNumber() {
		return sequenceNumber;
	}

	/** The last sequence the sender received from the other side. */
	public String getRemoteSequenceNumber() {
		return remoteSequenceNumber;
	}

	/** False for a low ack (transport acknowledgement only). */
	public boolean containsAplicationLayer() {
		return applicationLayer != null;
	}

	public ApplicationLayer getApplicationLayer() {
		return applicationLayer;
	}
}
