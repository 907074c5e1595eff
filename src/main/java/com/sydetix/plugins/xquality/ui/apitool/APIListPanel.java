/*
 * Builds a tool-window panel that shows an API tree in a scroll pane, with a filter field above it
 * and a toolbar. The filter field drives a speed search over the same tree. The toolbar's actions
 * add a folder, save the tree, add an API node and batch-run a folder's requests. The constructor
 * wires all of this, while setUpUi and createToolbar rebuild the same pieces and reassign the
 * shared tree, panel and actionGroup fields. Saving records the expanded paths, persists the root
 * through XAPIListStorage, reloads the model and re-expands those paths. Batch run gathers curl
 * entities from the selected folder's direct children and passes them to BatchRunDialog.
 */
package com.sydetix.plugins.xquality.ui.apitool;

import com.intellij.icons.AllIcons;
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.Constraints;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.intellij.ui.FilterComponent;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.TreeSpeedSearch;
import com.intellij.util.ui.JBUI;
import com.sydetix.plugins.xquality.actions.CustomMenuAction;
import com.sydetix.plugins.xquality.action.AddEnvAction;
import com.sydetix.plugins.xquality.code.Icons;
import com.sydetix.plugins.xquality.data.APINode;
import com.sydetix.plugins.xquality.data.APINodeData;
import com.sydetix.plugins.xquality.data.BaseNode;
import com.sydetix.plugins.xquality.data.FolderNode;
import com.sydetix.plugins.xquality.settings.XAPIListStorage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * The tree field is public and may be read by other code; panel is the inner content panel and
 * also the anchor for popup messages; actionGroup is the group the toolbar is built from.
 */
@SuppressWarnings("ALL")
public final class APIListPanel extends SimpleToolWindowPanel {
    private final Project project;
    public ApiTree tree;
    private JPanel panel;
    DefaultActionGroup actionGroup;

