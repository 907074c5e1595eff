package com.sydetix.plugins.xquality.data;

/*
 * Node data of a folder
 */
public class FolderNodeData extends NodeData {

    /**
     * Only passes the name up; adds no state of its own.
     */
    public FolderNodeData(String name) {
        super(name);
    }
}
