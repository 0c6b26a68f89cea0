package br.com.zenlalin.protocols.powerseries;

/* Stand-in for the maker's PowerSeries (DSC ITv2) library: written from this program's calls; wire format in PowerSeriesUtils. */
public class PowerSeries {

	private final TransportLayer transportLayer;
	private final String imei;

	public PowerSeries(TransportLayer transportLayer, String imei) {
		this.transportLayer = transportLayer;
		this.imei = imei;
	}

	public TransportLayer getTransportLayer() {
		return transportLayer;
	}

	/** The IMEI the panel sends in its OpenSession; null in other datagrams. */
	public String getImei() {
		return imei;
	}
}