    public APIListPanel(@NotNull Project project) {
        // Vertical layout with no border, so the toolbar set at the end of the constructor sits
        // above the content.
        super(true, true);

        this.project = project;
        this.tree = new ApiTree(this.project);
        JScrollPane scrollPane = ScrollPaneFactory.createScrollPane(this.tree);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // The vertical bar is always shown, so the tree width stays the same when expanded rows
        // grow past the visible height.
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        // Only a top line is drawn, separating the tree from the filter field placed above it.
        scrollPane.setBorder(JBUI.Borders.customLineTop(ApiToolColors.BORDER));
        this.panel = new JPanel(new BorderLayout(0, 0));
        this.panel.add(scrollPane, "Center");
        // The filter field and the speed search act on this same tree, so typing in the field
        // selects a matching node rather than hiding the others.
        APIListFilterField filterField = new APIListFilterField("CUSTOMIZE_ACTIONS", new APIListPanel.ApiTreeSpeedSearch(this.tree));
        filterField.getTextEditor();
        this.panel.add(filterField, "North");
        this.panel.setMaximumSize(new Dimension(15, this.panel.getHeight()));
        this.setContent(this.panel);
        this.actionGroup = new DefaultActionGroup();
        CustomMenuAction addFolderAction = new CustomMenuAction("新增目录", "", AllIcons.ToolbarDecorator.AddFolder);
        // The new folder starts with empty data and save status 2. It is added only when the
        // dialog is confirmed.
        addFolderAction.handler = (event) -> {
            APINodeData defaultData = new APINodeData("");
            defaultData.setSaveStatus(2);
            FolderNode node = new FolderNode(defaultData);
            // showAndGet waits for the dialog to close and returns true only on OK, so cancelling
            // discards the new folder.
            if ((new FolderEditDialog(this.project, node)).showAndGet()) {
                this.addNode(node);
            }
        };
        this.actionGroup.add(addFolderAction);
        CustomMenuAction saveAction = new CustomMenuAction("保存", "保存", AllIcons.Actions.MenuSaveall);
        // The model reload below fires a structure change that collapses the tree, so the expanded
        // paths are recorded first and reopened afterwards.
        saveAction.handler = (event) -> {
            DefaultTreeModel treeModel = (DefaultTreeModel)this.tree.getModel();
            FolderNode root = (FolderNode)treeModel.getRoot();
            List expandedPaths = new ArrayList();
            Enumeration expandedEnum = this.tree.getExpandedDescendants(new TreePath(root.getPath()));

            while(expandedEnum.hasMoreElements()) {
                TreePath expandedPath = (TreePath)expandedEnum.nextElement();
                expandedPaths.add(expandedPath);
            }

            // Persists the whole tree from the root; the reload keeps the same node objects in the
            // model, which is why the TreePaths recorded above still resolve afterwards.
            XAPIListStorage.getInstance().save(root);
            ((DefaultTreeModel)this.tree.getModel()).reload(root);
            Iterator expandPathsIt = expandedPaths.iterator();

            while(expandPathsIt.hasNext()) {
                TreePath path = (TreePath)expandPathsIt.next();
                // expandPath also expands any collapsed ancestors of the path, so the order in
                // which paths are reopened does not matter.
                this.tree.expandPath(path);
            }

        };
        this.actionGroup.add(saveAction);
        this.actionGroup.addSeparator();
        AddEnvAction addApiAction = new AddEnvAction("新增API");
        // Each click adds a node built from APINodeData.createDefault() with no dialog; passing no
        // parent or sibling leaves its placement to ApiTree.addNode.
        addApiAction.handler = (event) -> {
            BaseNode node = new APINode(APINodeData.createDefault());
            this.addNode(node);
        };
        this.actionGroup.add(addApiAction);
        CustomMenuAction batchRunAction = new CustomMenuAction("批量执行", "", Icons.runAll);
        // Validation failures are thrown inside the try and turned into a popup at the content
        // panel, and the handler then returns without opening any dialog.
        batchRunAction.handler = (event) -> {
            ArrayList dataList;
            try {
                ApiTree tree = this.tree;
                TreePath selection = tree.getSelectionPath();
                // With nothing selected there is no folder to run.
                if (selection == null) {
                    throw new IllegalArgumentException("请选中一个节点");
                }

                BaseNode baseNode = tree.getNode(selection);
                // Any node that is not an APINode counts as a folder here; an API leaf is rejected
                // with a message.
                if (baseNode instanceof APINode) {
                    throw new IllegalArgumentException("请选中一个目录节点, 当前节点不是目录节点");
                }

                ArrayList childrenList = new ArrayList();
                // A null node leaves the list empty, which leads to the nothing-to-run popup
                // below.
                if (baseNode != null) {
                    // Collects the curl entities of direct children only; child folders, which
                    // have none, are skipped.
                    for (int i = 0; i < baseNode.getChildCount(); i++) {
                        BaseNode childNode = (BaseNode)baseNode.getChildAt(i);
                        APINodeData data = (APINodeData)childNode.getValue();
                        if (data != null && data.getCurlEntity() != null) {
                            childrenList.add(data.getCurlEntity());
                        }
                    }
                }

                dataList = childrenList;
            } catch (Exception ex) {
                showPopupMessage(ex.getMessage(), this.panel);
                return;
            }

            // Example: a folder with three children of which one has a curl entity opens the
            // dialog with a one-element list; if none has one, the popup reports there is nothing
            // to run.
            if (CollectionUtils.isEmpty(dataList)) {
                showPopupMessage("没有API需要执行", this.panel);
            } else {
                (new BatchRunDialog(this.project, dataList)).show();
            }

        };
        this.actionGroup.add(batchRunAction);
        // A horizontal toolbar built from actionGroup: add folder and save, a separator, then add
        // API and batch run.
        ActionToolbar toolbar = ActionManager.getInstance().createActionToolbar("toolbar", this.actionGroup, true);
        // Makes this panel the target component, so the actions take their data context from it.
        toolbar.setTargetComponent(this);
        this.setToolbar(toolbar.getComponent());
    }

