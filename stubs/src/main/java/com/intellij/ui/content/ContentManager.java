/*
 * Keeps the contents list and the JTabbedPane in the same order, so one index finds both a Content
 * and its tab; addContent sets the content's manager, removeContent clears it, and
 * Content.setComponent calls replaced to swap that tab's component.
 */
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Stand-in for the IntelliJ IDE's ContentManager: the tabs of one tool window, shown in a
 * JTabbedPane; a closeable tab gets a close button when the tool window allows closing.
 */
public class ContentManager implements Disposable {
    private final JTabbedPane tabs = new JTabbedPane();
    private final List<Content> contents = new ArrayList<>();
    private final boolean canCloseContents;

    public ContentManager(boolean canCloseContents) {
        this.canCloseContents = canCloseContents;
    }

    public ContentFactory getFactory() {
        return ContentFactory.getInstance();
    }

    public void addContent(Content content) {
        addContent(content, contents.size());
    }

    public void addContent(Content content, int index) {
        content.manager = this;
        contents.add(index, content);
        String name = content.getDisplayName() == null ? "" : content.getDisplayName();
        tabs.insertTab(name, null, content.getComponent(), null, index);
        if (canCloseContents && content.isCloseable()) {
            JPanel tab = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            tab.setOpaque(false);
            tab.add(new JLabel(name));
            JButton close = new JButton("x");
            close.addActionListener(e -> removeContent(content, true));
            tab.add(close);
            tabs.setTabComponentAt(index, tab);
        }
    }

    public boolean removeContent(Content content, boolean dispose) {
        int index = contents.indexOf(content);
        if (index < 0) {
            return false;
        }
        contents.remove(index);
        tabs.removeTabAt(index);
        content.manager = null;
        if (dispose && content.getComponent() instanceof Disposable) {
            Disposer.dispose((Disposable) content.getComponent());
        }
        return true;
    }

    void replaced(Content content) {
        tabs.setComponentAt(contents.indexOf(content), content.getComponent());
    }

    public Content[] getContents() {
        return contents.toArray(new Content[0]);
    }

    public int getContentCount() {
        return contents.size();
    }

    public boolean isEmpty() {
        return contents.isEmpty();
    }

    public Content findContent(String displayName) {
        return contents.stream().filter(c -> displayName.equals(c.getDisplayName())).findFirst().orElse(null);
    }

    public Content getSelectedContent() {
        int index = tabs.getSelectedIndex();
        return index < 0 ? null : contents.get(index);
    }

    public void setSelectedContent(Content content) {
        tabs.setSelectedIndex(contents.indexOf(content));
    }

    public void setSelectedContent(Content content, boolean requestFocus) {
        setSelectedContent(content);
        if (requestFocus) {
            content.getComponent().requestFocusInWindow();
        }
    }

    /** The tabs, as the stand-in IDE shows them. */
    public JComponent getComponent() {
        return tabs;
    }

    @Override
    public void dispose() {
        contents.clear();
        tabs.removeAll();
    }
}
