package br.com.zenlalin.protocols.visonic;

/**
 * Stand-in for the maker's Visonic vis_nap library: written from its callers in this program. One image (part
 * currentProgress of totalProgress) of the camera's pictures of event evtRef, as a MIME entity.
 */
public class VisNapFile extends Command {

	private final String id;
	private final String evtRef;
	private final String currentProgress;
	private final String totalProgress;
	private final String camerId;
	private final String mime;

	VisNapFile(String id, String evtRef, String currentProgress, String totalProgress, String camerId, String mime) {
		this.id = id;
		this.evtRef = evtRef;
		this.currentProgress = currentProgress;
		this.totalProgress = totalProgress;
		this.camerId = camerId;
		this.mime = mime;
	}

	public String getId() {
		return id;
	}

	public String getEvtRef() {
		return evtRef;
	}

	public String getCurrentProgress() {
		return currentProgress;
	}

	public String getTotalProgress() {
		return totalProgress;
	}

	public String getCamerId() {
		return camerId;
	}

	public String getMime() {
		return mime;
	}
}
