/*
 * Builds an IntelliJ settings panel where, for seven kinds of generated code, the user picks a
 * project module and types a package name. The constructor fills the module combo boxes with the
 * modules that ModuleLookup returns for the config's project, selecting the ones stored in the
 * config, and copies the config's package strings into the text fields. Callers embed the
 * component from getPanel, may grey out rows with setEnabledStates, and call applyToConfig to
 * write every selection back. The panel and its callers share the CodeLocationConfig passed in, so
 * applyToConfig changes that same object in place.
 */
package com.sydetix.plugins.xquality.ui2;

import com.intellij.openapi.module.Module;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.sydetix.plugins.xquality.data.CodeLocationConfig;
import com.sydetix.plugins.xquality.code.ModuleLookup;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class CodeLocationPanel {
    /**
     * Root of the component tree. It stays null until createComponents runs, and getPanel hands it
     * out as is.
     */
    private JPanel panel;

    /**
     * Kept by reference. applyToConfig writes into this exact object rather than building a new
     * one, so anyone holding the same config sees the new values.
     */
    private CodeLocationConfig config;
    /**
     * createComponents must run first because the combo boxes and text fields stay null until it
     * assigns them. Without that, the two fill steps after it would throw a NullPointerException.
     * The constructor keeps this order fixed.
     */
    public CodeLocationPanel(CodeLocationConfig config) {
        this.config = config;

        createComponents();
        setModuleBoxes(config);
        setPackageFields(config);
    }

    private void setPackageFields(CodeLocationConfig config) {
        // Each field receives the matching config string. Swing's setText treats null as empty
        // text, so a null package comes back as "" when applyToConfig reads the field.
        this.controllerPackageField.setText(config.controllerPackage);
        this.servicePackageField.setText(config.servicePackage);
        this.mapperPackageField.setText(config.mapperPackage);
        this.daoPackageField.setText(config.daoPackage);
        this.entityPackageField.setText(config.entityPackage);
        this.iServicePackageField.setText(config.iServicePackage);
        this.mapperXmlPackageField.setText(config.mapperXMLPackage);
    }

    private void setModuleBoxes(CodeLocationConfig config) {
        // All seven boxes are filled from this one array, so they list the same Module objects in
        // the same order.
        Module[] modules = ModuleLookup.getModules(config.getProject());

        addModuleItems(this.controllerModuleBox, modules, config.controllerModule);
        addModuleItems(this.serviceModuleBox, modules, config.serviceModule);
        addModuleItems(this.mapperModuleBox, modules, config.mapperModule);
        addModuleItems(this.daoModuleBox, modules, config.daoModule);
        addModuleItems(this.entityModuleBox, modules, config.entityModule);
        addModuleItems(this.serviceInterfaceModuleBox, modules, config.iServiceModule);
        addModuleItems(this.mapperXmlModuleBox, modules, config.mapperXMLModule);
    }

    /**
     * Adds every module in array order and selects the one equal to the stored module.
     * DefaultComboBoxModel already selects the first item added, so a stored module that is null
     * or absent leaves the first module selected. For example, modules [A, B, C] with selected B
     * selects B, while selected null selects A. An empty array leaves the box empty, and its
     * selected item is null.
     */
    private static void addModuleItems(JComboBox box, Module[] modules, Module selected) {
        for (Module module : modules) {
            box.addItem(module);
            // A null selected never matches, because equals(null) returns false.
            if(module.equals(selected)) {
                box.setSelectedItem(module);
            }
        }
    }

    /**
     * Flags are positional and follow controller, service, mapper, dao, entity, service interface,
     * mapper XML. That is not the order the rows appear on screen, so a swapped argument toggles
     * the wrong row without any error. Only the widgets change, not the config.
     */
    public final void setEnabledStates(boolean controller, boolean service, boolean mapper, boolean dao, boolean entity, boolean iService, boolean mapperXML) {
        setRowEnabled(controller, this.controllerModuleBox, this.controllerPackageField);
        setRowEnabled(service, this.serviceModuleBox, this.servicePackageField);
        setRowEnabled(mapper, this.mapperModuleBox, this.mapperPackageField);
        setRowEnabled(dao, this.daoModuleBox, this.daoPackageField);
        setRowEnabled(entity, this.entityModuleBox, this.entityPackageField);
        setRowEnabled(iService, this.serviceInterfaceModuleBox, this.iServicePackageField);
        setRowEnabled(mapperXML, this.mapperXmlModuleBox, this.mapperXmlPackageField);
    }

    /**
     * Keeps a row's module box and package field in the same enabled state.
     */
    private static void setRowEnabled(boolean enabled, JComboBox module, JTextField pkg) {
        if (enabled){
            module.setEnabled(true);
            pkg.setEnabled(true);
        }else {
            module.setEnabled(false);
            pkg.setEnabled(false);
        }
    }

    /**
     * Copies all fourteen values, including rows that setEnabledStates has disabled. The casts
     * hold because addModuleItems puts only Module items into the boxes. An empty box yields null
     * for its module.
     */
    public final void applyToConfig() {
        this.config.controllerModule = (Module)this.controllerModuleBox.getSelectedItem();
        this.config.serviceModule = (Module)this.serviceModuleBox.getSelectedItem();
        this.config.mapperModule = (Module)this.mapperModuleBox.getSelectedItem();
        this.config.daoModule = (Module)this.daoModuleBox.getSelectedItem();
        this.config.entityModule = (Module)this.entityModuleBox.getSelectedItem();
        this.config.iServiceModule = (Module)this.serviceInterfaceModuleBox.getSelectedItem();
        this.config.mapperXMLModule = (Module)this.mapperXmlModuleBox.getSelectedItem();
        this.config.controllerPackage = this.controllerPackageField.getText();
        this.config.servicePackage = this.servicePackageField.getText();
        this.config.mapperPackage = this.mapperPackageField.getText();
        this.config.daoPackage = this.daoPackageField.getText();
        this.config.entityPackage = this.entityPackageField.getText();
        this.config.iServicePackage = this.iServicePackageField.getText();
        this.config.mapperXMLPackage = this.mapperXmlPackageField.getText();
        // Set only after every module and package has been written, which marks the config as
        // filled from this panel.
        this.config.seted = true;
    }

    // Component fields
    private JPanel extraPanel;
    private JTextField iServicePackageField;
    private JTextField controllerPackageField;
    /**
     * Pairs with iServicePackageField. Together they form the service interface row in
     * setEnabledStates and applyToConfig.
     */
    private JComboBox serviceInterfaceModuleBox;
    private JComboBox controllerModuleBox;
    private JTextField servicePackageField;
    private JComboBox serviceModuleBox;
    private JTextField mapperPackageField;
    private JComboBox mapperModuleBox;
    private JTextField daoPackageField;
    private JComboBox daoModuleBox;
    private JTextField entityPackageField;
    private JComboBox entityModuleBox;
    private JComboBox mapperXmlModuleBox;
    private JTextField mapperXmlPackageField;

    // Module selectors sit in column 1; package fields sit in a nested panel spanning column 2.
    private void createComponents() {
        panel = new JPanel();
        JPanel mainPanel = panel;
        // Eight rows and three columns: row 0 holds the headers and rows 1 to 7 hold one code kind
        // each. Column 0 holds the labels, column 1 the module boxes and column 2 the package
        // panel. The insets are 5 at top and bottom and 10 at left and right.
        mainPanel.setLayout(new GridLayoutManager(8, 3, new Insets(5, 10, 5, 10),-1, -1, false, false));
        JLabel moduleLabel = new JLabel();
        moduleLabel.setText("module");
        // The 212-pixel preferred width matches the controller box below it, so the header and the
        // module column line up.
        mainPanel.add(moduleLabel,
                new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null,
                        new Dimension(212, 16), null));
        JLabel controllerLabel = new JLabel();
        controllerLabel.setText("Controller");
        mainPanel.add(controllerLabel,
                new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null,
                        null, null));
        JComboBox controllerBox = new JComboBox();
        controllerModuleBox = controllerBox;
        // Horizontal size policy 2 is the GridConstraints can-grow flag. The package fields use 6,
        // which adds want-grow, so extra width goes to the package fields before the module boxes.
        mainPanel.add(controllerBox,
                new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 2, 0,
                        null, new Dimension(212, 30), null));
        // Labels are added out of row order, so the row argument alone decides placement. The rows
        // are controller 1, service 2, service interface 3, mapper 4, mapper XML 5, dao 6 and
        // entity 7.
        JLabel serviceLabel = new JLabel();
        serviceLabel.setText("Service");
        mainPanel.add(serviceLabel,
                new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null,
                        null, null));
        JLabel mapperLabel = new JLabel();
        mapperLabel.setText("Mapper");
        mainPanel.add(mapperLabel,
                new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null,
                        null, null));
        JLabel daoLabel = new JLabel();
        daoLabel.setText("Dao");
        mainPanel.add(daoLabel,
                new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null,
                        null, null));
        JLabel entityLabel = new JLabel();
        entityLabel.setText("Entity");
        mainPanel.add(entityLabel,
                new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null,
                        null, null));
        JComboBox serviceBox = new JComboBox();
        serviceModuleBox = serviceBox;
        mainPanel.add(serviceBox,
                new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 2, 0,
                        null, null, null));
        JComboBox mapperBox = new JComboBox();
        mapperModuleBox = mapperBox;
        mainPanel.add(mapperBox,
                new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 2, 0,
                        null, null, null));
        JComboBox daoBox = new JComboBox();
        daoModuleBox = daoBox;
        mainPanel.add(daoBox,
                new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 2, 0,
                        null, null, null));
        JComboBox entityBox = new JComboBox();
        entityModuleBox = entityBox;
        mainPanel.add(entityBox,
                new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 2, 0,
                        null, null, null));
        JPanel packagePanel = new JPanel();
        // One column of eight rows, matching the main grid's row numbering. The header sits in row
        // 0 and each code kind uses the same row number as its label.
        packagePanel.setLayout(new GridLayoutManager(8, 1, new Insets(0, 0, 0, 0),-1, -1, false, false));
        // A row span of 8 stretches the nested panel over every main row in column 2. FILL_BOTH
        // with size policies 3 (can shrink plus can grow) lets it resize with the dialog.
        mainPanel.add(packagePanel,
                new GridConstraints(0, 2, 8, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                        3, 3, null, null, null));
        JLabel packageLabel = new JLabel();
        packageLabel.setText("package");
        packagePanel.add(packageLabel,
                new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null,
                        null, null));
        JTextField controllerField = new JTextField();
        controllerPackageField = controllerField;
        packagePanel.add(controllerField,
                new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 6,
                        0, null, new Dimension(150, -1), null));
        JTextField serviceField = new JTextField();
        servicePackageField = serviceField;
        packagePanel.add(serviceField,
                new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 6,
                        0, null, new Dimension(150, -1), null));
        JTextField mapperField = new JTextField();
        mapperPackageField = mapperField;
        packagePanel.add(mapperField,
                new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 6,
                        0, null, new Dimension(150, -1), null));
        JTextField daoField = new JTextField();
        daoPackageField = daoField;
        packagePanel.add(daoField,
                new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 6,
                        0, null, new Dimension(150, -1), null));
        JTextField entityField = new JTextField();
        entityPackageField = entityField;
        packagePanel.add(entityField,
                new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 6,
                        0, null, new Dimension(150, -1), null));
        JTextField serviceInterfaceField = new JTextField();
        iServicePackageField = serviceInterfaceField;
        // Created after the entity field but placed in row 3, so it sits beside the "Service
        // interface" label.
        packagePanel.add(serviceInterfaceField,
                new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 6,
                        0, null, new Dimension(150, -1), null));
        JTextField mapperXmlField = new JTextField();
        mapperXmlPackageField = mapperXmlField;
        // Row 5 lines up with the "Mapper XML" label and its module box, even though both are
        // added to the main panel later.
        packagePanel.add(mapperXmlField,
                new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 6,
                        0, null, new Dimension(150, -1), null));
        JLabel serviceInterfaceLabel = new JLabel();
        serviceInterfaceLabel.setText("Service interface");
        // Added near the end, but row 3 places it between Service and Mapper on screen.
        mainPanel.add(serviceInterfaceLabel,
                new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null,
                        null, null));
        JComboBox serviceInterfaceBox = new JComboBox();
        serviceInterfaceModuleBox = serviceInterfaceBox;
        mainPanel.add(serviceInterfaceBox,
                new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 2, 0,
                        null, null, null));
        JLabel mapperXmlLabel = new JLabel();
        mapperXmlLabel.setText("Mapper XML");
        mainPanel.add(mapperXmlLabel,
                new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null,
                        null, null));
        JComboBox mapperXmlBox = new JComboBox();
        mapperXmlModuleBox = mapperXmlBox;
        // This is the last component created. Every box and field is assigned once control leaves
        // this method, which the constructor's fill steps rely on.
        mainPanel.add(mapperXmlBox,
                new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 2, 0,
                        null, null, null));
    }

    /**
     * Returns the same root instance on every call, built during construction.
     */
    public final JComponent getPanel() {
        return panel;
    }
}
