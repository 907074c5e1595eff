/*
 * Builds the code-generation form as a 5-row, 4-column grid holding the base package, the data
 * source, the tables, the layer check boxes with the template button, and a free description. The
 * fields are public so that the owning dialog can read them and attach listeners. The static
 * helpers row() and put() also lay out GeneratorOptionsForm and TemplateSettingsPanel, so their
 * sizing rules apply to those grids as well.
 */
package com.sydetix.plugins.xquality.ui2;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The fields of CodeGenerateDialog: base package, data source and tables, the layers to generate,
 * and a free description. CodeGenerateDialog wires the buttons.
 */
public final class GeneratorForm {
    /**
     * Five rows by four columns, so every put() call below needs a row from 0 to 4 and col +
     * colSpan no greater than 4.
     */
    public JPanel rootPanel = new JPanel(new GridLayoutManager(5, 4, new Insets(5, 10, 5, 10), 6, 6, false, false));
    public JTextField packageField = new JTextField();
    public JButton manualDirButton = new JButton("指定目录");
    /**
     * Raw combo box with no items here; whoever owns the form fills it with the data sources.
     */
    public JComboBox dbComboBox = new JComboBox();
    public JButton importDbButton = new JButton("从配置文件导入");
    public JButton manageDbButton = new JButton("管理数据源");
    public JTextField tablesField = new JTextField();
    public JButton selectTablesButton = new JButton("选择表");
    public JCheckBox controllerCheckBox = new JCheckBox("Controller");
    public JCheckBox serviceCheckBox = new JCheckBox("Service");
    public JCheckBox serviceInterfaceCheckBox = new JCheckBox("Service Interface");
    public JCheckBox daoCheckBox = new JCheckBox("Dao");
    public JCheckBox mapperCheckBox = new JCheckBox("Mapper");
    public JCheckBox mapperXmlCheckBox = new JCheckBox("Mapper XML");
    public JCheckBox entityCheckBox = new JCheckBox("Entity");
    public JButton updateTemplateButton = new JButton("设置代码模板");
    public JTextArea descriptionArea = new JTextArea(5, 40);

    public GeneratorForm() {
        put(rootPanel, new JLabel("基础package"), 0, 0, 1, false);
        // Spans columns 1 and 2, which leaves column 3 for the directory button in the same row.
        put(rootPanel, packageField, 0, 1, 2, false);
        put(rootPanel, manualDirButton, 0, 3, 1, false);
        put(rootPanel, new JLabel("数据源"), 1, 0, 1, false);
        put(rootPanel, dbComboBox, 1, 1, 1, false);
        put(rootPanel, importDbButton, 1, 2, 1, false);
        put(rootPanel, manageDbButton, 1, 3, 1, false);
        put(rootPanel, new JLabel("表名"), 2, 0, 1, false);
        put(rootPanel, tablesField, 2, 1, 2, false);
        put(rootPanel, selectTablesButton, 2, 3, 1, false);
        put(rootPanel, new JLabel("生成代码"), 3, 0, 1, false);
        // The seven check boxes share one FlowLayout panel, so they take a single grid cell; put()
        // treats that panel as a field, so it stretches sideways across columns 1 to 2.
        put(rootPanel, row(entityCheckBox, controllerCheckBox, serviceCheckBox, serviceInterfaceCheckBox, daoCheckBox,
                mapperCheckBox, mapperXmlCheckBox), 3, 1, 2, false);
        put(rootPanel, updateTemplateButton, 3, 3, 1, false);
        put(rootPanel, new JLabel("其他描述"), 4, 0, 1, false);
        descriptionArea.setLineWrap(true);
        // Only this scroll pane is added with fill set, so it is the one component that takes the
        // dialog's extra height; it spans columns 1 to 3.
        put(rootPanel, new JScrollPane(descriptionArea), 4, 1, 3, true);
    }

    /**
     * Lays the components side by side, e.g. the layer check boxes.
     */
    static JPanel row(JComponent... components) {
        // Left-aligned with a 4 px gap between components and no vertical gap, so the row is no
        // taller than its tallest box.
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        for (JComponent c : components) {
            row.add(c);
        }
        return row;
    }

    /**
     * Adds c to the form's grid; labels and buttons keep their size, fields grow sideways, and a
     * component with fill set grows both ways.
     */
    static void put(JPanel panel, JComponent c, int row, int col, int colSpan, boolean fill) {
        // JPanel counts as a field so that row() panels widen with the grid; a JScrollPane does
        // not, and it only grows when fill is passed.
        boolean field = c instanceof JTextField || c instanceof JComboBox || c instanceof JPanel;
        // Shrink, grow and want-grow are combined so a growing cell both takes spare space and
        // gives way when space is short.
        int grow = GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW;
        // Worked cases: a JTextField without fill gets FILL_HORIZONTAL with a growing width and a
        // fixed height; a JLabel gets FILL_NONE with both sizes fixed; any component with fill
        // gets FILL_BOTH and grows both ways. Row span is always 1.
        panel.add(c, new GridConstraints(row, col, 1, colSpan, GridConstraints.ANCHOR_WEST,
                fill ? GridConstraints.FILL_BOTH : field ? GridConstraints.FILL_HORIZONTAL : GridConstraints.FILL_NONE,
                fill || field ? grow : GridConstraints.SIZEPOLICY_FIXED, fill ? grow : GridConstraints.SIZEPOLICY_FIXED,
                null, null, null));
    }
}
