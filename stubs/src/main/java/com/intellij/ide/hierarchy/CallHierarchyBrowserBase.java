package com.intellij.ide.hierarchy;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Stand-in for the IntelliJ IDE's CallHierarchyBrowserBase: a call hierarchy view, a toolbar over a
 * JTree of the callers (or callees) of an element. A node's children are built when it is expanded;
 * double-clicking a node opens its place in the editor.
 */
public abstract class CallHierarchyBrowserBase extends HierarchyBrowserBase {
    private final PsiElement myElement;
    private final JTree myTree = new JTree(new DefaultTreeModel(null));
    private String myCurrentViewType;

    protected CallHierarchyBrowserBase(Project project, PsiElement element) {
        super(project);
        myElement = element;
        DefaultActionGroup group = new DefaultActionGroup();
        appendActions(group, null);
        ActionToolbar toolbar = ActionManager.getInstance().createActionToolbar("CallHierarchyViewToolbar", group, true);
        toolbar.setTargetComponent(this);
        add(toolbar.getComponent(), BorderLayout.NORTH);
        add(new JScrollPane(myTree), BorderLayout.CENTER);
        myTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                TreePath path = myTree.getPathForLocation(e.getX(), e.getY());
                if (e.getClickCount() == 2 && path != null
                        && ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject() instanceof Navigatable target) {
                    target.navigate(true);
                }
            }
        });
    }

    public static String getCallerType() {
        return "Callers of {0}";
    }

    public static String getCalleeType() {
        return "Callees of {0}";
    }

    /**
     * The scope is fixed to project scope, while the IDE's view lets the user choose another scope
     * for the hierarchy.
     */
    public String getCurrentScopeType() {
        return HierarchyTreeStructure.SCOPE_PROJECT;
    }

    protected abstract HierarchyTreeStructure createHierarchyTreeStructure(String typeName, PsiElement psiElement);

    protected abstract boolean isApplicableElement(PsiElement element);

    /**
     * The IDE's hierarchy toolbar also offers a scope choice and sorting. Here there are only
     * these four plain actions.
     */
    protected void appendActions(DefaultActionGroup actionGroup, String helpID) {
        actionGroup.add(new AnAction("Caller Methods") {
            @Override
            public void actionPerformed(AnActionEvent e) {
                changeView(getCallerType());
            }
        });
        actionGroup.add(new AnAction("Callee Methods") {
            @Override
            public void actionPerformed(AnActionEvent e) {
                changeView(getCalleeType());
            }
        });
        actionGroup.add(new AnAction("Refresh") {
            @Override
            public void actionPerformed(AnActionEvent e) {
                changeView(myCurrentViewType);
            }
        });
        actionGroup.add(new AnAction("Close") {
            @Override
            public void actionPerformed(AnActionEvent e) {
                myContent.getManager().removeContent(myContent, true);
            }
        });
    }

    /** Shows the hierarchy of that type (caller or callee), built anew. */
    public final void changeView(String typeName) {
        myCurrentViewType = typeName;
        HierarchyTreeStructure structure = isApplicableElement(myElement) ? createHierarchyTreeStructure(typeName, myElement) : null;
        if (structure != null) {
            myTree.setModel(new DefaultTreeModel(new Node(structure, structure.getBaseDescriptor())));
            myTree.expandRow(0);
        }
    }

    /** A tree node whose children are the structure's, fetched when first asked for. */
    private static final class Node extends DefaultMutableTreeNode {
        private final HierarchyTreeStructure structure;
        private boolean loaded;

        Node(HierarchyTreeStructure structure, Object descriptor) {
            super(descriptor);
            this.structure = structure;
        }

        @Override
        public boolean isLeaf() {
            return loaded && super.getChildCount() == 0;
        }

        @Override
        public int getChildCount() {
            // Children are built on the calling thread, inside a read action, the first time the
            // tree asks for the count. The IDE builds hierarchy children in the background
            // instead.
            if (!loaded) {
                loaded = true;
                Object[] children = ApplicationManager.getApplication().runReadAction(
                        (Computable<Object[]>) () -> structure.getChildElements(getUserObject()));
                for (Object child : children) {
                    add(new Node(structure, child));
                }
            }
            return super.getChildCount();
        }
    }
}
