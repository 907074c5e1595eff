package com.sydetix.plugins.xquality.ui.apitool;

import com.intellij.openapi.fileTypes.FileType;

import javax.swing.Icon;

/**
 * Content types a request body or response is shown as; the combo box lists them by name.
 */
public enum ResponseFileType implements FileType {
    PLAIN_TEXT, JSON, HTML, XML;

    @Override
    public String getName() {
        return name();
    }

    @Override
    public String getDescription() {
        return name();
    }

    @Override
    public Icon getIcon() {
        return null;
    }

    @Override
    public boolean isBinary() {
        return false;
    }
}
