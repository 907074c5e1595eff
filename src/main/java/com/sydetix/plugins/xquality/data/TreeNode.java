package com.sydetix.plugins.xquality.data;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Stored form of one node of the API tree (see XAPIListStorage).
 */
@Data
public class TreeNode {
    private APINodeData value;
    private boolean folder;
    private List<TreeNode> children = new ArrayList<>();
}
