/*
 * Shows a call hierarchy's pretty-formatted text in a dialog with a read-only plain-text editor,
 * an open search bar, and OK, Copy and Cancel buttons. DialogWrapper builds the editor through
 * createCenterPanel during init, and the constructor then loads the text into it. CopyAction reads
 * the same editor, and dispose releases it.
 */
package com.sydetix.plugins.xquality.ui2;

import com.intellij.find.EditorSearchSession;
import com.intellij.ide.IdeBundle;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.EditorSettings;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.editor.impl.EditorFactoryImpl;
import com.intellij.openapi.fileTypes.FileTypes;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ui.UIUtil;
import com.sydetix.plugins.xquality.data.CallHierarchyBrowserExt;

import java.awt.Dimension;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PrettyFormatDialog extends DialogWrapper {
    private final Project project;
    private CallHierarchyBrowserExt hierarchy;
    /**
     * Created by createCenterPanel and read by setText, getText, CopyAction and dispose, so none
     * of them work before init has run.
     */
    Editor editor;
    private JTextField filterField;

    public PrettyFormatDialog(@Nullable Project project, CallHierarchyBrowserExt hierarchy) {
        super(project, true);
        this.project = project;
        // init builds the center panel and so creates the editor; setText must come after it, or
        // editor would still be null. hierarchy must be non-null.
        init();
        String pretty = hierarchy.getPrettyFormat();
        setText(pretty);
    }

    @Nullable
    @java.lang.Override
    protected final JComponent createCenterPanel() {
        Document document = ((EditorFactoryImpl) EditorFactory.getInstance()).createDocument(true);
        ((DocumentImpl)document).setAcceptSlashR(true);
        // The final true makes the editor a viewer, so the text can be read and searched but not
        // edited.
        editor = EditorFactory.getInstance().createEditor(document, project, FileTypes.PLAIN_TEXT, true);
        EditorSettings settings = editor.getSettings();
        settings.setLineNumbersShown(false);
        settings.setLineMarkerAreaShown(false);
        settings.setFoldingOutlineShown(false);
        settings.setRightMarginShown(false);
        settings.setAdditionalLinesCount(0);
        settings.setAdditionalColumnsCount(0);
        settings.setAdditionalPageAtBottom(false);
        EditorEx editorEx = (EditorEx) editor;
        editorEx.setBackgroundColor(UIUtil.getInactiveTextFieldBackgroundColor());
        editorEx.setColorsScheme(EditorColorsManager.getInstance().getSchemeForCurrentUITheme());
        // Opens the editor's find bar at once, so the dialog appears with search ready.
        EditorSearchSession.start(editor, project).searchForward();
        // Asks for a 700 by 400 center area, which sets the dialog's initial size.
        editor.getComponent().setPreferredSize(new Dimension(700, 400));
        return editor.getComponent();
    }

    protected final Action @NotNull[] createActions() {
        // Buttons appear in this order, with Copy the only custom one.
        return new Action[] {getOKAction(), new CopyAction(), getCancelAction()};
    }

    @Override
    public final void dispose() {
        // Editors made by EditorFactory must be released back to it; this happens before
        // super.dispose, while the dialog still exists.
        EditorFactory.getInstance().releaseEditor(editor);
        super.dispose();
    }

    private void setText(String pretty) {
        editor.getDocument().setText(pretty);
    }

    private String getText() {
        return editor.getDocument().getText();
    }

    public final class CopyAction extends AbstractAction {
        public CopyAction() {
            super(IdeBundle.message("button.copy", new Object[0]));
            putValue("ShortDescription", IdeBundle.message("description.copy.text.to.clipboard", new Object[0]));
        }

        @Override
        public final void actionPerformed(ActionEvent e) {
            // Line separators are normalised before copying, so \r\n or \r in the text reach the
            // clipboard as \n.
            String text = StringUtil.convertLineSeparators(editor.getDocument().getText());
            CopyPasteManager.getInstance().setContents(new StringSelection(text));
        }

    }
}
