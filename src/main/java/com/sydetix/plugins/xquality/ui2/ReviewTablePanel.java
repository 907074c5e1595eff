/*
 * Tool window panel that wraps a given table in a padded, vertically scrolling content area and
 * places a toolbar holding one settings action at its side. The constructor stores the table
 * before calling createContentPanel, which reads that field, so this order must be kept or the
 * scroll pane would wrap null.
 */
package com.sydetix.plugins.xquality.ui2;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.table.JBTable;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public final class ReviewTablePanel extends SimpleToolWindowPanel {

    private Project project;

    public ReviewTablePanel(JBTable table) {
        // false puts the toolbar beside the content rather than above it; true makes the panel
        // borderless.
        super(false, true);
        this.table = table;

        DefaultActionGroup actionGroup = new DefaultActionGroup();
        actionGroup.add(new OpenSettingsAction());

        ActionManager actionManager = ActionManager.getInstance();
        // The final false builds a vertical toolbar to match the side placement.
        ActionToolbar actionToolbar = actionManager.createActionToolbar("bar", actionGroup, false);
        // Makes toolbar actions take their data context from this panel rather than from whatever
        // has focus.
        actionToolbar.setTargetComponent(this);

        setToolbar(actionToolbar.getComponent());
        setContent(createContentPanel());
    }


    private JPanel contentPanel;
    private JBScrollPane scrollPane;
    private JBTable table;


    private JComponent createContentPanel() {
        contentPanel = new JBPanel(new BorderLayout(0, 8));
        contentPanel.setOpaque(true);
        contentPanel.setBorder(JBUI.Borders.empty(10, 10, 10, 10));
        contentPanel.setBackground(UIUtil.getListBackground());


        // Horizontal scrolling is never offered, so only vertical scrolling is possible.
        scrollPane = new JBScrollPane(table,
                JBScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JBScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        scrollPane.setBorder(JBUI.Borders.empty(0));
        scrollPane.getVerticalScrollBar()
                .putClientProperty(JBScrollPane.IGNORE_SCROLLBAR_IN_INSETS, Boolean.TRUE);
        scrollPane.getVerticalScrollBar().setAutoscrolls(true);

        contentPanel.add(scrollPane);
        return contentPanel;
    }

}
