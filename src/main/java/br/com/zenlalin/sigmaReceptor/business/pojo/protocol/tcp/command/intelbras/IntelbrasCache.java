package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.command.intelbras;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.PgmStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.GPRSZone;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.PartitionStatus;

import java.util.List;

/**
 * DTO with partition and zone cache of classes {@link br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.Intelbras2018Protocol}
 * and {@link IntelbrasCommandHandler}.
 * 
 */
public class IntelbrasCache {

	private PartitionStatus partition1;
	private PartitionStatus partition2;
	private PartitionStatus partition3;
	private PartitionStatus partition4;
	private List<GPRSZone> statusZoneCache;
	private List<PgmStatus> statusPgmCache;

	/**
	 * Returns the status zone cache.
	 *
	 * @return {@link List} - {@link GPRSZone}.
	 */
	public List<GPRSZone> getStatusZoneCache() {
		return this.statusZoneCache;
	}

	/**
	 * Defines the status zone cache.
	 *
	 * @param statusZoneCache {@link List} - {@link GPRSZone}.
	 */
	public void setStatusZoneCache(List<GPRSZone> statusZoneCache) {
		this.statusZoneCache = statusZoneCache;
	}

	/**
	 * Returns the status PGM cache.
	 *
	 * @return {@link List} - {@link PgmStatus}.
	 */
	public List<PgmStatus> getStatusPgmCache() {
		return this.statusPgmCache;
	}

	/**
	 * Defines the status PGM cache.
	 *
	 * @param statusPgmCache {@link List} - {@link PgmStatus}.
	 */
	public void setStatusPgmCache(List<PgmStatus> statusPgmCache) {
		this.statusPgmCache = statusPgmCache;
	}

	/**
	 * Indicates if the receptor has status zone cache.
	 * 
	 * @return true/false
	 */
	public boolean hasStatusZoneCache() {
		return this.statusZoneCache != null;
	}

	/**
	 * Indicates if the receptor has partition cache.
	 *
	 * @return true/false
	 */
	public boolean hasPartitionCache() {
		return (this.partition1 != null && this.partition2 != null);
	}

	/**
	 * Returns the first partition.
	 *
	 * @return {@link PartitionStatus}
	 */
	public PartitionStatus getPartition1() {
		return this.partition1;
	}

	/**
	 * Returns the second partition.
	 *
	 * @return {@link PartitionStatus}
	 */
	public PartitionStatus getPartition2() {
		return this.partition2;
	}

	/**
	 * Returns the third partition.
	 *
	 * @return {@link PartitionStatus}
	 */
	public PartitionStatus getPartition3() {
		return this.partition3;
	}

	/**
	 * Returns the fourth partition.
	 *
	 * @return {@link PartitionStatus}
	 */
	public PartitionStatus getPartition4() {
		return this.partition4;
	}

	/**
	 * Defines the partition cache for {@link Intelbras4010Protocol}.
	 *
	 * @param partition1 {@link PartitionStatus}
	 * @param partition2 {@link PartitionStatus}
	 * @param partition3 {@link PartitionStatus}
	 * @param partition4 {@link PartitionStatus}
	 */
	public void setPartitionCache4010(PartitionStatus partition1, PartitionStatus partition2,
			PartitionStatus partition3, PartitionStatus partition4) {
		this.partition1 = partition1;
		this.partition2 = partition2;
		this.partition3 = partition3;
		this.partition4 = partition4;
	}
	
	/**
	 * Defines the partition cache for {@link Intelbras2018Protocol}.
	 *
	 * @param partition1 {@link PartitionStatus}
	 * @param partition2 {@link PartitionStatus}
	 */
	public void setPartitionCache2018(PartitionStatus partition1, PartitionStatus partition2) {
		this.partition1 = partition1;
		this.partition2 = partition2;
	}

}
