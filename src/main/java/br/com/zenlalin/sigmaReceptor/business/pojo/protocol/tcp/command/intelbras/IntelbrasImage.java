package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.command.intelbras;

/**
 * DTO for transport and count of photos requested for the class {@link IntelbrasRequestImageThread}.
 * 
 */
public class IntelbrasImage {
	private Integer currentImage;
	private String eventId;

	/**
	 * Defines the current image and event identification.
	 *
	 * @param currentImage Current image.
	 * @param eventId Event identification.
	 */
	public IntelbrasImage(Integer currentImage, String eventId) {
		this.currentImage = currentImage;
		this.eventId = eventId;
	}

	/**
	 * Returns the current image.
	 *
	 * @return Current image.
	 */
	public Integer getCurrentImage() {
		return this.currentImage;
	}

	/**
	 * Defines the current image.
	 *
	 * @param currentImage Current image.
	 */
	public void setCurrentImage(Integer currentImage) {
		this.currentImage = currentImage;
	}

	/**
	 * Returns the event identification.
	 *
	 * @return Event identification.
	 */
	public String getEventId() {
		return this.eventId;
	}

	/**
	 * Defines the event identification.
	 *
	 * @param event Event identification.
	 */
	public void setEventId(String event) {
		this.eventId = event;
	}

}
