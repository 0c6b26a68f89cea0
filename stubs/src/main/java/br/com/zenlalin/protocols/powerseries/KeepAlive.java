package br.com.zenlalin.protocols.powerseries;

/* Stand-in for the maker's PowerSeries (DSC ITv2) library: written from this program's calls; wire format in PowerSeriesUtils. */
public class KeepAlive extends ApplicationLayer {
}
