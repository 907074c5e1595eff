/*
 * Builds a Swing tree panel that lists, under each given method, every reference in its body that
 * resolves to a method named in TransactionConstants.TRANSACTION_CALLS, and opens the editor at a
 * node's element on double click. showCallers clears the shared root node, adds one child per
 * method, walks each body with findCallSites, then reloads the custom model, expands all rows and
 * shows a tool window. The cell renderer and mouse listener both read each node's user object: a
 * PsiMethod or a PsiReferenceExpression picks the icon, the label and the navigation target. The
 * tree, its CallerTreeModel and rootNode are built together and share one root.
 */
package com.sydetix.plugins.xquality.ui2;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.ui.tree.TreeUtil;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sydetix.plugins.xquality.code.TransactionConstants;

/**
 * Holds the panel and tree for one method; the tree shows only the root label until showCallers
 * fills it.
 */
public class CallersToolWindow {
    private static Logger logger = LoggerFactory.getLogger(CallersToolWindow.class);
    final Project project;
    private final PsiMethod currentMethod;
    public JPanel panel;
    /**
     * Read by CallerTreeMouseListener to map a click point to a tree path.
     */
    Tree tree;
    /**
     * The same root object is held by the model, so showCallers changes its children in place
     * instead of replacing it.
     */
    private DefaultMutableTreeNode rootNode;

    /**
     * For a method named save, the root reads "Callers of save"; the tree is wrapped in a scroll
     * pane so long result lists can scroll inside the panel.
     */
    public CallersToolWindow(Project project, PsiMethod method) {
        this.project = project;
        this.currentMethod = method;
        this.panel = new JPanel(new BorderLayout());
        this.rootNode = new DefaultMutableTreeNode("Callers of " + method.getName());
        TreeModel treeModel = new CallerTreeModel(this.rootNode);
        this.tree = new Tree(treeModel);
        this.tree.setCellRenderer(new CallerTreeCellRenderer());
        this.tree.addMouseListener(new CallerTreeMouseListener(this));
        this.panel.add(new JBScrollPane(this.tree), BorderLayout.CENTER);
    }

    /**
     * Repeats the constructor steps from currentMethod, replacing rootNode and tree and adding the
     * new scroll pane to the existing panel, so later showCallers calls work on the new pair.
     */
    private void initTree() {
        this.rootNode = new DefaultMutableTreeNode("Callers of " + currentMethod.getName());
        TreeModel treeModel = new CallerTreeModel(this.rootNode);
        this.tree = new Tree(treeModel);
        this.tree.setCellRenderer(new CallerTreeCellRenderer());
        this.tree.addMouseListener(new CallerTreeMouseListener(this));
        this.panel.add(new JBScrollPane(this.tree), BorderLayout.CENTER);
    }


    /**
     * Dispatches on the node's user object; any other type, such as the root's String label, does
     * nothing. Both branches stop with an error dialog when the element has no containing file or
     * that file has no VirtualFile.
     */
    private void navigateToElement(Object element) {
        if (element instanceof PsiMethod) {
            PsiMethod method = (PsiMethod) element;
            if (method != null) {
                PsiFile psiFile = method.getContainingFile();
                if (psiFile == null) {
                    Messages.showMessageDialog("Method is not in a valid file.", "Error", Messages.getErrorIcon());
                    return;
                }

                VirtualFile virtualFile = psiFile.getVirtualFile();
                if (virtualFile == null) {
                    Messages.showMessageDialog("VirtualFile is null.", "Error", Messages.getErrorIcon());
                    return;
                }

                // Opens the file at the method's text offset; the true argument asks the editor to
                // take focus.
                OpenFileDescriptor descriptor = new OpenFileDescriptor(project, virtualFile, method.getTextOffset());
                FileEditorManager.getInstance(project).openTextEditor(descriptor, true);
            }
        } else if (element instanceof PsiReferenceExpression) {
            PsiReferenceExpression referenceExpression = (PsiReferenceExpression) element;
            if (referenceExpression != null) {
                // The offset comes from the reference's element, so the caret lands at the call
                // site rather than at the called method's declaration.
                PsiElement psiElement = referenceExpression.getElement();

                PsiFile psiFile = psiElement.getContainingFile();
                if (psiFile == null) {
                    Messages.showMessageDialog("Reference expression is not in a valid file.", "Error", Messages.getErrorIcon());
                    return;
                }

                VirtualFile virtualFile = psiFile.getVirtualFile();
                if (virtualFile == null) {
                    Messages.showMessageDialog("VirtualFile is null.", "Error", Messages.getErrorIcon());
                    return;
                }

                OpenFileDescriptor descriptor = new OpenFileDescriptor(project, virtualFile, psiElement.getTextOffset());
                FileEditorManager.getInstance(project).openTextEditor(descriptor, true);
            }
        }
    }

