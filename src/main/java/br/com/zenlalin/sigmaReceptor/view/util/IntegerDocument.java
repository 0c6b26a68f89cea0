/*
 * Swing text document accepting only all-digit insertions that keep total length within maxSize;
 * other insertions are silently dropped.
 */
package br.com.zenlalin.sigmaReceptor.view.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class IntegerDocument extends PlainDocument {
    int maxSize=4;
         
    public IntegerDocument(int maxSize){
        this.maxSize = maxSize;
    }
    
    
    @Override
    public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {        
        // With maxSize 4 and 3 characters stored, pasting "12" is dropped whole, not truncated.
        if (text.matches("[0-9]+") && (getLength() + text.length()) <=maxSize ) {
            super.insertString(offset, text, attributes);
        }        
    }
}