    /**
     * Speed search that treats elements whose user object is a PsiDirectoryNode as dotted names,
     * and uses the default matching for every other element.
     */
    public static final class ApiTreeSpeedSearch extends TreeSpeedSearch {
        ApiTreeSpeedSearch(JTree tree) {
            super(tree);
        }

        @Override
        protected final boolean isMatchingElement(Object element, String pattern) {
            // Elements must be TreePaths ending in a DefaultMutableTreeNode; any other element
            // throws a ClassCastException here.
            Object obj = ((DefaultMutableTreeNode)((TreePath)element).getLastPathComponent()).getUserObject();
            if ( (obj instanceof PsiDirectoryNode)) {
                String text = this.getElementText(element);
                if (text == null) {
                    return false;
                } else if (pattern.indexOf('.') >= 0) {
                    return compare(text, pattern);
                } else {
                    // Otherwise each dot-separated segment is tried on its own. Example: for text
                    // "com.demo.api", pattern "api" tries "com", then "demo", then matches on
                    // "api", while pattern "demo.api" is compared against the whole text.
                    StringTokenizer tokenizer = new StringTokenizer(text, ".");

                    do {
                        if (!tokenizer.hasMoreTokens()) {
                            // Running out of segments without a match means the element does not
                            // match.
                            return false;
                        }

                        String token = tokenizer.nextToken();
                        if (compare(token, pattern)) {
                            return true;
                        }
                    } while(true);
                }
            } else {
                return super.isMatchingElement(element, pattern);
            }
        }
    }

    /**
     * Rebuilds the same scroll pane, filter field and toolbar as the constructor, replacing the
     * tree, panel and actionGroup fields, so the previously shown tree is swapped out of the
     * content.
     */
    private void setUpUi() {
        this.tree = new ApiTree(project);
        JScrollPane scrollPane = ScrollPaneFactory.createScrollPane(this.tree);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setBorder(JBUI.Borders.customLineTop(ApiToolColors.BORDER));
        this.panel = new JPanel(new BorderLayout(0, 0));
        panel.add(scrollPane, "Center");
        APIListFilterField filterField = new APIListFilterField("CUSTOMIZE_ACTIONS", new APIListPanel.ApiTreeSpeedSearch(tree));
        filterField.getTextEditor();
        panel.add(filterField, "North");
        this.panel.setMaximumSize(new Dimension(15, this.panel.getHeight()));
        this.setContent(this.panel);
        this.actionGroup = new DefaultActionGroup();
        CustomMenuAction addFolderAction = new CustomMenuAction("新增目录", "", AllIcons.ToolbarDecorator.AddFolder);
        addFolderAction.handler = (event) -> {
            APINodeData defaultData = new APINodeData("");
            defaultData.setSaveStatus(2);
            FolderNode node = new FolderNode(defaultData);
            (new FolderEditDialog(this.project, node)).show();
            this.addNode(node);
        };
        this.actionGroup.add(addFolderAction);
        CustomMenuAction saveAction = new CustomMenuAction("保存", "保存", AllIcons.Actions.MenuSaveall);
        saveAction.handler = (event) -> {
            DefaultTreeModel treeModel = (DefaultTreeModel)this.tree.getModel();
            FolderNode root = (FolderNode)treeModel.getRoot();
            List expandedPaths = new ArrayList();
            Enumeration expandedEnum = this.tree.getExpandedDescendants(new TreePath(root.getPath()));

            while(expandedEnum.hasMoreElements()) {
                TreePath expandedPath = (TreePath)expandedEnum.nextElement();
                expandedPaths.add(expandedPath);
            }

            XAPIListStorage.getInstance().save(root);
            ((DefaultTreeModel)this.tree.getModel()).reload(root);
            Iterator expandPathsIt = expandedPaths.iterator();

            while(expandPathsIt.hasNext()) {
                TreePath path = (TreePath)expandPathsIt.next();
                this.tree.expandPath(path);
            }

        };
        this.actionGroup.add(saveAction);
        this.actionGroup.addSeparator();
        AddEnvAction addApiAction = new AddEnvAction("新增API");
        addApiAction.handler = (event) -> {
            BaseNode node = new APINode(APINodeData.createDefault());
            this.addNode(node);
        };
        this.actionGroup.add(addApiAction);
        CustomMenuAction batchRunAction = new CustomMenuAction("批量执行", "", Icons.runAll);
        batchRunAction.handler = (event) -> {
            ArrayList dataList;
            try {
                ApiTree tree = this.tree;
                TreePath selection = tree.getSelectionPath();
                if (selection == null) {
                    throw new IllegalArgumentException("请选中一个节点");
                }

                BaseNode baseNode = tree.getNode(selection);
                if (baseNode instanceof APINode) {
                    throw new IllegalArgumentException("请选中一个目录节点, 当前节点不是目录节点");
                }

                ArrayList childrenList = new ArrayList();
                if (baseNode != null) {
                    for (int i = 0; i < baseNode.getChildCount(); i++) {
                        BaseNode childNode = (BaseNode)baseNode.getChildAt(i);
                        APINodeData data = (APINodeData)childNode.getValue();
                        if (data != null) {
                            childrenList.add(data.getCurlEntity());
                        }
                    }
                }

                dataList = childrenList;
            } catch (Exception ex) {
                showPopupMessage(ex.getMessage(), panel);
                return;
            }

            if (CollectionUtils.isEmpty(dataList)) {
                showPopupMessage("没有API需要执行", this.panel);
            } else {
                (new BatchRunDialog(this.project, dataList)).show();
            }

        };
        this.actionGroup.add(batchRunAction);
        ActionToolbar toolbar = ActionManager.getInstance().createActionToolbar("toolbar", this.actionGroup, true);
        toolbar.setTargetComponent(this);
        this.setToolbar(toolbar.getComponent());
    }

