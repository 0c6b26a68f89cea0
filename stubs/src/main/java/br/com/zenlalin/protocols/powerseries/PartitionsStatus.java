package br.com.zenlalin.protocols.powerseries;

import java.util.List;

/* Stand-in for the maker's PowerSeries (DSC ITv2) library: written from this program's calls; wire format in PowerSeriesUtils. */
public class PartitionsStatus extends ApplicationLayer {

	private final List<Partition> partitions;

	public PartitionsStatus(List<Partition> partitions) {
		this.partitions = partitions;
	}

	public List<Partition> getPartitions() {
		return partitions;
	}
}
