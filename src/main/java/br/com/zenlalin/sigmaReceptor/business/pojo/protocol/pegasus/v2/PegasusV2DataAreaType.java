/*
 * Names the kinds a data area reports through getType.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2;

public enum PegasusV2DataAreaType {

	EVENT,
	MESSAGE,
	IMEI,
	ID,
	GPRS_SIGNAL_LEVEL;

}
