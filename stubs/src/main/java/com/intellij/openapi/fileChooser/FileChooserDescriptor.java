package com.intellij.openapi.fileChooser;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.VirtualFile;

/** Stand-in for the IntelliJ IDE's FileChooserDescriptor: what a file chooser lets the user pick. */
public class FileChooserDescriptor {
    final boolean chooseFiles;
    final boolean chooseFolders;
    final boolean chooseMultiple;
    String title;
    boolean hideIgnored = true;
    Condition<? super VirtualFile> fileFilter = file -> true;

    public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseJars,
                                 boolean chooseJarsAsFiles, boolean chooseJarContents, boolean chooseMultiple) {
        this.chooseFiles = chooseFiles;
        this.chooseFolders = chooseFolders;
        this.chooseMultiple = chooseMultiple;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Whether hidden files stay out of the list. */
    public void setHideIgnored(boolean hideIgnored) {
        this.hideIgnored = hideIgnored;
    }

    /** The Swing chooser always offers the file system roots, so there is nothing to switch. */
    public void setShowFileSystemRoots(boolean showFileSystemRoots) {
    }

    /** Only files the filter accepts are listed; folders always are, to browse through. */
    public FileChooserDescriptor withFileFilter(Condition<? super VirtualFile> filter) {
        this.fileFilter = filter;
        return this;
    }
}
