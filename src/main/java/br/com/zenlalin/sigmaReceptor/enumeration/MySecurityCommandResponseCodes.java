/*
 * Response code strings, held as constants in an interface. In the two-digit codes the first
 * character stands for partition A and the second for partition B, with 1 meaning enabled. The
 * other constants are error names whose string values equal their identifiers.
 */
package br.com.zenlalin.sigmaReceptor.enumeration;

public interface MySecurityCommandResponseCodes {

	public static final String ACCOUNT_IS_DISABLED = "00";
	public static final String PARTITION_A_IS_ENABLED = "10";
	public static final String PARTITION_B_IS_ENABLED = "01";
	public static final String PARTITION_A_AND_B_ARE_ENABLED = "11";
	
	public static final String ERROR_OPEN_ZONES = "ERROR_OPEN_ZONES";
	public static final String ERROR_OPEN_ZONES_PARTITION_A = "ERROR_OPEN_ZONES_PARTITION_A";
	public static final String ERROR_OPEN_ZONES_PARTITION_B = "ERROR_OPEN_ZONES_PARTITION_B";
	public static final String FAILED_CHANGE_ACCOUNT_STATE = "FAILED_CHANGE_ACCOUNT_STATE";
	
}
