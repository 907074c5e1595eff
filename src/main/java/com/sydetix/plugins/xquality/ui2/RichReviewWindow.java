/*
 * Shows review results in a side-toolbar tool window whose listPanel holds at most one
 * MessageBubble in its center slot. showMessage, showMessageWithMore and the more button each
 * clear the panel before adding a fresh bubble. updateMessage pushes new text into the existing
 * bubble, or falls back to showMessage when the panel is empty. psiFile is set only by the second
 * constructor and is handed to every bubble, so it is null for windows built with the first.
 */
package com.sydetix.plugins.xquality.ui2;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.intellij.psi.PsiFile;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;
import com.sydetix.plugins.xquality.code.Icons;
import com.sydetix.plugins.xquality.listeners.DeleteListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Tool window panel that shows review output as one MessageBubble at a time inside listPanel. As a
 * DeleteListener it also removes a given view on request.
 */
public final class RichReviewWindow extends SimpleToolWindowPanel implements DeleteListener {

    private final Project project;
    private PsiFile psiFile;

    public RichReviewWindow(Project project) {
        // vertical：false: horizontal
        super(false, true);
        this.project = project;

        DefaultActionGroup actionGroup = new DefaultActionGroup();
        actionGroup.add(new OpenSettingsAction());
        actionGroup.add(new ClearAction());

        ActionManager actionManager = ActionManager.getInstance();
        ActionToolbar actionToolbar = actionManager.createActionToolbar("bar", actionGroup, false);
        actionToolbar.setTargetComponent(this);

        setToolbar(actionToolbar.getComponent());
        setContent(createContentPanel());
    }

    public RichReviewWindow(Project project, PsiFile psiFile) {
        // Delegating first means the toolbar and content exist before psiFile is set; bubbles
        // created afterwards read the field and pick it up.
        this(project);
        this.psiFile = psiFile;
    }

    private JPanel contentPanel;
    private JBScrollPane scrollPane;
    /**
     * Package-visible; updateMessage treats its child at index 0 as the current bubble.
     */
    JBPanel listPanel;

    private JComponent createContentPanel() {
        contentPanel = new JBPanel(new BorderLayout(0, 8));
        contentPanel.setOpaque(true);
        contentPanel.setBorder(JBUI.Borders.empty(3, 5, 3, 5));
        contentPanel.setBackground(UIUtil.getListBackground());

        listPanel = new JBPanel(new BorderLayout());
        listPanel.setOpaque(true);
        listPanel.setBackground(UIUtil.getListBackground());

        scrollPane = new JBScrollPane(listPanel,
                JBScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JBScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        scrollPane.setBorder(JBUI.Borders.empty(0));
        scrollPane.getVerticalScrollBar()
                .putClientProperty(JBScrollPane.IGNORE_SCROLLBAR_IN_INSETS, Boolean.TRUE);
        scrollPane.getVerticalScrollBar().setAutoscrolls(true);

        contentPanel.add(scrollPane);
        return contentPanel;
    }


    public final void updateMessage(String msg) {
        // Only the first child is updated. If that child is not a MessageBubble, the message is
        // dropped.
        if (listPanel.getComponentCount() == 0) {
            // 还没有内容时直接显示
            showMessage(msg);
        } else {
            Component component = listPanel.getComponent(0);
            if (component instanceof MessageBubble bubble) {
                bubble.updateText(msg);
            }
        }
    }

    public final void showMessage(String msg) {
        // Clearing first keeps a single bubble. BorderLayout alone would swap the laid-out center
        // component but leave the old child in the container.
        listPanel.removeAll();
        MessageBubble bubble;
        // Blank covers null, empty and whitespace-only text such as "  "; each of these gets the
        // fixed no-defects notice instead.
        if (StringUtils.isBlank(msg)) {
            // 可能的原因是‘不是支持的文件’或者‘无法解析’
            bubble = new MessageBubble("没有发现缺陷, 可能的原因是‘不是支持的文件’，或‘无法解析’，可以多次尝试对比", psiFile);
        } else {
            bubble = new MessageBubble(msg, psiFile);
        }
        listPanel.add(bubble, BorderLayout.CENTER);
    }

    private Project getProject() {
        return project;
    }

    final class ClearAction extends DumbAwareAction {
        public ClearAction() {
            super("清空", "清空对话", Icons.clean);
        }

        @Override
        public final void actionPerformed(@NotNull final AnActionEvent e) {
            // Leaving the panel empty makes the next updateMessage go through showMessage;
            // revalidate and repaint make the removal visible at once.
            listPanel.removeAll();
            listPanel.revalidate();
            listPanel.repaint();
        }
    }

    public final void showMessageWithMore(String msg, String moreMsg) {
        listPanel.removeAll();
        // The summary bubble gets a show-more button in its toolbar; clicking it replaces the
        // summary with moreMsg.
        MessageBubble bubble = new MessageBubble(msg, psiFile);

        // moreMsg is captured when the listener is created, while psiFile is read from the field
        // when the button is clicked.
        ActionListener moreListener = e -> {
            listPanel.removeAll();
            MessageBubble moreBubble = new MessageBubble(moreMsg, psiFile);
            listPanel.add(moreBubble, BorderLayout.CENTER);
            listPanel.revalidate();
            listPanel.repaint();
        };

        final JButton showMoreButton = new JButton();
        showMoreButton.setText("展开查看其他建议");
        showMoreButton.setToolTipText("点击展开来查看其他建议");
        showMoreButton.setOpaque(false);
        showMoreButton.setEnabled(true);
        showMoreButton.setFocusable(false);
        showMoreButton.setPreferredSize(new Dimension(180, 30));
        showMoreButton.setIcon(Icons.expand);

        showMoreButton.addActionListener(moreListener);

        // JBUI.scale gives a gap that scales with the screen's DPI, and WEST placement pins the
        // button to the left of the bubble's toolbar.
        JPanel showMorePanel = new JPanel(new BorderLayout(JBUI.scale(10), 0));
        showMorePanel.setOpaque(false);
        showMorePanel.add(showMoreButton, BorderLayout.WEST);
        bubble.toolbarPanel.add(showMorePanel);
        listPanel.add(bubble, BorderLayout.CENTER);
    }

    @Override
    public final void onDelete(MessageBubble bubble) {
        // invokeLater runs the removal on the event dispatch thread, so onDelete may be called
        // from any thread. If the bubble is no longer a child, remove does nothing.
        ApplicationManager.getApplication().invokeLater(() -> {
            listPanel.remove(bubble);
            listPanel.revalidate();
            listPanel.repaint();
        });
    }
}
