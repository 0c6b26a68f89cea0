/*
 * Programmer families, either JFL or VETTI.
 */
package br.com.zenlalin.sigmaReceptor.enumeration;

public enum ProgrammerType {

        JFL, VETTI;

}
