package br.com.zenlalin.protocols.ebs;

/** Stand-in for the maker's EBS library (see CommandParser): the OSM server refused a request. */
public class ErrorMessage extends Message {

	ErrorMessage(String msg) {
		super("ERROR", msg);
	}
}