    /**
     * Same file and VirtualFile checks as the reference branch of navigateToElement, but a null
     * argument returns silently instead of showing a dialog.
     */
    private void navigateToReference(PsiReferenceExpression referenceExpression) {
        if (referenceExpression == null) {
            return;
        }

        PsiElement psiElement = referenceExpression.getElement();

        PsiFile psiFile = psiElement.getContainingFile();
        if (psiFile == null) {
            Messages.showMessageDialog("Reference expression is not in a valid file.", "Error", Messages.getErrorIcon());
            return;
        }

        VirtualFile virtualFile = psiFile.getVirtualFile();
        if (virtualFile == null) {
            Messages.showMessageDialog("VirtualFile is null.", "Error", Messages.getErrorIcon());
            return;
        }

        OpenFileDescriptor descriptor = new OpenFileDescriptor(project, virtualFile, psiElement.getTextOffset());
        FileEditorManager.getInstance(project).openTextEditor(descriptor, true);
    }

    /**
     * Method-only counterpart of navigateToElement's first branch; a null method returns without a
     * dialog.
     */
    private void navigateToMethod(PsiMethod method) {
        if (method == null) {
            return;
        }

        PsiFile psiFile = method.getContainingFile();
        if (psiFile == null) {
            Messages.showMessageDialog("Method is not in a valid file.", "Error", Messages.getErrorIcon());
            return;
        }

        VirtualFile virtualFile = psiFile.getVirtualFile();
        if (virtualFile == null) {
            Messages.showMessageDialog("VirtualFile is null.", "Error", Messages.getErrorIcon());
            return;
        }

        OpenFileDescriptor descriptor = new OpenFileDescriptor(project, virtualFile, method.getTextOffset());
        FileEditorManager.getInstance(project).openTextEditor(descriptor, true);
    }

    /**
     * Clearing the root first makes repeated calls replace earlier results. With methods [a, b]
     * where a's body calls a matching method twice, the root gets children a and b, and a gets two
     * reference children. An empty list leaves the root alone, but the tool window is still shown.
     */
    public final void showCallers(List<PsiMethod> methods) {
        rootNode.removeAllChildren();
        for (PsiMethod method : methods) {
            DefaultMutableTreeNode methodNode = new DefaultMutableTreeNode(method.getName());
            methodNode.setUserObject(method); // 设置用户对象为PsiMethod
            rootNode.add(methodNode);
            // Every match, however deeply nested, becomes a direct child of methodNode, so each
            // method subtree is only one level deep.
            addCallersOf(method, methodNode);
        }
        ((CallerTreeModel) tree.getModel()).reload(rootNode);
        TreeUtil.expandAll(tree);

        showToolWindow();
    }


    /**
     * Label shown for method nodes: class simple name, a colon, then the method name, e.g.
     * "Order:save".
     */
    @NotNull
    static String describeMethod(PsiMethod method) {
        String describeMethod = method.getContainingClass().getName() + ":" + method.getName();
        if (describeMethod == null) {
            throwNullReturnError();
        }

        return describeMethod;
    }

