/*
 * Edits the name of one folder node: the field starts with the node's current name, and OK writes
 * the field text back into that node's value object before the dialog closes, while Cancel leaves
 * the node as it was.
 */
package com.sydetix.plugins.xquality.ui.apitool;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.util.ui.FormBuilder;
import com.sydetix.plugins.xquality.data.FolderNode;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Names a folder of the API tree: OK writes the name into the folder's data.
 */
public class FolderEditDialog extends DialogWrapper {
    private final FolderNode node;
    private final JTextField nameField;

    public FolderEditDialog(Project project, FolderNode node) {
        super(project, true);
        this.node = node;
        nameField = new JTextField(node.getValue().getNodeName(), 30);
        setTitle("编辑目录");
        init();
    }

    @Override
    protected JComponent createCenterPanel() {
        return FormBuilder.createFormBuilder().addLabeledComponent("目录名称", nameField).getPanel();
    }

    @Override
    protected void doOKAction() {
        // The text is stored exactly as typed, without trimming, and this happens before
        // super.doOKAction closes the dialog.
        node.getValue().setNodeName(nameField.getText());
        super.doOKAction();
    }
}
