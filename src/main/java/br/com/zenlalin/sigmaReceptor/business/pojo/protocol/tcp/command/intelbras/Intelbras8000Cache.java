package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.command.intelbras;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.GPRSZone;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.PartitionStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * DTO with partition cache of class {@link br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.Intelbras8000Protocol}.
 * 
 */
public class Intelbras8000Cache {
	private List<PartitionStatus> partitionStatusCache;
	private List<GPRSZone> statusZoneCache;
	
	/**
	 * Empty Constructor.
	 */
	public Intelbras8000Cache() {
		this.partitionStatusCache = new ArrayList<>(16);
	}

	/**
	 * Returns the partition status cache.
	 *
	 * @return {@link List} - {@link PartitionStatus}
	 */
	public List<PartitionStatus> getPartitionStatusCache() {
		return partitionStatusCache;
	}

	/**
	 * Defines the partition status cache.
	 *
	 * @param partitionStatisCache {@link List} - {@link PartitionStatus}
	 */
	public void setPartitionStatusCache(List<PartitionStatus> partitionStatisCache) {
		this.partitionStatusCache = partitionStatisCache;
	}
	
	/**
	 * Returns the status zone cache.
	 *
	 * @return {@link List} - {@link GPRSZone}
	 */
	public List<GPRSZone> getStatusZoneCache() {
		return statusZoneCache;
	}

	/**
	 * Defines the status zone cache.
	 *
	 * @param statusZoneCache {@link List} - {@link GPRSZone}
	 */
	public void setStatusZoneCache(List<GPRSZone> statusZoneCache) {
		this.statusZoneCache = statusZoneCache;
	}
	
}