    /**
     * Looks up the tool window by id "Translation" and registers it on the right edge only if
     * absent. The arguments allow closing its content, tie its lifetime to the project as parent
     * disposable, and allow it in dumb mode; show(null) runs no callback.
     */
    private void showToolWindow() {
        ToolWindowManager toolWindowManager = ToolWindowManager.getInstance(project);
        ToolWindow toolWindow = toolWindowManager.getToolWindow("Translation");

        if (toolWindow == null) {
            toolWindow = toolWindowManager.registerToolWindow("Translation", true,
                    ToolWindowAnchor.RIGHT, project, true);
        }

        toolWindow.show(null);
    }

    /**
     * Returns early for a body-less method. All matches found in the body and in any methods
     * directly under it go to the same node.
     */
    private void addCallersOf(PsiMethod method, DefaultMutableTreeNode node) {
        // an abstract or interface method has no body and so no call sites
        if (method.getBody() == null) {
            return;
        }
        findCallSites(method.getBody(),TransactionConstants.TRANSACTION_CALLS,node);
        // PsiTreeUtil.getChildrenOfType returns null rather than an empty array when no child
        // matches, hence the null check before the loop.
        PsiMethod[] allChildMethods = PsiTreeUtil.getChildrenOfType(method.getBody(), PsiMethod.class);
        if(allChildMethods!=null){
            for(PsiMethod childMethod: allChildMethods){
                addCallersOf(childMethod,node);
            }
        }
    }

    // Walks the element tree and adds a node for every reference to a method with one of the given names.
    private void findCallSites(PsiElement element, String[] transactionMethodNames, DefaultMutableTreeNode node) {
        // resolve() yields null for an unresolved reference, which fails the instanceof test, so
        // unresolved calls are skipped.
        if (element instanceof PsiReferenceExpression) {
            PsiReferenceExpression referenceExpression = (PsiReferenceExpression) element;
            PsiElement resolve = referenceExpression.resolve();
            if (resolve instanceof PsiMethod) {
                String methodName = ((PsiMethod) resolve).getName();
                // Matching ignores case, so a call resolving to Commit matches a list entry
                // commit.
                if (containsIgnoreCase(transactionMethodNames, methodName)) {
                    // The name passed here is replaced by the reference as user object on the next
                    // line; the renderer shows the qualified name instead.
                    DefaultMutableTreeNode refNode = new DefaultMutableTreeNode(methodName);
                    refNode.setUserObject(referenceExpression);
                    node.add(refNode);
                }
            }
        }
        // Recursion continues below a matching reference too, so a matching call inside its
        // qualifier, as in getTx().commit(), is also found.
        for (PsiElement child : element.getChildren()) {
            findCallSites(child, transactionMethodNames, node);
        }
    }

    /**
     * Linear scan; an empty array always yields false, and a null s yields false because
     * equalsIgnoreCase(null) is false.
     */
    private static boolean containsIgnoreCase(String[] names, String s){
        for(String item: names){
            if(item.equalsIgnoreCase(s)){
                return true;
            }
        }
        return false;
    }

    /**
     * These private accessors feed equals, hashCode and toString.
     */
    private Project getProject() {
        return this.project;
    }

    private PsiMethod getCurrentMethod() {
        return this.currentMethod;
    }

    private JPanel getPanel() {
        return this.panel;
    }

    private Tree getTree() {
        return this.tree;
    }

    private DefaultMutableTreeNode getRootNode() {
        return this.rootNode;
    }

    private void setPanel(JPanel panel) {
        this.panel = panel;
    }

    private void setTree(Tree tree) {
        this.tree = tree;
    }

    private void setRootNode(DefaultMutableTreeNode rootNode) {
        this.rootNode = rootNode;
    }

