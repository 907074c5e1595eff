/*
 * Application-level component saved to X-API-List-Storage.xml that stores the user's folder and
 * request tree as plain TreeNode objects. save(FolderNode) walks the live tree of FolderNode and
 * APINode objects and rebuilds the stored tree from it. getTree does the reverse and builds a new
 * FolderNode tree from the stored one. save(CurlEntity) instead edits the stored tree in place,
 * replacing the curl entity of nodes with a matching uuid. Both save methods ask the platform to
 * write settings at once.
 */
package com.sydetix.plugins.xquality.settings;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.intellij.util.xmlb.annotations.Property;
import com.sydetix.plugins.xquality.data.APINode;
import com.sydetix.plugins.xquality.data.APINodeData;
import com.sydetix.plugins.xquality.data.BaseNode;
import com.sydetix.plugins.xquality.data.CurlEntity;
import com.sydetix.plugins.xquality.data.FolderNode;
import com.sydetix.plugins.xquality.data.TreeNode;

import java.io.Serializable;
import java.util.List;

import jdk.jfr.Description;

import lombok.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Data
@State(
        name = "XAPIListStorage",
        storages = {@Storage("X-API-List-Storage.xml")}
)

@Description("选择的配置数据")
public class XAPIListStorage implements PersistentStateComponent<XAPIListStorage>, Serializable {

    // Stored root. Its value holds the root folder's data, and each child carries a folder flag
    // that getTree uses to rebuild the right node type.
    @Property
    private TreeNode tree;

    {
        tree = new TreeNode();
    }

    public static XAPIListStorage getInstance() {
        return ApplicationManager.getApplication().getService(XAPIListStorage.class);
    }

    @Nullable
    @Override
    public XAPIListStorage getState() {
        return this;
    }

    @Override
    public void loadState(@NotNull XAPIListStorage state) {
        XmlSerializerUtil.copyBean(state, this);
    }

    // A null root leaves the stored tree unchanged, but settings are still saved. Otherwise the
    // stored tree is replaced, and each live node's APINodeData is marked with save status 1
    // before being placed in it.
    public void save(FolderNode rootFolder) {
        if (rootFolder != null) {
            tree = new TreeNode();
            APINodeData apiNodeData = (APINodeData) rootFolder.getValue();
            apiNodeData.setSaveStatus(1);
            tree.setValue(apiNodeData);
            copyChildrenToTree(rootFolder, tree);
        }
        // 保存
        ApplicationManager.getApplication().saveSettings();
    }

    // Depth-first copy. Each live child must be a BaseNode whose value is an APINodeData, because
    // both are cast without checks.
    private void copyChildrenToTree(BaseNode node, TreeNode treeNode) {
        node.children().asIterator().forEachRemaining(child -> {
            TreeNode treeChild = new TreeNode();
            BaseNode childNode = (BaseNode) child;
            APINodeData apiData = (APINodeData) childNode.getValue();
            apiData.setSaveStatus(1);
            treeChild.setValue(apiData);
            treeChild.setFolder(childNode instanceof FolderNode);
            treeNode.getChildren().add(treeChild);
            copyChildrenToTree(childNode, treeChild);
        });
    }

    // Returns null when no tree, or no root value, is stored. Otherwise it returns a newly built
    // node tree, so edits to it reach storage only through save.
    public FolderNode getTree() {
        if (tree == null || null == tree.getValue()) {
            return null;
        }
        FolderNode root = new FolderNode(tree.getValue());
        copyChildrenToNode(tree.getChildren(), root);
        return root;
    }

    // Children flagged as folders become FolderNode and are descended into. Others become leaf
    // APINode, and any children stored under them are not rebuilt.
    private void copyChildrenToNode(List<TreeNode> children, FolderNode root) {
        for (TreeNode child : children) {
            if (child.isFolder()) {
                FolderNode folderNode = new FolderNode(child.getValue());
                root.add(folderNode);
                copyChildrenToNode(child.getChildren(), folderNode);
            } else {
                APINode apiNode = new APINode(child.getValue());
                root.add(apiNode);
            }
        }
    }

    @Override
    public void initializeComponent() {
        PersistentStateComponent.super.initializeComponent();
    }

    // With no stored tree, a root holding an empty CurlEntity is created first so the search has a
    // node to start from.
    public void save(CurlEntity curlEntity) {
        if (tree == null) {
            tree = new TreeNode();
            APINodeData value = new APINodeData();
            value.setSaveStatus(1);
            value.setCurlEntity(new CurlEntity());
            tree.setValue(value);
        }
        findAndUpdateInTree(tree, curlEntity);
        ApplicationManager.getApplication().saveSettings();
    }

    // Sibling loops keep going after a match, so every matching node in the tree is updated; only
    // a matched node's own children are not searched. A node with no value ends the descent along
    // that branch.
    private void findAndUpdateInTree(TreeNode root, CurlEntity curlEntity) {
        String targetUuid = curlEntity.getUuid();
        if (null == root.getValue()) {
            return;
        }
        // Folders hold no curl entity: their children are still searched.
        if (root.getValue().getCurlEntity() != null && targetUuid.equals(root.getValue().getCurlEntity().getUuid())) {
            root.getValue().setCurlEntity(curlEntity);
            root.getValue().setSaveStatus(1);
            return;
        }
        for (TreeNode child : root.getChildren()) {
            findAndUpdateInTree(child, curlEntity);
        }
    }
}
