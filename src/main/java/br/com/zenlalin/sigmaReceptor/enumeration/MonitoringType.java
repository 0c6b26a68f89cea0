/*
 * Monitoring modes with numeric codes 0 to 2. getMonitoringType(int) maps a code to its constant
 * and returns null for any other code.
 */
package br.com.zenlalin.sigmaReceptor.enumeration;

public enum MonitoringType {

	CENTRAL_INTERVAL(0),
	CENTRAL(1),
	ROUTE(2);
	
	private int monitoringType;

	private MonitoringType(int monitoringType){
		this.monitoringType = monitoringType;
	}

	public static MonitoringType getMonitoringType(int monitoringType) {
		for (MonitoringType type : values()) {
			if (type.getMonitoringType() == monitoringType) {
				return type;
			}
		}
		return null;
	}
	
	public int getMonitoringType(){
		return monitoringType;
	}

	/**
	 * The setter changes the shared constant, which alters later lookups by code for every caller.
	 */
	public void setMonitoringType(int monitoringType) {
		this.monitoringType = monitoringType;
	}

	
}