    /**
     * Returns a new ApiTree for the project without storing it in the tree field.
     */
    private ApiTree createTree() {
        return new ApiTree(project);
    }

    private ApiTree getTree() {
        return tree;
    }

    /**
     * Builds a fresh action group with the same four actions and returns a toolbar that targets
     * this panel; nothing here installs it, so the caller must pass it to setToolbar or similar.
     * It also replaces actionGroup, so later addActionFirst calls go into this group.
     */
    private ActionToolbar createToolbar() {
        this.actionGroup = new DefaultActionGroup();
        CustomMenuAction addFolderAction = new CustomMenuAction("新增目录", "", AllIcons.ToolbarDecorator.AddFolder);
        addFolderAction.handler = (event) -> {
            APINodeData defaultData = new APINodeData("");
            defaultData.setSaveStatus(2);
            FolderNode node = new FolderNode(defaultData);
            (new FolderEditDialog(this.project, node)).show();
            this.addNode(node);
        };
        this.actionGroup.add(addFolderAction);
        CustomMenuAction saveAction = new CustomMenuAction("保存", "保存", AllIcons.Actions.MenuSaveall);
        // Delegates to saveTree, which performs the same record, persist, reload and re-expand
        // steps.
        saveAction.handler = (event) -> this.saveTree();
        this.actionGroup.add(saveAction);
        this.actionGroup.addSeparator();
        AddEnvAction addApiAction = new AddEnvAction("新增API");
        addApiAction.handler = (event) -> {
            BaseNode node = new APINode(APINodeData.createDefault());
            this.addNode(node);
        };
        this.actionGroup.add(addApiAction);
        CustomMenuAction batchRunAction = new CustomMenuAction("批量执行", "", Icons.runAll);
        batchRunAction.handler = (event) -> {
            ArrayList dataList;
            try {
                ApiTree tree = this.tree;
                TreePath selection = tree.getSelectionPath();
                if (selection == null) {
                    throw new IllegalArgumentException("请选中一个节点");
                }

                BaseNode baseNode = tree.getNode(selection);
                if (baseNode instanceof APINode) {
                    throw new IllegalArgumentException("请选中一个目录节点, 当前节点不是目录节点");
                }

                ArrayList childrenList = new ArrayList();
                if (baseNode != null) {
                    for (int i = 0; i < baseNode.getChildCount(); i++) {
                        BaseNode childNode = (BaseNode)baseNode.getChildAt(i);
                        APINodeData data = (APINodeData)childNode.getValue();
                        if (data != null) {
                            childrenList.add(data.getCurlEntity());
                        }
                    }
                }

                dataList = childrenList;
            } catch (Exception ex) {
                showPopupMessage(ex.getMessage(), this.panel);
                return;
            }

            if (CollectionUtils.isEmpty(dataList)) {
                showPopupMessage("没有API需要执行", this.panel);
            } else {
                (new BatchRunDialog(this.project, dataList)).show();
            }

        };
        this.actionGroup.add(batchRunAction);
        ActionToolbar toolbar = ActionManager.getInstance().createActionToolbar("toolbar", this.actionGroup, true);
        toolbar.setTargetComponent(this);
        return toolbar;
    }

