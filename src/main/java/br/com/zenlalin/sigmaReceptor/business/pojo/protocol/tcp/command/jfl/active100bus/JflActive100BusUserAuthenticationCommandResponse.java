/*
 * Parses a user authentication reply from fixed offsets at construction. Byte 2 selects the panel
 * type, bytes 3 to 5 are read as version text, byte 6 selects the result, and bytes 7 and 8 are
 * kept as a 4-character hex checksum. Callers then read or replace the type, version and result
 * through the getters and setters.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.command.jfl.active100bus;

import br.com.zenlalin.sigmaReceptor.enumeration.JFLActive100BusAuthenticationResult;
import br.com.zenlalin.sigmaReceptor.enumeration.JFLActiveType;

import java.util.Arrays;

import javax.xml.bind.DatatypeConverter;

public class JflActive100BusUserAuthenticationCommandResponse{

	private JFLActiveType type;

	private String version;

	private JFLActive100BusAuthenticationResult result;

	private String checksum;

	public JflActive100BusUserAuthenticationCommandResponse(byte[] data) {
		initializeAttributes(data);
	}

	/**
	 * data must be non-null and hold at least 7 bytes, or Arrays.copyOfRange throws. Arrays
	 * shorter than 9 bytes get zero-filled checksum bytes.
	 */
	private void initializeAttributes(byte[] data) {
		this.type = JFLActiveType.getActiveType(Arrays.copyOfRange(data, 2, 3)[0]);
		this.version = new String(Arrays.copyOfRange(data, 3, 6));
		this.result = JFLActive100BusAuthenticationResult.getResult(Arrays.copyOfRange(data, 6, 7)[0]);
		this.checksum = DatatypeConverter.printHexBinary(Arrays.copyOfRange(data, 7, 9));
	}

	public JFLActive100BusAuthenticationResult getResult() {
		return result;
	}

	public void setResult(JFLActive100BusAuthenticationResult result) {
		this.result = result;
	}

	public JFLActiveType getType() {
		return type;
	}

	public void setType(JFLActiveType type) {
		this.type = type;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
