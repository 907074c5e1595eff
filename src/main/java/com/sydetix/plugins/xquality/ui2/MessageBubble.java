package com.sydetix.plugins.xquality.ui2;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.ui.JBUI;
import com.sydetix.plugins.xquality.code.Icons;
import com.sydetix.plugins.xquality.code.MarkdownRenderer;
import com.sydetix.plugins.xquality.code.ThemeColors;
import com.sydetix.plugins.xquality.listeners.DeleteListener;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.sequence.Escaping;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Utilities;

import org.apache.commons.lang3.StringUtils;

/**
 * One message bubble: its markdown text shown as HTML, and a toolbar with copy and delete buttons.
 * Delete is published on DeleteListener.topic, and the window holding the bubble removes it.
 * The editor's mouse listener, LineLinkListener, opens the line a clicked row names.
 */
public class MessageBubble extends JPanel {
    private static final Parser PARSER = Parser.builder().extensions(List.of(TablesExtension.create())).build();
    private static final HtmlRenderer RENDERER = HtmlRenderer.builder().softBreak("<br>")
            .extensions(List.of(TablesExtension.create())).build();

    /**
     * The buttons row; RichReviewWindow adds its show-more button here.
     */
    final JPanel toolbarPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
    /**
     * The reviewed file that "[line]" rows of the text open when clicked; null in chat bubbles.
     */
    PsiFile reviewedFile;
    private final HtmlTextPane editor = new HtmlTextPane();
    private final StringBuilder markdown = new StringBuilder();
    private final JButton copyButton;

    /**
     * An answer bubble (user false) gets its copy button enabled by finish().
     */
    public MessageBubble(String text, boolean user, boolean withToolbar) {
        super(new BorderLayout());
        setOpaque(false);
        editor.addMouseListener(new LineLinkListener(this, editor));
        if (user) {
            editor.setBorder(BorderFactory.createMatteBorder(0, 3, 0, 0, Color.GRAY));
        }
        add(editor, BorderLayout.CENTER);

        toolbarPanel.setOpaque(false);
        copyButton = button(Icons.copy, "复制", e -> Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new StringSelection(markdown.toString()), null));
        copyButton.setEnabled(user);
        button(ThemeColors.isLightTheme() ? Icons.delete : Icons.deleteLight, "删除",
                e -> CommonDataKeys.PROJECT.getData(DataManager.getInstance().getDataContext(this))
                        .getMessageBus().syncPublisher(DeleteListener.topic).onDelete(this));
        if (withToolbar) {
            add(toolbarPanel, BorderLayout.SOUTH);
        }
        updateText(text);
    }

    public MessageBubble(String text, PsiFile file) {
        this(text, false, true);
        this.reviewedFile = file;
        copyButton.setEnabled(true);
    }

    private JButton button(Icon icon, String tip, ActionListener listener) {
        JButton button = new JButton(icon);
        button.setToolTipText(tip);
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setFocusable(false);
        button.addActionListener(listener);
        toolbarPanel.add(button);
        return button;
    }

    /**
     * Drops the placeholder text before the first chunk of an answer. Callable from any thread.
     */
    public void startAnswer() {
        SwingUtilities.invokeLater(() -> {
            markdown.setLength(0);
            render();
        });
    }

    /**
     * Appends a streamed chunk. Callable from any thread; chunks show in call order.
     */
    public void appendText(String chunk) {
        SwingUtilities.invokeLater(() -> updateText(chunk));
    }

    /**
     * Appends text to the bubble and shows the result; on the event thread.
     */
    public void updateText(String text) {
        markdown.append(text);
        render();
    }

    /**
     * Marks the answer complete, so it can be copied.
     */
    public void finish() {
        SwingUtilities.invokeLater(() -> copyButton.setEnabled(true));
    }

    private void render() {
        String html = RENDERER.render(PARSER.parse(Escaping.escapeHtml(markdown, false)));
        editor.setText("<html><body>" + MarkdownRenderer.unescapeCodeBlocks(html) + "</body></html>");
        revalidate();
    }

    /**
     * The read-only HTML view of the bubble's text.
     */
    public static final class HtmlTextPane extends JEditorPane {
        HtmlTextPane() {
            super("text/html", "");
            setEditable(false);
            setBorder(JBUI.Borders.empty(4));
            putClientProperty(HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        }
    }

    /**
     * Opens the file at the line number found in the clicked row of the bubble.
     */
    static final class LineLinkListener extends MouseAdapter {

        /**
         * Matches a bracketed number with an optional range anywhere in the row. In "[12-15] msg",
         * group 1 is "12".
         */
        private final Pattern linkPattern = Pattern.compile("\\[(\\d+)\\-*\\d*\\].+(\\[\\d+\\-*\\d*\\])*");

        private MessageBubble.HtmlTextPane editor;
        private MessageBubble owner;

        LineLinkListener(MessageBubble owner, MessageBubble.HtmlTextPane editor) {
            this.owner = owner;
            this.editor = editor;
        }

        @Override
        public final void mouseClicked(MouseEvent e) {
            // Clicks do nothing until a reviewed file is attached to the bubble.
            if (e.getClickCount() <= 0 || owner.reviewedFile == null) {
                return;
            }

            int position = editor.viewToModel2D(e.getPoint());
            try {
                // Only the visual row under the click is examined, not the whole logical line.
                int start = Utilities.getRowStart(editor, position);
                int end = Utilities.getRowEnd(editor, position);
                String txt = editor.getText(start, end - start);
                if(StringUtils.isNotBlank(txt)) {
                    Matcher matcher = linkPattern.matcher(txt);
                    if (matcher.find()) {
                        int line = Integer.parseInt(matcher.group(1));
                        // Row numbers are 1-based and OpenFileDescriptor lines are 0-based, so
                        // "[12]" opens line index 11. A 0 stays 0.
                        line = line > 0 ? line - 1 : line;

                        VirtualFile virtualFile = owner.reviewedFile.getVirtualFile();
                        Project project = owner.reviewedFile.getProject();

                        OpenFileDescriptor navigate = new OpenFileDescriptor(project, virtualFile, line, 1);
                        navigate.navigate(true);
                    }
                }
            } catch (BadLocationException e1) {
                e1.printStackTrace();
            }
        }
    }
}
