package com.sydetix.plugins.xquality.ui.apitool;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Text editor for a request body, a response or a result cell. It keeps the file type its content
 * is shown as, so a dialog opened from it shows the text the same way.
 */
public class CellEditorPanel extends JPanel {
    private final JTextArea textArea = new JTextArea();
    private FileType fileType = ResponseFileType.PLAIN_TEXT;

    public CellEditorPanel(Project project) {
        super(new BorderLayout());
        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        add(new JScrollPane(textArea), BorderLayout.CENTER);
    }

    public String getText() {
        return textArea.getText();
    }

    /**
     * The caret goes back to the start, so a long response shows from its first line.
     */
    public void setText(String text) {
        textArea.setText(text);
        textArea.setCaretPosition(0);
    }

    public FileType getFileType() {
        return fileType;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    public void setContent(String text, FileType fileType) {
        setFileType(fileType);
        setText(text);
    }

    void setEditable(boolean editable) {
        textArea.setEditable(editable);
    }
}
