package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

/**
 * State of a PGM output reported to the MySecurity app (written as JSON: the getters are the field names).
 * Status 0 off, 1 on.
 */
public class PgmStatus {

	private String name;
	private int number;
	private int status;

	/**
	 * number has no setter and is fixed here. name starts null and stays null until setName is
	 * called.
	 */
	public PgmStatus(int number, int status) {
		this.number = number;
		this.status = status;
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
}
