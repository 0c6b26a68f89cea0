/*
 * Holds one received chunk of a picture: its raw bytes, its position and how many chunks the
 * picture has. IntelbrasPicture stores it keyed by fragmentIndex and copies totalFragments from it
 * into itself.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.command.intelbras;

/**
 * DTO of a picture fragment.
 * 
 */
public class IntelbrasFragment {
	/**
	 * The array is kept by reference, and neither the constructor nor the accessors copy it.
	 */
	private byte[] fragment;
	private Integer fragmentIndex;
	/**
	 * Null is accepted here. Once copied into IntelbrasPicture, a null total makes
	 * needNextFragment return true.
	 */
	private Integer totalFragments;

	/**
	 * Defines the fragment data, its index and the total fragments of the picture.
	 */
	public IntelbrasFragment(byte[] fragment, Integer fragmentIndex, Integer totalFragments) {
		this.fragment = fragment;
		this.fragmentIndex = fragmentIndex;
		this.totalFragments = totalFragments;
	}

	public byte[] getFragment() {
		return this.fragment;
	}

	public void setFragment(byte[] fragment) {
		this.fragment = fragment;
	}

	public Integer getFragmentIndex() {
		return this.fragmentIndex;
	}

	public void setFragmentIndex(Integer fragmentIndex) {
		this.fragmentIndex = fragmentIndex;
	}

	public Integer getTotalFragments() {
		return this.totalFragments;
	}

	public void setTotalFragments(Integer totalFragments) {
		this.totalFragments = totalFragments;
	}

}
