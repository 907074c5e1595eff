package com.sydetix.plugins.xquality.ui2;

import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.BadLocationException;
import javax.swing.text.Utilities;

import org.apache.commons.lang3.StringUtils;

/**
 * Opens the file at the line number found in the clicked console row.
 */
final class ConsoleView2$1 extends MouseAdapter {

    /**
     * Matches a bracketed number with an optional range anywhere in the row. In "[12-15] msg",
     * group 1 is "12".
     */
    private final Pattern linkPattern = Pattern.compile("\\[(\\d+)\\-*\\d*\\].+(\\[\\d+\\-*\\d*\\])*");

    private ConsoleView2.ConsoleEditor editor;
    private ConsoleView2 owner;

    ConsoleView2$1(ConsoleView2 owner, ConsoleView2.ConsoleEditor editor) {
        this.owner = owner;
        this.editor = editor;
    }

    @Override
    public final void mouseClicked(MouseEvent e) {
        // Clicks do nothing until a file editor is attached to the console.
        if (e.getClickCount() <= 0 || owner.fileEditor == null) {
            return;
        }

        int position = editor.viewToModel2D(e.getPoint());
        try {
            // Only the visual row under the click is examined, not the whole logical line.
            int s = Utilities.getRowStart(editor, position);
            int endv = Utilities.getRowEnd(editor, position);
            String txt = editor.getText(s, endv - s);
            if(StringUtils.isNotBlank(txt)) {
                Matcher matcher = linkPattern.matcher(txt);
                if (matcher.find()) {
                    int line = Integer.parseInt(matcher.group(1));
                    // Console numbers are 1-based and OpenFileDescriptor lines are 0-based, so
                    // "[12]" opens line index 11. A 0 stays 0.
                    line = line > 0 ? line - 1 : line;

                    VirtualFile sfile = owner.fileEditor.getVirtualFile();
                    Project project = owner.fileEditor.getProject();

                    OpenFileDescriptor navigate = new OpenFileDescriptor(project, sfile, line, 1);
                    navigate.navigate(true);
                }
            }
        } catch (BadLocationException e1) {
            e1.printStackTrace();
        }
    }
}
