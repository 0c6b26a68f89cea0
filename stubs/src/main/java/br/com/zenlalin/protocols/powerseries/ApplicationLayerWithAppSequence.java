package br.com.zenlalin.protocols.powerseries;

/* Stand-in for the maker's PowerSeries (DSC ITv2) library: written from this program's calls; wire format in PowerSeriesUtils. */
public abstract class ApplicationLayerWithAppSequence extends ApplicationLayer {

	private final String appSequence;

	protected ApplicationLayerWithAppSequence(String appSequence) {
		this.appSequence = appSequence;
	}

	/** Two lower-case hex digits. */
	public String getAppSequence() {
		return appSequence;
	}
}
