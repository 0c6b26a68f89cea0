/*
 * Integer operation codes that GriffonCommandSender switches on when dispatching each Griffon
 * response.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.griffon;

public class AppOperation {
	public static final int LOGIN = 1;
	public static final int PARTITION_SAVE = 4;
	public static final int PGM_SAVE = 6;
	public static final int SERVER_PUSH = 7;
	public static final int REFRESH = 9;
	public static final int PUSH_ERROR = 11;
	
}
