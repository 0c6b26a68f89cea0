/*
 * Transport protocol choices, either TCP or UDP.
 */
package br.com.zenlalin.sigmaReceptor.enumeration;

public enum CommunicationProtocol {
	TCP, UDP
}
