/*
 * Holds one parsed package from the receiver's TCP protocol as an immutable value. The int type
 * says which payload is set, and the other payloads stay null. Each shorter constructor fills its
 * own kind's fields and delegates to the full one, so callers check getType before calling the
 * matching getter.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.cs;

import br.com.zenlalin.sigmaReceptor.business.pojo.Event;

public class CSPackage {
	
	/**
	 * One of these four values is stored in type; PackageParser picks it for each package from the
	 * keys that package contains.
	 */
	public static final int KEEPALIVE = 0;
	public static final int EVENT = 1;
	public static final int PANEL_STATUS = 2;
	public static final int COMMAND_RESPONSE = 3;
	
	private final int type;
	private final Event event;
	private final boolean lastEvent;
	private final String imei;
	private final String seq;
	private final PanelStatus panelStatus;
	private final CommandResponse commandResponse;
	
	/**
	 * Construct of Keepalive message
	 * @param type
	 * @param imei
	 * @param seq
	 * @param lastEvent
	 */
	public CSPackage(int type, String imei, String seq, boolean lastEvent) {
		this(type, imei, seq, lastEvent, null, null, null);
	}
	
	/**
	 * Command-response and panel-status packages have no imei, so it is null, and lastEvent is
	 * always true for them.
	 */
	public CSPackage(int type, String seq, CommandResponse commandResponse) {
		this(type,null, seq, true, null, null, commandResponse);
	}
	
	public CSPackage(int type, String seq, PanelStatus panelStatus) {
		this(type,null, seq, true, null, panelStatus,null);
	}
	
	public CSPackage(int type, String imei, String seq, boolean lastEvent, Event event) {
		this(type, imei, seq,lastEvent, event, null, null);
	}
	
	/**
	 * Every other constructor ends here, and because the fields are final they never change
	 * afterwards.
	 */
	public CSPackage(int type, String imei, String seq, boolean lastEvent,Event event, PanelStatus panelStatus, CommandResponse commandResponse) {
		this.type = type;
		this.imei = imei;
		this.seq = seq;
		this.lastEvent = lastEvent;
		this.event = event;
		this.panelStatus = panelStatus;
		this.commandResponse = commandResponse;
	}

	public String getImei() {
		return imei;
	}

	public Event getEvent() {
		return event;
	}
	
	public int getType() {
		return type;
	}

	public boolean isLastEvent() {
		return lastEvent;
	}

	public String getSeq() {
		return seq;
	}

	public PanelStatus getPanelStatus() {
		return panelStatus;
	}

	public CommandResponse getCommandResponse() {
		return commandResponse;
	}
	
}
