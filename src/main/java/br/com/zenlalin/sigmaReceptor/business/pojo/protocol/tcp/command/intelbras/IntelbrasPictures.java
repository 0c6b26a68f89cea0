package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.command.intelbras;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.helper.IntelbrasCommandHelper;
import br.com.zenlalin.sigmaReceptor.util.Utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents the data structure of the pictures of a {@link IntelbrasPicture}.
 * 
 */
public class IntelbrasPictures {
	private String eventIndex;
	private int currentPictureIndex;
	private IntelbrasPicture currentPicture;
	private int totalPictures;
	private Long time;
	private Map<Integer, IntelbrasPicture> pictures;

	/**
	 * Defines the initial values.
	 *
	 * @param totalPictures Total the pictures.
	 * @param eventIndex Event index.
	 */
	public IntelbrasPictures(Integer totalPictures, String eventIndex, Long time) {
		this.currentPictureIndex = 1;
		this.pictures = new LinkedHashMap<Integer, IntelbrasPicture>();
		this.totalPictures = totalPictures;
		this.eventIndex = eventIndex;

		for (int pictureIndex = 1; pictureIndex <= totalPictures; pictureIndex++) {
			this.pictures.put(pictureIndex, new IntelbrasPicture(pictureIndex));
		}
		this.currentPicture = this.pictures.get(this.currentPictureIndex);
		this.time = time;
	}

	/**
	 * Returns the current index picture.
	 *
	 * @return Current index picture.
	 */
	public int getCurrentPictureIndex() {
		return this.currentPictureIndex;
	}

	/**
	 * Defines the current picture index.
	 *
	 * @param currentPicture Current picture index.
	 */
	public void setCurrentPictureIndex(int currentPicture) {
		this.currentPictureIndex = currentPicture;
	}

	/**
	 * Returns the total pictures.
	 *
	 * @return Total pictures
	 */
	public int getTotalPictures() {
		return this.totalPictures;
	}

	/**
	 * Defines the total picture.
	 *
	 * @param totalPictures Total pictures.
	 */
	public void setTotalPictures(int totalPictures) {
		this.totalPictures = totalPictures;
	}

	/**
	 * Returns the LinkedHashMap of {@link IntelbrasPicture}
	 *
	 * @return {@link IntelbrasPicture}
	 */
	public Map<Integer, IntelbrasPicture> getPictures() {
		return this.pictures;
	}

	/**
	 * Defines the LinkedHashMap of {@link IntelbrasPicture}
	 *
	 * @param pictures {@link IntelbrasPicture}
	 */
	public void setPictures(Map<Integer, IntelbrasPicture> pictures) {
		this.pictures = pictures;
	}

	/**
	 * Returns the event index.
	 *
	 * @return Event index.
	 */
	public String getEventIndex() {
		return this.eventIndex;
	}

	/**
	 * Defines the event index.
	 *
	 * @param eventIndex Event index.
	 */
	public void setEventIndex(String eventIndex) {
		this.eventIndex = eventIndex;
	}

	/**
	 * Returns the current image.
	 *
	 * @return Current image.
	 */
	public IntelbrasPicture getCurrentPicture() {
		return this.currentPicture;
	}

	/**
	 * Requests the next fragment of the picture.
	 *
	 * @return Generated command for the next fragment of the picture.
	 */
	public String requestNextFragment() {
		String data = "" + eventIndex + Utils.decToHexString(currentPictureIndex - 1) + Utils.decToHexString(this.currentPicture.getNextFragment());
		return data + IntelbrasCommandHelper.calcularCheckSum(data);
	}

	/**
	 * Requests again the last fragment of the picture.
	 *
	 * @return Generated command for the last fragment sent.
	 */
	public String requestSameFragment() {
		String data = "" + eventIndex + Utils.decToHexString(currentPictureIndex - 1) + Utils.decToHexString(this.currentPicture.getCurrentFragment());
		return data + IntelbrasCommandHelper.calcularCheckSum(data);
	}

	/**
	 * Reads if the following fragments still need to be requested from panel.
	 *
	 * @return Indication of need to the following fragment to be requested from panel.
	 */
	public boolean needRequestNextFragment() {
		if (this.currentPicture.needNextFragment()) {
			return true;
		}

		if (this.currentPictureIndex == this.totalPictures) {
			return false;
		}
		this.currentPicture = this.pictures.get(++this.currentPictureIndex);
		return true;
	}

	/**
	 * Receives fragment.
	 *
	 * @param fragment {@link IntelbrasFragment}
	 */
	public void receiveFragment(IntelbrasFragment fragment) {
		this.currentPicture.receiveFragment(fragment);
	}

	public Long getTime() {
		return time;
	}

	public void setTime(Long time) {
		this.time = time;
	}

}