    /**
     * Creates a filter field bound to a speed search on the current tree; the field is returned
     * without being added to any container.
     */
    private FilterComponent createFilterComponent() {
        APIListFilterField filterField = new APIListFilterField("CUSTOMIZE_ACTIONS", new APIListPanel.ApiTreeSpeedSearch(tree));
        filterField.getTextEditor();
        return filterField;
    }

    /**
     * Inserts at the front of whichever group actionGroup holds at the time of the call.
     */
    private void addActionFirst(CustomMenuAction action) {
        this.actionGroup.add(action, Constraints.FIRST);
    }

    /**
     * The addNode and addNodes overloads only forward to ApiTree; a null parent or sibling leaves
     * placement to ApiTree.
     */
    private void addNode(BaseNode node) {
        this.tree.addNode(node, null, null);
    }

    private void addNode(BaseNode node, BaseNode parent) {
        this.tree.addNode(node, parent, null);
    }

    private void addNode(BaseNode node, BaseNode parent, BaseNode sibling) {
        this.tree.addNode(node, parent, sibling);
    }

    private void addNodes(List<BaseNode> nodes, BaseNode parent, BaseNode sibling) {
        this.tree.addNodes(nodes, parent, sibling);
    }

    // Saves the tree and reloads it, keeping the expanded paths expanded
    private void saveTree() {
        FolderNode root = (FolderNode)((DefaultTreeModel)this.tree.getModel()).getRoot();
        List<TreePath> expandedPaths = new ArrayList<>();
        // Recorded before the reload, because the structure change it fires collapses every
        // expanded node.
        Enumeration expandedEnum = this.tree.getExpandedDescendants(new TreePath(root.getPath()));

        while(expandedEnum.hasMoreElements()) {
            expandedPaths.add((TreePath)expandedEnum.nextElement());
        }

        XAPIListStorage.getInstance().save(root);
        ((DefaultTreeModel)this.tree.getModel()).reload(root);
        // The reload keeps the same node objects, so these recorded paths still point at live
        // nodes.
        for (TreePath path : expandedPaths) {
            this.tree.expandPath(path);
        }
    }

    /**
     * Shows the message as a one-label popup menu at offset (3, 3) from the given component;
     * nothing closes it on a timer, so it closes like any other popup menu.
     */
    private static void showPopupMessage(String message, Component component) {
        JLabel label = new JLabel(message);
        JPopupMenu menu = new JPopupMenu();
        menu.add(label);
        menu.show(component, 3, 3);
    }
}
