package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.command.intelbras;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.Intelbras8000Protocol;

import java.util.Objects;

/**
 * DTO with picture and index for the {@link IntelbrasRequestImageThread} map.
 * 
 */
public class IntelbrasPictureIndex {
	private String eventIndex;
	private String authentication;
	private IntelbrasRequestImageThread thread;

	/**
	 * Defines the event index, authentication and request thread.
	 *
	 * @param eventIndex Event index.
	 * @param authentication Authentication.
	 * @param thread {@link IntelbrasRequestImageThread}
	 */
	public IntelbrasPictureIndex(String eventIndex, String authentication, IntelbrasRequestImageThread thread) {
		this.eventIndex = eventIndex;
		this.authentication = authentication;
		this.thread = thread;
	}
	
	/**
	 * Defines the authentication and event index.
	 *
	 * @param authentication Authentication.
	 * @param eventIndex Event index.
	 */
	public IntelbrasPictureIndex(String authentication, String eventIndex) {
		this.authentication = authentication;
		this.eventIndex = eventIndex;
	}
	
	/**
	 * Overwrites the verification of equality.
	 * 
	 * @param obj {@link IntelbrasPictureIndex}
	 * @return Returns true if index and Authentication are the same
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IntelbrasPictureIndex)) {
			return false;
		}

		IntelbrasPictureIndex compare = (IntelbrasPictureIndex) obj;

		return this.authentication.equals(compare.authentication) && this.eventIndex.equals(compare.eventIndex);
	}

	/**
	 * Gets hashcode of the instance.
	 *
	 * @return Hashcode of the instance.
	 */
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 79 * hash + Objects.hashCode(this.eventIndex);
		hash = 79 * hash + Objects.hashCode(this.authentication);
		return hash;
	}

	/**
	 * Sets the protocol to the {@link Intelbras8000Protocol} of the data structure.
	 *
	 * @param protocol {@link Intelbras8000Protocol}
	 */
	public void setProtocol(Intelbras8000Protocol protocol) {
		this.thread.setProtocol(protocol);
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
	 * Returns the authentication.
	 *
	 * @return Authentication.
	 */
	public String getAuthentication() {
		return this.authentication;
	}

}
