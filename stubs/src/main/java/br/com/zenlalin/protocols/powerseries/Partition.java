package br.com.zenlalin.protocols.powerseries;

/* Stand-in for the maker's PowerSeries (DSC ITv2) library: written from this program's calls; wire format in PowerSeriesUtils. */
public class Partition {

	private final Integer id;
	private final boolean enabled;
	private final boolean armed;

	public Partition(Integer id, boolean enabled, boolean armed) {
		this.id = id;
		this.enabled = enabled;
		this.armed = armed;
	}

	public Integer getId() {
		return id;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isArmed() {
		return armed;
	}
}
