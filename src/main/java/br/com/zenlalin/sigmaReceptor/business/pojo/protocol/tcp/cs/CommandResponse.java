/*
 * Reads the reply's "stat" value and reports success only when it is exactly "01", so a missing
 * value counts as failure.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.cs;

import java.util.Map;

public class CommandResponse {

	private final String status;

	public CommandResponse(Map<String, String> data) {
		status = data.get("stat");
	}
	
	public boolean isSuccess(){
		return "01".equals(status);
	}

}
