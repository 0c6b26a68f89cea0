package br.com.zenlalin.sigmaReceptor.enumeration;

/**
 * Motive of a refused reception (EVENTO_RECUSADO.TP_MOTIVO_RECUSA).
 */
public enum RefusingMotive {
	// same code as the unrecognised input of TcpProtocol.handleTrash
	GARBAGE(0);

	/**
	 * Code stored in TP_MOTIVO_RECUSA. Renumbering changes how rows already stored are read.
	 */
	private final int value;

	private RefusingMotive(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
