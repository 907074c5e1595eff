package com.sydetix.plugins.xquality.data;

import com.sydetix.plugins.xquality.code.Icons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Leaf of the API tree: one request.
 */
public class APINode extends BaseNode {

    public APINode(@NotNull APINodeData value) {
        super(value);
    }

    /**
     * Saved requests (saveStatus 1) show the API icon, others the unsaved one.
     */
    @Override
    public Icon getIcon() {
        return Integer.valueOf(1).equals(getValue().getSaveStatus()) ? Icons.api : Icons.unsavedApi;
    }
}