    /**
     * Compares all five fields. JPanel, Tree and DefaultMutableTreeNode keep Object's identity
     * equals, so two instances are equal only when they share the same panel, tree and root
     * objects.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof CallersToolWindow)) return false;
        final CallersToolWindow other = (CallersToolWindow) o;
        final Object this$project = this.getProject();
        final Object other$project = other.getProject();
        if (this$project == null ? other$project != null : !this$project.equals(other$project)) return false;
        final Object this$currentMethod = this.getCurrentMethod();
        final Object other$currentMethod = other.getCurrentMethod();
        if (this$currentMethod == null ? other$currentMethod != null : !this$currentMethod.equals(other$currentMethod))
            return false;
        final Object this$panel = this.getPanel();
        final Object other$panel = other.getPanel();
        if (this$panel == null ? other$panel != null : !this$panel.equals(other$panel)) return false;
        final Object this$tree = this.getTree();
        final Object other$tree = other.getTree();
        if (this$tree == null ? other$tree != null : !this$tree.equals(other$tree)) return false;
        final Object this$rootNode = this.getRootNode();
        final Object other$rootNode = other.getRootNode();
        if (this$rootNode == null ? other$rootNode != null : !this$rootNode.equals(other$rootNode)) return false;
        return true;
    }

    /**
     * Plain type test against CallersToolWindow; it does not look at the other object's fields.
     */
    private static boolean canEqual(final Object other) {
        return other instanceof CallersToolWindow;
    }

    /**
     * Combines the same five fields as equals, multiplying by 59 and using 43 for a null field, so
     * equal instances get equal hashes.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $project = this.getProject();
        result = result * PRIME + ($project == null ? 43 : $project.hashCode());
        final Object $currentMethod = this.getCurrentMethod();
        result = result * PRIME + ($currentMethod == null ? 43 : $currentMethod.hashCode());
        final Object $panel = this.getPanel();
        result = result * PRIME + ($panel == null ? 43 : $panel.hashCode());
        final Object $tree = this.getTree();
        result = result * PRIME + ($tree == null ? 43 : $tree.hashCode());
        final Object $rootNode = this.getRootNode();
        result = result * PRIME + ($rootNode == null ? 43 : $rootNode.hashCode());
        return result;
    }

    public String toString() {
        return "CallersToolWindow(project=" + this.getProject() + ", currentMethod=" + this.getCurrentMethod() + ", panel=" + this.getPanel() + ", tree=" + this.getTree() + ", rootNode=" + this.getRootNode() + ")";
    }

    /**
     * Acts only on double clicks; getPathForLocation returns null when the click is off every row,
     * and then nothing happens.
     */
    private static class CallerTreeMouseListener extends MouseAdapter {

        private CallersToolWindow owner;

        public CallerTreeMouseListener(CallersToolWindow owner) {
            this.owner = owner;
        }

