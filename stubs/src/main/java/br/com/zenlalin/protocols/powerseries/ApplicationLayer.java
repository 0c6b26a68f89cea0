package br.com.zenlalin.protocols.powerseries;

/* Stand-in for the maker's PowerSeries (DSC ITv2) library: written from this program's calls; wire format in PowerSeriesUtils. */
/** A command of the application layer; plain instances stand for the commands this library does not read. */
public class ApplicationLayer {
}
