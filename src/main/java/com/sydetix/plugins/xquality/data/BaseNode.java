/*
 * Wraps a NodeData as the user object of a Swing tree node and exposes its icon, display name and
 * text style for a renderer. Child insertion is filtered so that only other BaseNode instances end
 * up under a node.
 */
package com.sydetix.plugins.xquality.data;

import com.intellij.ui.SimpleTextAttributes;

import java.io.Serializable;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

import jdk.jfr.Description;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 基类节点
 */
public class BaseNode extends DefaultMutableTreeNode implements Serializable {
    @NotNull
    private final NodeData value;

    /**
     * The same NodeData object becomes both the Swing user object and the typed field that the
     * getters read.
     */
    protected BaseNode(@NotNull NodeData value) {
        super(value);
        this.value = value;
    }

    @Nullable
    public Icon getIcon() {
        return value.getNodeIcon();
    }
    @Override
    public void add(@NotNull MutableTreeNode newChild){
        // Children that are not BaseNode are dropped without any error, so the subtree holds only
        // BaseNode instances; addBatch goes through this method and gets the same filter.
        if (newChild instanceof BaseNode) {
            addNode((BaseNode) newChild);
        }
    }

    public void addBatch(@NotNull List<BaseNode> newChildList){
        for(BaseNode baseNode:newChildList){
            add(baseNode);
        }
    }
    @Description("添加子节点")
    private void addNode(@NotNull BaseNode newChild) {
        super.add(newChild);
    }
    @NotNull
      public String getFragment(){
          return value == null ? "默认名字":value.getNodeName();
      }
    @NotNull
    public SimpleTextAttributes getTextAttributes(){
        // Every node renders with regular attributes unless a subclass overrides this method.
        return SimpleTextAttributes.REGULAR_ATTRIBUTES;
    }
    public @NotNull NodeData getValue() {
        return value;
    }
}
