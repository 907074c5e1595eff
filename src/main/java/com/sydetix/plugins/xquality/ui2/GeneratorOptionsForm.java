/*
 * Builds the API-generation form on a 3-by-3 grid through GeneratorForm.put and row, so it keeps
 * that form's sizing rules.
 */
package com.sydetix.plugins.xquality.ui2;

import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The fields of ApiGenerateDialog: the API definition, the layers to generate and whether files
 * that exist are merged without asking.
 */
public final class GeneratorOptionsForm {
    public JPanel rootPanel = new JPanel(new GridLayoutManager(3, 3, new Insets(5, 10, 5, 10), 6, 6, false, false));
    public JCheckBox controllerBox = new JCheckBox("Controller");
    public JCheckBox serviceBox = new JCheckBox("Service");
    public JCheckBox serviceInterfaceBox = new JCheckBox("Service Interface");
    public JButton updateTemplateButton = new JButton("设置代码模板");
    public JCheckBox autoMergeBox = new JCheckBox("文件已存在时自动合并");
    public JTextArea apiDescriptionArea = new JTextArea(10, 50);

    public GeneratorOptionsForm() {
        GeneratorForm.put(rootPanel, new JLabel("生成代码"), 0, 0, 1, false);
        GeneratorForm.put(rootPanel, GeneratorForm.row(controllerBox, serviceBox, serviceInterfaceBox), 0, 1, 1, false);
        GeneratorForm.put(rootPanel, updateTemplateButton, 0, 2, 1, false);
        // Placed in column 1 with column 0 left empty, so it lines up under the check box row.
        GeneratorForm.put(rootPanel, autoMergeBox, 1, 1, 1, false);
        GeneratorForm.put(rootPanel, new JLabel("API定义"), 2, 0, 1, false);
        apiDescriptionArea.setLineWrap(true);
        // The API area spans columns 1 and 2 and is the only cell added with fill, so the extra
        // width and height go to it.
        GeneratorForm.put(rootPanel, new JScrollPane(apiDescriptionArea), 2, 1, 2, true);
    }
}
