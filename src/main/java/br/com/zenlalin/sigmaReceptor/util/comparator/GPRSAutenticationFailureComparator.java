package br.com.zenlalin.sigmaReceptor.util.comparator;

import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSAutenticationFailure;

import java.util.Comparator;

/**
 *
 * This class represent the GPRS authentication failure comparator.
 *
 */
public class GPRSAutenticationFailureComparator implements Comparator<GPRSAutenticationFailure> {

	private int sortingField;
	private boolean ascendingOrder;

	/**
	 * Constructor for compare GPRS authentication failures.
	 * 
	 * @param sortingField
	 *            field used for sorting
	 * @param ascendingOrder
	 *            order of sorting, true for ASC and false for DESC
	 */
	public GPRSAutenticationFailureComparator(int sortingField, boolean ascendingOrder) {
		super();
		this.sortingField = sortingField;
		this.ascendingOrder = ascendingOrder;
	}

	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(GPRSAutenticationFailure o1, GPRSAutenticationFailure o2) {
		GPRSAutenticationFailure f1 = null;
		GPRSAutenticationFailure f2 = null;

		// Descending order is obtained by swapping which argument plays each role.
		if (ascendingOrder) {
			f1 = o1;
			f2 = o2;
		} else {
			f2 = o1;
			f1 = o2;
		}

		int value = 0;
		// These values are hard coded, but each value represents a column.
		switch (sortingField) {
		// Field 0 makes every pair equal. Any unlisted number falls to the default and sorts by
		// last connection time.
		case 0:
			break;
		case 1:
			value = f1.getConnectionStatus() - f2.getConnectionStatus();
			break;
		case 2:
			// Company names ignore case here, unlike the other string fields.
			value = f1.getCompanyName().compareToIgnoreCase(f2.getCompanyName());
			break;
		case 3:
			// A missing central id is compared as an empty string, so it sorts before any
			// non-empty id when ascending.
			String c1 = f1.getIdCentral() != null ? f1.getIdCentral() : "";
			String c2 = f2.getIdCentral() != null ? f2.getIdCentral() : "";
			value = c1.compareTo(c2);
			break;
		case 4:
			String s1 = f1.getImei() != null ? f1.getImei() : "";
			String s2 = f2.getImei() != null ? f2.getImei() : "";
			value = s1.compareTo(s2);
			break;
		case 5:
			value = f1.getPort().compareTo(f2.getPort());
			break;
		case 6:
			value = f1.getFailureDescription().compareTo(f2.getFailureDescription());
			break;
		default:
			value = f1.getLastConectionTime().compareTo(f2.getLastConectionTime());
			break;
		}
		return value;
	}
}
