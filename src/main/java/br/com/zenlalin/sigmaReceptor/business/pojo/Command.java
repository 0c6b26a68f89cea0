/*
 * Pairs a command string with a display label; both are set by the constructor or the setters.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo;

public class Command {

	private String label;
	private String commandString;

	public Command(){
	}

	public Command(String label, String commandString) {
		this.label = label;
		this.commandString = commandString;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getCommandString() {
		return commandString;
	}

	public void setCommandString(String commandString) {
		this.commandString = commandString;
	}

	/**
	 * Returns the label, so a list of commands shows labels rather than command strings; it is
	 * null when no label is set.
	 */
	@Override
	public String toString() {
		return getLabel();
	}
}
