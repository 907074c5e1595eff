/*
 * Edits one template file path for each of the seven generated layers. Each row has a label, a
 * path field and a chooser button, and the button writes the picked path into its field. The
 * setters load saved paths into the fields. saveSettings() copies all seven texts into the
 * AppSettingsState singleton, so edits count only once it is called.
 */
package com.sydetix.plugins.xquality.ui2;

import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.sydetix.plugins.xquality.settings.AppSettingsState;

import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * One row per layer: the path of the file whose code the generated code mimics, and a button that
 * picks it. saveSettings() stores the paths in AppSettingsState.
 */
public final class TemplateSettingsPanel {
    /**
     * Seven rows, one for each addRow call with rows 0 to 6, and three columns for the label, the
     * field and the button.
     */
    public JPanel panel = new JPanel(new GridLayoutManager(7, 3, new Insets(5, 10, 5, 10), 6, 6, false, false));
    private final Project project;
    private final JTextField controllerField = new JTextField();
    private final JTextField serviceField = new JTextField();
    private final JTextField serviceInterfaceField = new JTextField();
    private final JTextField entityField = new JTextField();
    private final JTextField daoField = new JTextField();
    private final JTextField mapperField = new JTextField();
    private final JTextField mapperXmlField = new JTextField();

    public TemplateSettingsPanel(Project project) {
        this.project = project;
        addRow(0, "Controller模板", controllerField, "java");
        addRow(1, "Service模板", serviceField, "java");
        addRow(2, "Service Interface模板", serviceInterfaceField, "java");
        addRow(3, "Entity模板", entityField, "java");
        addRow(4, "Dao模板", daoField, "java");
        addRow(5, "Mapper模板", mapperField, "java");
        addRow(6, "Mapper XML模板", mapperXmlField, "xml");
    }

    private void addRow(int row, String label, JTextField field, String extension) {
        // Each row gets its own button; the lambda captures that row's field and extension.
        JButton choose = new JButton("选择");
        choose.addActionListener(e -> {
            // Only files with the row's extension can be chosen, "java" for the six class layers
            // and "xml" for the mapper XML. Cancelling returns null, and the field keeps its text.
            VirtualFile file = FileChooser.chooseFile(FileChooserDescriptorFactory.createSingleFileDescriptor(extension), project, null);
            if (file != null) {
                field.setText(file.getPath());
            }
        });
        GeneratorForm.put(panel, new JLabel(label), row, 0, 1, false);
        GeneratorForm.put(panel, field, row, 1, 1, false);
        GeneratorForm.put(panel, choose, row, 2, 1, false);
    }

    public void setControllerTemplate(String path) {
        controllerField.setText(path);
    }

    public void setServiceTemplate(String path) {
        serviceField.setText(path);
    }

    public void setServiceInterfaceTemplate(String path) {
        serviceInterfaceField.setText(path);
    }

    public void setEntityTemplate(String path) {
        entityField.setText(path);
    }

    public void setDaoTemplate(String path) {
        daoField.setText(path);
    }

    public void setMapperTemplate(String path) {
        mapperField.setText(path);
    }

    public void setMapperXmlTemplate(String path) {
        mapperXmlField.setText(path);
    }

    /**
     * Stores each field's text as it stands, including an empty string for a blank field; nothing
     * checks that the file exists.
     */
    public void saveSettings() {
        AppSettingsState s = AppSettingsState.getInstance();
        s.controllerCodeTemplate = controllerField.getText();
        s.serviceCodeTemplate = serviceField.getText();
        s.iServiceCodeTemplate = serviceInterfaceField.getText();
        s.entityCodeTemplate = entityField.getText();
        s.daoCodeTemplate = daoField.getText();
        s.mapperCodeTemplate = mapperField.getText();
        s.mapperXMLCodeTemplate = mapperXmlField.getText();
    }
}
