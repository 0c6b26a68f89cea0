package br.com.zenlalin.protocols.ebs;

/** Stand-in for the maker's EBS library (see CommandParser): the OSM server carried out a command. */
public class SuccessMessage extends Message {

	SuccessMessage(String msg) {
		super("SUCCESS", msg);
	}
}
