/*
 * Builds MySecurityCommandResponse objects for a given receptor type in three shapes: partition
 * status with zones, partition status alone, and PGM status. Each method creates a fresh response,
 * sets the given lists and command types on it, and sets the partition-status flag that tells the
 * partition and PGM kinds apart.
 */
package br.com.zenlalin.sigmaReceptor.business.factory;

import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommandResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.PgmStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.GPRSZone;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.PartitionStatus;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

import java.util.List;

public class MySecurityCommandResponseFactory {
	
	/**
	 * Identical to getInstance except that the zone list is also set; the true flag marks a
	 * partition-status reply.
	 */
	public static final synchronized MySecurityCommandResponse getInstanceWithPartitionsAndZones (List<Central> centrals, List<PartitionStatus> partitions, MySecurityCommandType[] commandTypes, ReceptorType serverType, List<GPRSZone> zones){
		MySecurityCommandResponse mySecResponse = new MySecurityCommandResponse(serverType);
		mySecResponse.setCentrals(centrals);
		mySecResponse.setPartitionsStatus(partitions);
		mySecResponse.setTypes(commandTypes);
		mySecResponse.setPartitionStatus(true);
		mySecResponse.setZones(zones);
		return mySecResponse;
	}
	
	/**
	 * Zones stay as the response's constructor leaves them.
	 */
	public static final synchronized MySecurityCommandResponse getInstance (List<Central> centrals, List<PartitionStatus> partitions, MySecurityCommandType[] commandTypes, ReceptorType serverType){
		MySecurityCommandResponse mySecResponse = new MySecurityCommandResponse(serverType);
		mySecResponse.setCentrals(centrals);
		mySecResponse.setPartitionsStatus(partitions);
		mySecResponse.setTypes(commandTypes);
		mySecResponse.setPartitionStatus(true);
		return mySecResponse;
	}
	
	/**
	 * The false flag marks this response as carrying PGM states instead of partitions, and no
	 * partition list is set.
	 */
	public static final synchronized MySecurityCommandResponse getInstancePgmStatus (List<Central> centrals, List<PgmStatus> pgmStatus, MySecurityCommandType[] commandTypes, ReceptorType serverType){
		MySecurityCommandResponse mySecResponse = new MySecurityCommandResponse(serverType);
		mySecResponse.setCentrals(centrals);
		mySecResponse.setPgmStatus(pgmStatus);
		mySecResponse.setTypes(commandTypes);
		mySecResponse.setPartitionStatus(false);
		return mySecResponse;
	}
	

}
