/*
 * Tree node for a folder that wraps APINodeData and picks its icon from the data's save status.
 */
package com.sydetix.plugins.xquality.data;

import com.intellij.icons.AllIcons;
import com.sydetix.plugins.xquality.code.Icons;

import java.io.Serializable;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Folder of request's Node
 *
 */
public class FolderNode extends BaseNode implements Serializable {

    public FolderNode() {
        // The no-arg constructor wraps new data under a fixed name.
        this(new APINodeData("xxx"));
    }

    public FolderNode(@NotNull APINodeData value) {
        super(value);
    }
    /**
     * Only a save status of exactly 1 gives the standard folder icon; null or any other value,
     * such as 0 or 2, gives the unsaved-folder icon, and the null test comes first so the
     * comparison never unboxes null.
     */
    @Override
    public Icon getIcon() {
        // saveStatus is null
        if (null == getValue().getSaveStatus()) {
            return Icons.unsavedFolder;
        } else {
            // value's saveStatus = 1
            if (1 == getValue().getSaveStatus()) {
                return AllIcons.Nodes.Folder;
            } else {
                // any other saveStatus
                return Icons.unsavedFolder;
            }
        }
    }
}
