package br.com.zenlalin.protocols.powerseries;

import java.util.List;

/* Stand-in for the maker's PowerSeries (DSC ITv2) library: written from this program's calls; wire format in PowerSeriesUtils. */
public class EncapsulatedPackets extends ApplicationLayer {

	private final List<ApplicationLayer> applicationLayers;

	public EncapsulatedPackets(List<ApplicationLayer> applicationLayers) {
		this.applicationLayers = applicationLayers;
	}

	public List<ApplicationLayer> getApplicantionLayers() {
		return applicationLayers;
	}
}
