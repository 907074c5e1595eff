package com.sydetix.plugins.xquality.ui2;

import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The fields of DocsToFieldsCodeAction: the field descriptions and the path of the class whose
 * code style is mimicked (the action opens a file chooser when the path is clicked).
 */
public final class FieldTemplateForm {
    public JPanel rootPanel = new JPanel(new GridLayoutManager(2, 2, new Insets(5, 10, 5, 10), 6, 6, false, false));
    public JTextArea descriptionArea = new JTextArea(10, 50);
    public JTextField mimicCodeField = new JTextField();

    public FieldTemplateForm() {
        mimicCodeField.setEditable(false);
        mimicCodeField.setToolTipText("点击选择模仿的代码文件");
        GeneratorForm.put(rootPanel, new JLabel("模仿代码"), 0, 0, 1, false);
        GeneratorForm.put(rootPanel, mimicCodeField, 0, 1, 1, false);
        GeneratorForm.put(rootPanel, new JLabel("字段定义描述"), 1, 0, 1, false);
        descriptionArea.setLineWrap(true);
        GeneratorForm.put(rootPanel, new JScrollPane(descriptionArea), 1, 1, 1, true);
    }

    public void setMimicCode(String path) {
        mimicCodeField.setText(path);
    }
}
