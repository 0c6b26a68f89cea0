/*
 * Sort direction, either ascending or descending.
 */
package br.com.zenlalin.sigmaReceptor.enumeration;

public enum OrderByDirection {
	ASC, DESC
}
