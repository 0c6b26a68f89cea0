/*
 * Encodes the Update RTC Time command as a fixed identifier plus a seven-byte payload built from
 * the date given at construction.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.command;

import br.com.zenlalin.sigmaReceptor.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Update Pegasus RTC Time [identifier=0x800e]
 */
public class PegasusV2S2MUpdatePegasusRtcTime extends PegasusV2S2MDataArea {
	public static final String IDENTIFIER = "800E";

	private final Date rtcTime;

	public PegasusV2S2MUpdatePegasusRtcTime(Date rtcTime) {
		this.rtcTime = rtcTime;
	}

	@Override
	protected byte[] getIdentifier() {
		return Utils.hexToByteArray(IDENTIFIER);
	}

	@Override
	protected byte[] getContent() {
		// The formatter uses the JVM default time zone, and creating it per call keeps it unshared
		// between threads.
		final SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmmss");
		final String formattedDate = sdf.format(rtcTime);

		final List<Byte> bytes = new ArrayList<>(7);
		// Splits the 14 digits into seven two-digit pairs and parses each as a decimal byte, so 31
		// becomes value 31 and the year gives two bytes.
		for (String datepart : formattedDate.split("(?<=\\G..)")) {
			bytes.add(Byte.parseByte(datepart));
		}

		return ArrayUtils.toPrimitive(bytes.toArray(new Byte[bytes.size()]));
	}

}
