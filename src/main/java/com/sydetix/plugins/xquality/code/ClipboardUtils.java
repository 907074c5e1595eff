/*
 * Copies text to the system clipboard, passing no owner, so no lost-ownership callback runs.
 */
package com.sydetix.plugins.xquality.code;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

public final class ClipboardUtils {
    public static void copyToClipboard(String text) {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
    }
}
