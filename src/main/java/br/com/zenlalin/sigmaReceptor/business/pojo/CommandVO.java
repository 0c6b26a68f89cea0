/*
 * Bundles a list of commands with zone numbers, the main MySecurity command type and an optional
 * password. The list can be replaced and the password set later, but zones and the main type are
 * fixed at construction. The zones array is stored as passed, so later changes the caller makes to
 * it show through.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo;

import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;

import java.util.List;

public class CommandVO {

	private List<Command> commandList;

	private int[] zones;

	private MySecurityCommandType mainTypeFromMySecurity;

	private String password;

	/**
	 * Private, so other classes must use the three-argument constructor; the annotation silences
	 * the unused-member warning.
	 */
	@SuppressWarnings("unused")
	private CommandVO() {}

	public CommandVO(List<Command> commandList, int[] zones, MySecurityCommandType typeFromMySecurity) {
		this.commandList = commandList;
		this.zones = zones;
		this.mainTypeFromMySecurity = typeFromMySecurity;
	}

	public List<Command> getCommandList() {
		return commandList;
	}

	public int[] getZones() {
		return zones;
	}

	public MySecurityCommandType getMainTypeFromMySecurity() {
		return mainTypeFromMySecurity;
	}

	public void setCommandList(List<Command> commandList) {
		this.commandList = commandList;
	}

	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}

	
}
