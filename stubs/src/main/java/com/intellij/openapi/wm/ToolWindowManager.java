package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.content.ContentFactory;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import standin.Services;

/**
 * Stand-in for the IntelliJ IDE's ToolWindowManager: the project's tool windows by id, shown as the
 * tabs of one JTabbedPane. The IDE's own "Version Control" and "Hierarchy" windows come into being
 * when asked for (the VCS console makes its own "Console" tab).
 */
public class ToolWindowManager {
    private final Project project;
    private final Map<String, ToolWindow> windows = new LinkedHashMap<>();
    private final JTabbedPane pane = new JTabbedPane();

    public ToolWindowManager(Project project) {
        this.project = project;
        // Registers the content factory, which callers also fetch as an application service.
        ContentFactory.getInstance();
    }

    public static ToolWindowManager getInstance(Project project) {
        return Services.project(project, ToolWindowManager.class, () -> new ToolWindowManager(project));
    }

    public ToolWindow getToolWindow(String id) {
        ToolWindow window = windows.get(id);
        if (window == null && ToolWindowId.HIERARCHY.equals(id)) {
            window = add(id, ToolWindowAnchor.RIGHT, true);
        } else if (window == null && ToolWindowId.VCS.equals(id)) {
            window = add(id, ToolWindowAnchor.BOTTOM, true);
        }
        return window;
    }

    public ToolWindow registerToolWindow(String id, boolean canCloseContent, ToolWindowAnchor anchor,
                                         Disposable parentDisposable, boolean canWorkInDumbMode) {
        ToolWindow window = add(id, anchor, canCloseContent);
        Disposer.register(parentDisposable, () -> unregisterToolWindow(id));
        return window;
    }

    /** Host entry for a toolWindow of plugin.xml: registers it and lets the factory fill it. */
    public ToolWindow registerToolWindow(String id, ToolWindowAnchor anchor, ToolWindowFactory factory) {
        ToolWindow window = add(id, anchor, true);
        factory.createToolWindowContent(project, window);
        return window;
    }

    public void unregisterToolWindow(String id) {
        ToolWindow window = windows.remove(id);
        pane.remove(window.getComponent());
        Disposer.dispose(window.getContentManager());
    }

    /** Whether a balloon can be shown at the tool window, i.e. whether it is registered. */
    public boolean canShowNotification(String toolWindowId) {
        return windows.containsKey(toolWindowId);
    }

    /** All tool windows as tabs, as the stand-in IDE shows them. */
    public JComponent getComponent() {
        return pane;
    }

    private ToolWindow add(String id, ToolWindowAnchor anchor, boolean canCloseContent) {
        ToolWindow window = new ToolWindow(this, id, anchor, canCloseContent);
        windows.put(id, window);
        pane.addTab(id, window.getComponent());
        return window;
    }

    void select(ToolWindow window) {
        pane.setSelectedComponent(window.getComponent());
    }

    boolean isSelected(ToolWindow window) {
        return pane.getSelectedComponent() == window.getComponent();
    }

    void retitle(ToolWindow window) {
        String title = window.getTitle();
        pane.setTitleAt(pane.indexOfComponent(window.getComponent()),
                title.isEmpty() ? window.getId() : window.getId() + ": " + title);
    }
}
