/*
 * Orders Central records for a sortable connection list: an integer column code picks which
 * property to compare, and a flag picks the direction. Descending order comes from swapping the
 * two arguments before comparing, so every column reverses the same way, including where nulls
 * fall. Codes outside 1 to 10 make every pair compare equal.
 */
package br.com.zenlalin.sigmaReceptor.util.comparator;

import br.com.zenlalin.sigmaReceptor.business.pojo.Central;

import java.util.Comparator;

/**
 *
 * This class represent the connection log comparator.
 *
 */
public class ConnectionComparator implements Comparator<Central> {

	private int sortingField;
	private boolean ascendingOrder;

	/**
	 * Constructor for compare connection logs.
	 * 
	 * @param sortingField
	 *            field used for sorting
	 * @param ascendingOrder
	 *            order of sorting, true for ASC and false for DESC
	 */
	public ConnectionComparator(int sortingField, boolean ascendingOrder) {
		super();
		this.sortingField = sortingField;
		this.ascendingOrder = ascendingOrder;
	}

	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(Central o1, Central o2) {
		Central c1 = null;
		Central c2 = null;

		// Swapping instead of negating lets the switch be written once for ascending; e.g.
		// descending ports 10 and 20 computes 20 - 10 = 10, so 10 sorts after 20.
		if (ascendingOrder) {
			c1 = o1;
			c2 = o2;
		} else {
			c1 = o2;
			c2 = o1;
		}

		int value = 0;
		// These values are hard coded, but each value represents a column.
		switch (sortingField) {
		case 1:
			value = c1.getStatusConexaoGPRS() - c2.getStatusConexaoGPRS();
			break;
		case 2:
			value = c1.getCompanyName().compareTo(c2.getCompanyName());
			break;
		case 3:
			value = c1.getId().compareTo(c2.getId());
			break;
		case 4:
			value = c1.getPartition().compareTo(c2.getPartition());
			break;
		case 5:
			value = c1.getReceptorNameWithModel().compareToIgnoreCase(c2.getReceptorNameWithModel());
			break;
		case 6:
			// A missing port counts as 0, so in ascending order centrals without a port come
			// before any with a positive port.
			int port1 = c1.getPort() != null ? c1.getPort() : 0;
			int port2 = c2.getPort() != null ? c2.getPort() : 0;
			value = port1 - port2;
			break;
		case 7:
			// Nulls rank after any value when ascending and, through the swap above, before any
			// value when descending; column 8 follows the same rule.
			if (c1.getMeioComunicacao() == null && c2.getMeioComunicacao() == null) {
				value = 0;
			} else if (c1.getMeioComunicacao() == null && c2.getMeioComunicacao() != null) {
				value = 1;
			} else if (c1.getMeioComunicacao() != null && c2.getMeioComunicacao() == null) {
				value = -1;
			} else {
				value = c1.getMeioComunicacao().compareToIgnoreCase(c2.getMeioComunicacao());
			}
			break;
		case 8:
			if (c1.getNivelSinal() == null && c2.getNivelSinal() == null) {
				value = 0;
			} else if (c1.getNivelSinal() == null && c2.getNivelSinal() != null) {
				value = 1;
			} else if (c1.getNivelSinal() != null && c2.getNivelSinal() == null) {
				value = -1;
			} else {
				value = c1.getNivelSinal().compareTo(c2.getNivelSinal());
			}
			break;
		case 9:
			// The long difference is reduced to its sign rather than cast to int, which could cut
			// off high bits and flip the sign; e.g. times 1000 and 3000 give -2000, so -1. A
			// missing date counts as the epoch.
			long lastReception1 = c1.getLastGPRSReception() != null ? c1.getLastGPRSReception().getTime() : 0;
			long lastReception2 = c2.getLastGPRSReception() != null ? c2.getLastGPRSReception().getTime() : 0;
			long aux = lastReception1 - lastReception2;
			if (aux > 0) {
				value = 1;
			} else if (aux < 0) {
				value = -1;
			}
			break;
		case 10:
			// Same sign-only comparison as column 9, with a missing date counting as 0.
			long ka1 = c1.getKeepAliveFailure() != null ? c1.getKeepAliveFailure().getTime() : 0;
			long ka2 = c2.getKeepAliveFailure() != null ? c2.getKeepAliveFailure().getTime() : 0;
			long aux2 = ka1 - ka2;
			if (aux2 > 0) {
				value = 1;
			} else if (aux2 < 0) {
				value = -1;
			}
			break;
		default:
			break;
		}
		return value;
	}
}
