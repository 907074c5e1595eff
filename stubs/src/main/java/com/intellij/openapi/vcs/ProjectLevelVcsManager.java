package com.intellij.openapi.vcs;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindowId;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.jetbrains.annotations.NotNull;

import standin.Services;

/**
 * Stand-in for the IntelliJ IDE's ProjectLevelVcsManager: writes messages to the "Console" tab of
 * the project's "Version Control" tool window. As in the IDE, this happens later on the EDT, and the
 * tab is made there on the first message (or after it was closed).
 */
public class ProjectLevelVcsManager {
    private final Project project;
    private final JTextPane console = new JTextPane();

    private ProjectLevelVcsManager(Project project) {
        this.project = project;
        console.setEditable(false);
    }

    public static ProjectLevelVcsManager getInstance(@NotNull Project project) {
        return Services.project(project, ProjectLevelVcsManager.class, () -> new ProjectLevelVcsManager(project));
    }

    public void addMessageToConsoleWindow(@NotNull String message, @NotNull ConsoleViewContentType contentType) {
        SwingUtilities.invokeLater(() -> {
            ContentManager contents = ToolWindowManager.getInstance(project).getToolWindow(ToolWindowId.VCS).getContentManager();
            if (contents.findContent("Console") == null) {
                contents.addContent(ContentFactory.getInstance().createContent(new JScrollPane(console), "Console", false));
            }
            SimpleAttributeSet style = new SimpleAttributeSet();
            StyleConstants.setForeground(style, contentType.getColor());
            StyledDocument document = console.getStyledDocument();
            try {
                document.insertString(document.getLength(), message, style);
            } catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
