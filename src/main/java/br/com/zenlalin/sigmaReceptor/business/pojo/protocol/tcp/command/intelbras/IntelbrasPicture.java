package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.command.intelbras;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * DTO of a single picture of {@link IntelbrasPictures}, assembled from fragments.
 * 
 */
public class IntelbrasPicture {
	private int currentFragment;
	private final int pictureIndex;
	private Integer totalFragments;
	private Map<Integer, IntelbrasFragment> fragments;

	/**
	 * Defines the picture index.
	 *
	 * @param pictureIndex Picture index.
	 */
	public IntelbrasPicture(int pictureIndex) {
		this.currentFragment = 0;
		this.fragments = new LinkedHashMap<Integer, IntelbrasFragment>();
		this.pictureIndex = pictureIndex;
	}

	/**
	 * Returns the current fragment.
	 *
	 * @return Current fragment.
	 */
	public int getCurrentFragment() {
		return this.currentFragment;
	}

	/**
	 * Defines the current fragment.
	 *
	 * @param currentFragment Current fragment.
	 */
	public void setCurrentFragment(int currentFragment) {
		this.currentFragment = currentFragment;
	}

	/**
	 * Returns the total fragments in the image.
	 *
	 * @return Total fragments in the image.
	 */
	public Integer getTotalFragments() {
		return this.totalFragments;
	}

	/**
	 * Returns the picture index.
	 *
	 * @return Picture index.
	 */
	public int getPictureIndex() {
		return this.pictureIndex;
	}

	/**
	 * Defines the total fragments in the image.
	 *
	 * @param totalFragments Total fragments in the picture.
	 */
	public void setTotalFragments(int totalFragments) {
		this.totalFragments = totalFragments;
	}

	/**
	 * Returns the fragments map.
	 *
	 * @return Fragments map.
	 */
	public Map<Integer, IntelbrasFragment> getFragments() {
		return this.fragments;
	}

	/**
	 * Defines the fragments map
	 *
	 * @param fragments Fragments map.
	 */
	public void setFragments(Map<Integer, IntelbrasFragment> fragments) {
		this.fragments = fragments;
	}

	/**
	 * Advances and returns the index of the next fragment to be requested.
	 *
	 * @return Next fragment to be requested.
	 */
	public Integer getNextFragment() {
		return ++this.currentFragment;
	}

	/**
	 * If the image still has fragments to request.
	 *
	 * @return true/false
	 */
	public boolean needNextFragment() {
		if (this.totalFragments == null) {
			return true;
		}
		return this.currentFragment < this.totalFragments;
	}

	/**
	 * Defines the fragment reception.
	 *
	 * @param fragment Fragment received.
	 */
	public void receiveFragment(IntelbrasFragment fragment) {
		this.totalFragments = fragment.getTotalFragments();
		this.fragments.put(fragment.getFragmentIndex(), fragment);
	}

}
