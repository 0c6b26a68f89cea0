/*
 * Extends the stored event with DC-09 header values kept for building replies: sequence, account
 * prefix, original account, length field, timestamp and whether the frame was encrypted.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.visonic;

import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptedData;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A SIA DC-09 event with the header fields that its acknowledgements echo.
 */
public class VisonicReceptedData extends ReceptedData {

	/** DC-09 timestamp form, in the zone VisonicEventMessage reads the panel's timestamp in. */
	private static final String TIMESTAMP_FORMAT = "HH:mm:ss,MM-dd-yyyy";

	private String seq;
	private String accountPrefix;
	private String originalAccountId;
	private String lengthField;
	/**
	 * The panel's timestamp as parsed; the parser replaces it with the receiver's time when the
	 * drift is out of range.
	 */
	private Date timestamp;
	private boolean encrypted;

	public String getSeq() {
		return seq;
	}

	public void setSeq(String seq) {
		this.seq = seq;
	}

	public String getAccountPrefix() {
		return accountPrefix;
	}

	public void setAccountPrefix(String accountPrefix) {
		this.accountPrefix = accountPrefix;
	}

	public String getOriginalAccountId() {
		return originalAccountId;
	}

	public void setOriginalAccountId(String originalAccountId) {
		this.originalAccountId = originalAccountId;
	}

	public void setLengthField(String lengthField) {
		this.lengthField = lengthField;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * A new formatter on each call, since SimpleDateFormat is not thread-safe, in the JVM's
	 * default zone: 14:05:09 on day 3 of month 2 gives "14:05:09,02-03-" and the four-digit year.
	 */
	public String getFormattedTimestamp() {
		return new SimpleDateFormat(TIMESTAMP_FORMAT).format(timestamp);
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}
}