        @Override
        public final void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
                TreePath selPath = this.owner.tree.getPathForLocation(e.getX(), e.getY());
                if (selPath != null) {
                    // The cast holds because CallerTreeModel exposes only DefaultMutableTreeNode
                    // nodes.
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) selPath.getLastPathComponent();
                    final Object userObject = node.getUserObject();
                    this.owner.navigateToElement(userObject);
                }
            }
        }
    }

    /**
     * Chooses icon and text per node from its user object; nodes holding anything else, such as
     * the root's String, fall back to toString with no icon set.
     */
    final static class CallerTreeCellRenderer extends ColoredTreeCellRenderer {

        private CallersToolWindow owner;

        public CallerTreeCellRenderer() {
        }

        @Override
        public final void customizeCellRenderer(@NotNull final JTree tree, final Object value, final boolean selected, final boolean expanded, final boolean leaf, final int row, final boolean hasFocus) {
            // Rejects a null tree with an IllegalArgumentException built by
            // throwNullArgumentError.
            if (tree == null) {
                throwNullArgumentError();
            }

            if (value instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
                String text = node.toString();
                if (node.getUserObject() instanceof PsiMethod) {
                    PsiMethod method = (PsiMethod) node.getUserObject();
                    this.setIcon(AllIcons.Nodes.Method);
                    text = describeMethod(method);
                } else if (node.getUserObject() instanceof PsiReferenceExpression) {
                    PsiReferenceExpression reference = (PsiReferenceExpression) node.getUserObject();
                    this.setIcon(AllIcons.Nodes.MethodReference);
                    // Uses the reference's qualified name, not the method name passed when the
                    // node was created.
                    text = reference.getQualifiedName();
                }
                this.append(text, SimpleTextAttributes.REGULAR_ATTRIBUTES);
            }
        }

    }

    private static void throwNullReturnError() {
        String template = "@NotNull method %s.%s must not return null";
        Object[] args = new Object[]{"com/sydetix/plugins/xquality/ui/CallersToolWindow", "getDisplayName"};
        String message = String.format(template, args);
        throw new IllegalStateException(message);
    }

    private static void throwNullArgumentError() {
        String template = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        Object[] args = new Object[]{"tree", "com/sydetix/plugins/xquality/ui/CallersToolWindow$1", "customizeCellRenderer"};
        String message = String.format(template, args);
        throw new IllegalArgumentException(message);
    }

    /**
     * Minimal TreeModel over DefaultMutableTreeNode. Every method casts its node arguments to that
     * type, so any other node type throws ClassCastException. The only event it sends is the
     * structure change from reload.
     */
    static final class CallerTreeModel implements TreeModel {
        private final DefaultMutableTreeNode root;
        /**
         * addTreeModelListener skips a listener already in the list, so each listener gets each
         * event only once.
         */
        private final List<TreeModelListener> listeners = new ArrayList();

        public CallerTreeModel(DefaultMutableTreeNode root) {
            this.root = root;
        }

        public final Object getRoot() {
            return this.root;
        }

        public final boolean isLeaf(Object node) {
            return ((DefaultMutableTreeNode) node).isLeaf();
        }

        public final int getChildCount(Object node) {
            return ((DefaultMutableTreeNode) node).getChildCount();
        }

        public final Object getChild(Object node, int index) {
            return ((DefaultMutableTreeNode) node).getChildAt(index);
        }

        public final int getIndexOfChild(Object parent, Object child) {
            return ((DefaultMutableTreeNode) parent).getIndex((DefaultMutableTreeNode) child);
        }

        /**
         * Editing a node replaces its user object with the new value, which changes how the
         * renderer labels it and where navigation goes.
         */
        public final void valueForPathChanged(TreePath path, Object newValue) {
            DefaultMutableTreeNode aNode = (DefaultMutableTreeNode) path.getLastPathComponent();
            aNode.setUserObject(newValue);
        }

        public final void addTreeModelListener(TreeModelListener l) {
            if (!this.listeners.contains(l)) {
                this.listeners.add(l);
            }

        }

        public final void removeTreeModelListener(TreeModelListener l) {
            this.listeners.remove(l);
        }

        public final void reload(DefaultMutableTreeNode root) {
            this.fireTreeStructureChanged(root);
        }

        private void fireTreeStructureChanged(DefaultMutableTreeNode node) {
            // The event path runs from the root down to node, so listeners refresh the subtree
            // under node.
            TreeModelEvent event = new TreeModelEvent(this, getPathToRoot(node));

            for (TreeModelListener listener : this.listeners) {
                listener.treeStructureChanged(event);
            }

        }

        /**
         * Walks up through parents and inserts each one at the front, so a direct child of the
         * root gives [root, child] and the root alone gives [root].
         */
        private static Object[] getPathToRoot(DefaultMutableTreeNode node) {
            List<Object> path;
            for (path = new ArrayList(); node != null; node = (DefaultMutableTreeNode) node.getParent()) {
                path.add(0, node);
            }

            return path.toArray();
        }
    }
}
