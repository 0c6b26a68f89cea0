/*
 * Caps the text a Swing text component can hold at maxSize characters by refusing any insertion
 * that would pass the cap.
 */
package br.com.zenlalin.sigmaReceptor.view.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class MaxSizeDocument extends PlainDocument {

	private static final long serialVersionUID = 1L;

	private final int maxSize;

	public MaxSizeDocument(int maxSize) {
		this.maxSize = maxSize;
	}

	@Override
	public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
		// An insertion is taken whole or dropped whole, never cut: with maxSize 5 and 3 characters
		// present, pasting "abc" (3+3=6) adds nothing while "ab" (3+2=5) is kept; null text is
		// ignored.
		if (text != null && getLength() + text.length() <= maxSize) {
			super.insertString(offset, text, attributes);
		}
	}
}
