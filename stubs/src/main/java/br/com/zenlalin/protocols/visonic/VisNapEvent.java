package br.com.zenlalin.protocols.visonic;

/** Stand-in for the maker's Visonic vis_nap library: written from its callers in this program. An alarm event. */
public class VisNapEvent extends Command {

	private final String id;
	private final EventProtocol eventProtocol;

	VisNapEvent(String id, EventProtocol eventProtocol) {
		this.id = id;
		this.eventProtocol = eventProtocol;
	}

	public String getId() {
		return id;
	}

	public EventProtocol getEventProtocol() {
		return eventProtocol;
	}

	/** The event as the monitoring software codes it. */
	public static class EventProtocol {

		private final String account;
		private final String code;
		private final String group;
		private final String zone;

		EventProtocol(String account, String code, String group, String zone) {
			this.account = account;
			this.code = code;
			this.group = group;
			this.zone = zone;
		}

		public String getAccount() {
			return account;
		}

		public String getCode() {
			return code;
		}

		public String getGroup() {
			return group;
		}

		public String getZone() {
			return zone;
		}
	}
}
