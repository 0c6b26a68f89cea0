package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl;

/**
 * State of a partition reported to the MySecurity app (written as JSON: the getters are the field names).
 * Number -1 is the whole panel; status 0 disarmed, 1 armed, 2 command failed.
 */
public class PartitionStatus {

	private String name;
	/**
	 * number has no setter: it is fixed at construction, and only status and name can change
	 * afterwards.
	 */
	private int number;
	private int status;
	private String descriptionTag;

	/**
	 * name and descriptionTag stay null here. Only the other constructors or setName fill them.
	 */
	public PartitionStatus(int number, int status) {
		this.number = number;
		this.status = status;
	}

	public PartitionStatus(int number, int status, String descriptionTag) {
		this(number, status);
		this.descriptionTag = descriptionTag;
	}

	public PartitionStatus(String name, int number, int status) {
		this(number, status);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getNumber() {
		return number;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getDescriptionTag() {
		return descriptionTag;
	}
}
