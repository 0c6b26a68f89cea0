package br.com.zenlalin.protocols.powerseries;

/* Stand-in for the maker's PowerSeries (DSC ITv2) library: written from this program's calls; wire format in PowerSeriesUtils. */
public class RequestAccess extends ApplicationLayerWithAppSequence {

	private final String serverKey;

	public RequestAccess(String appSequence, String serverKey) {
		super(appSequence);
		this.serverKey = serverKey;
	}

	/** Hex key that datagrams sent to the panel are encrypted with. */
	public String getServerKey() {
		return serverKey;
	}
}
