package com.intellij.openapi.ide;

import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;

import standin.Services;

/** Stand-in for the IntelliJ IDE's CopyPasteManager: the system clipboard (an application service). */
public class CopyPasteManager {
    public static CopyPasteManager getInstance() {
        return Services.app(CopyPasteManager.class, CopyPasteManager::new);
    }

    public void setContents(Transferable content) {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(content, null);
    }
}
