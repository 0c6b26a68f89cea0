package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2;

/**
 * Base for the parsed data areas of a packet. orderValue defaults to 1, so areas that don't
 * override it tie when the packet sorts them.
 */
public abstract class PegasusV2DataArea {

	protected abstract byte[] getIdentifier();

	protected abstract byte[] getContent();

	public abstract PegasusV2DataAreaType getType();

	protected abstract int getLength();

	public abstract byte[] getDataArea();

	/**
	 * If this method is overridden, it must be in every data area that was
	 * extended from this class to keep consistency in the order that data
	 * areas because this method is only used to order the data areas through
	 * {@link PegasusV2M2SPacket} constructor.
	 * 
	 * @return an integer to define the order that the current data area must
	 *         assume when sorting happen.
	 */
	public int orderValue() {
		return 1;
	}
	
}
