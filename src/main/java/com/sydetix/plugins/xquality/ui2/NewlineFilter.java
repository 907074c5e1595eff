/*
 * Keeps line breaks out of a document by turning each inserted or replaced newline into a visible
 * ⏎ symbol and dropping carriage returns. decodeNewlines reverses this when the text is read back.
 */
package com.sydetix.plugins.xquality.ui2;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public final class NewlineFilter extends DocumentFilter {
    static final Character LINE_SYMBOL = '⏎';

    public NewlineFilter() {
    }

    public final void insertString(FilterBypass fb, int off, String str, AttributeSet attrSet) throws BadLocationException {
        super.insertString(fb, off, encodeNewlines(str), attrSet);
    }

    public final void replace(FilterBypass fb, int off, int len, String str, AttributeSet attrSet) throws BadLocationException {
        // Replacement text is encoded as well, since typing and pasting arrive here.
        super.replace(fb, off, len, encodeNewlines(str), attrSet);
    }

    /**
     * Example: "a\r\nb" becomes "a⏎b", while null and empty strings are returned as they are.
     */
    public static String encodeNewlines(String txt) {
        return txt != null && !txt.isEmpty() ? txt.replace('\n', LINE_SYMBOL).replace("\r", "") : txt;
    }

    /**
     * Turns every ⏎ into \n, including one the user typed directly, so "a⏎b" yields "a\nb".
     */
    public static String decodeNewlines(String txt) {
        return txt != null && !txt.isEmpty() ? txt.replace(LINE_SYMBOL, '\n') : txt;
    }
}
