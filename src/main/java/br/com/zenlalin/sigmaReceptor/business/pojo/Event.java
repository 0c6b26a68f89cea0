/*
 * Mutable carrier of one parsed panel event. Protocols fill it through the setters, isRestoral
 * derives the restore or violation kind from the code's first letter, and toLegendedString formats
 * all four Contact-ID fields for logs.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo;

/**
 * An event as a protocol parses it from the panel (Contact-ID like fields).
 */
public class Event {

	private String account;
	private String eventCode; // qualifier (E/R) + code, e.g. "E130"
	private String partition;
	private String aux;
	private String imei;
	private String imageId;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getEventCode() {
		return eventCode;
	}

	public void setEventCode(String eventCode) {
		this.eventCode = eventCode;
	}

	public String getPartition() {
		return partition;
	}

	public void setPartition(String partition) {
		this.partition = partition;
	}

	public String getAux() {
		return aux;
	}

	public void setAux(String aux) {
		this.aux = aux;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	/**
	 * A null code gives false; "R130" gives true and "E130" false.
	 */
	public boolean isRestoral() {
		return eventCode != null && eventCode.startsWith("R");
	}

	/**
	 * Null fields print as "null"; account 1234, code E130, partition 01 and aux 005 give "C:1234
	 * E:E130 P:01 A:005".
	 */
	public String toLegendedString() {
		return "C:" + account + " E:" + eventCode + " P:" + partition + " A:" + aux;
	}
}
