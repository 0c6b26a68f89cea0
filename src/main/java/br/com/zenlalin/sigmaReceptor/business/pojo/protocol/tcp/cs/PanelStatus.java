/*
 * Builds partition and PGM status lists from a panel-status package's key=value map. A list is
 * filled only when its key is present, and then holds exactly four entries numbered 1 to 4;
 * otherwise it stays empty. The getters return the lists themselves.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.cs;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.PgmStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.PartitionStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PanelStatus {

	private static final String PARTITION_PARAMETER = "par";
	private static final String PGM_PARAMETER = "pgma";
	private static final int PARTITIONS = 4;
	private static final int PGMS = 4;
	private final List<PartitionStatus> partitions = new ArrayList<PartitionStatus>();
	private final List<PgmStatus> pgms = new ArrayList<PgmStatus>();
	
	public PanelStatus(Map<String, String> data) {
		if(data.containsKey(PARTITION_PARAMETER)){
			String par = data.get(PARTITION_PARAMETER);
			for(Integer i = 1; i <= PARTITIONS; i++){
				partitions.add(new PartitionStatus(i,isActivated(par, i)));
			}
		}
		
		if(data.containsKey(PGM_PARAMETER)){
			String pgma = data.get(PGM_PARAMETER);
			for(Integer i = 1; i <= PGMS; i++){
				pgms.add(new PgmStatus(i,isActivated(pgma, i)));
			}
		}
	}

	public List<PartitionStatus> getPartitions() {
		return partitions;
	}

	public List<PgmStatus> getPgms() {
		return pgms;
	}
	
	/**
	 * Returns 1 when the digit of current appears anywhere in status and 0 otherwise; for
	 * par="13", partitions 1 and 3 get 1 and partitions 2 and 4 get 0.
	 */
	private int isActivated(String status, Integer current){
		return status.contains(current.toString()) ? 1 : 0;
	}
	
}
