package com.sydetix.plugins.xquality.ui.apitool;

import com.intellij.openapi.project.Project;
import com.intellij.ui.treeStructure.Tree;
import com.sydetix.plugins.xquality.data.APINode;
import com.sydetix.plugins.xquality.data.APINodeData;
import com.sydetix.plugins.xquality.data.BaseNode;
import com.sydetix.plugins.xquality.data.CurlEntity;
import com.sydetix.plugins.xquality.data.FolderNode;
import com.sydetix.plugins.xquality.services.CurlUtils;
import com.sydetix.plugins.xquality.settings.XAPIListStorage;

import java.awt.Component;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.lang3.StringUtils;

/**
 * The API tree: folders and requests under one root folder, as XAPIListStorage last saved them.
 * A request without a name shows its method and URL.
 */
public class ApiTree extends Tree {

    public ApiTree(Project project) {
        super(new DefaultTreeModel(loadRoot()));
        setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                          boolean leaf, int row, boolean hasFocus) {
                super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
                BaseNode node = (BaseNode) value;
                CurlEntity entity = ((APINodeData) node.getValue()).getCurlEntity();
                String name = node.getFragment();
                setText(StringUtils.isEmpty(name) && entity != null ? entity.getMethod() + " " + entity.getUrl() : name);
                setIcon(node.getIcon());
                setToolTipText(node.getValue().getDescription());
                return this;
            }
        });
    }

    private static FolderNode loadRoot() {
        FolderNode root = XAPIListStorage.getInstance().getTree();
        return root != null ? root : new FolderNode(new APINodeData("X-API"));
    }

    public BaseNode getNode(TreePath path) {
        return (BaseNode) path.getLastPathComponent();
    }

    public void addNode(BaseNode node, BaseNode parent, BaseNode container) {
        addNodes(List.of(node), parent, container);
    }

    /**
     * Adds the nodes under parent, and selects the last one. A parent not yet in the tree goes
     * into container (the root when null) -- unless container already holds a folder of the same
     * name, which then takes the nodes, so repeated runs fill one folder. Without a parent the nodes
     * go straight into container.
     */
    public void addNodes(List<? extends BaseNode> nodes, BaseNode parent, BaseNode container) {
        DefaultTreeModel model = (DefaultTreeModel) getModel();
        BaseNode target = container == null ? (BaseNode) model.getRoot() : container;
        if (parent != null && parent.getParent() == null && parent != model.getRoot()) {
            BaseNode folder = findFolder(target, parent.getValue().getNodeName());
            if (folder == null) {
                target.add(parent);
                model.nodesWereInserted(target, new int[]{target.getIndex(parent)});
                folder = parent;
            }
            target = folder;
        } else if (parent != null) {
            target = parent;
        }
        for (BaseNode node : nodes) {
            target.add(node);
            model.nodesWereInserted(target, new int[]{target.getIndex(node)});
        }
        if (!nodes.isEmpty()) {
            TreePath path = new TreePath(nodes.get(nodes.size() - 1).getPath());
            setSelectionPath(path);
            scrollPathToVisible(path);
        }
    }

    /**
     * Puts a saved request into the node holding the same uuid, renamed to its case name; with no
     * such node it becomes a new, not yet stored node under the root, with a uuid of its own.
     */
    public void addEntity(CurlEntity entity) {
        if (StringUtils.isEmpty(entity.getUuid())) {
            CurlUtils.assignUuid(entity);
        } else {
            Enumeration<?> all = ((BaseNode) getModel().getRoot()).depthFirstEnumeration();
            while (all.hasMoreElements()) {
                BaseNode node = (BaseNode) all.nextElement();
                APINodeData data = (APINodeData) node.getValue();
                if (node instanceof APINode && data.getCurlEntity() != null
                        && entity.getUuid().equals(data.getCurlEntity().getUuid())) {
                    data.setCurlEntity(entity);
                    data.setNodeName(entity.getComment());
                    ((DefaultTreeModel) getModel()).nodeChanged(node);
                    return;
                }
            }
        }
        APINodeData data = new APINodeData(entity, null);
        data.setSaveStatus(2);
        addNode(new APINode(data), null, null);
    }

    private static BaseNode findFolder(BaseNode container, String name) {
        for (int i = 0; i < container.getChildCount(); i++) {
            BaseNode child = (BaseNode) container.getChildAt(i);
            if (child instanceof FolderNode && StringUtils.equals(name, child.getValue().getNodeName())) {
                return child;
            }
        }
        return null;
    }
}
