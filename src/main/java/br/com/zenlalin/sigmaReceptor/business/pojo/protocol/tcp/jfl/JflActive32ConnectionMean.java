package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/** The enum Jfl active32 connection mean. It represents the forms
 * of connection of the controller. */
public enum JflActive32ConnectionMean {
	
	/** The disabled. */
	DISABLED(0x00),
	
	/** The disconnected. */
	DISCONNECTED(0x01),
	
	/** The gprs vivo. */
	GPRS_VIVO(0x02),
	
	/** The gprs claro. */
	GPRS_CLARO(0x03),
	
	/** The gprs tim. */
	GPRS_TIM(0x04),
	
	/** The gprs oi. */
	GPRS_OI(0x05),
	
	/** The gprs custom. */
	GPRS_CUSTOM(0x06),
	
	/** The ethernet. */
	ETHERNET(0x07),
	
	/** The gprs custom vivo. */
	GPRS_CUSTOM_VIVO(0x08),
	
	/** The gprs custom claro. */
	GPRS_CUSTOM_CLARO(0x09),
	
	/** The gprs custom tim. */
	GPRS_CUSTOM_TIM(0x10),
	
	/** The gprs custom oi. */
	GPRS_CUSTOM_OI(0x11),
	
	/** The wifi. */
	WIFI_MODULE(0x12),
	
	/**
	 * Codes after 0x09 continue at 0x10, so 0x0A to 0x0F match no constant and valueOfCode returns
	 * null for them.
	 */
	;
	/** The disconnected status. */
	private static final List<JflActive32ConnectionMean> DISCONNECTED_STATUS = Arrays.asList(DISABLED,
			DISCONNECTED);

	/** The code. */
	private final int code;

	JflActive32ConnectionMean(final int code) {
		this.code = code;
	}

	/** Gets the code.
	 *
	 * @return the code */
	public int getCode() {
		return this.code;
	}

	/** Gets the hex code.
	 *
	 * @return the hex code */
	public String getHexCode() {
		// Always gives at least two lowercase hex digits, e.g. 7 gives "07" and 0x12 gives "12".
		return StringUtils.leftPad(Integer.toHexString(getCode()), 2, '0');
	}

	/** Checks if is connected.
	 *
	 * @return true, if is connected */
	public boolean isConnected() {
		// Every mean except DISABLED and DISCONNECTED counts as connected.
		return !DISCONNECTED_STATUS.contains(this);
	}

	/** Value of code.
	 *
	 * @param code the code
	 * @return the jfl active32 connection mean */
	public static JflActive32ConnectionMean valueOfCode(final int code) {
		for (final JflActive32ConnectionMean mean : values()) {
			if (code == mean.getCode()) {
				return mean;
			}
		}
		// Unknown codes return null, so callers must check before calling isConnected.
		return null;
	}

}
