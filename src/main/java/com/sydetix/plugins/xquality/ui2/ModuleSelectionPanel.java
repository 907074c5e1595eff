/*
 * Edits a code-location configuration. Seven code layers (controller, service, service interface,
 * mapper, mapper XML, dao, entity) each get a row that pairs a combo box of project modules with a
 * package text field. The config-taking constructor builds the grid, fills the combos from the
 * project's modules and the fields from the config, and saveConfig copies every selection and text
 * back into that same config object. Because the constructor keeps the caller's reference, edits
 * reach the caller only when saveConfig runs. A second set of members holds project metadata and
 * two string maps that take each key once.
 */
package com.sydetix.plugins.xquality.ui2;

import com.intellij.openapi.module.Module;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.sydetix.plugins.xquality.code.ModuleLookup;
import com.sydetix.plugins.xquality.data.CodeLocationConfig;
import com.sydetix.plugins.xquality.data.TestMessage;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;

public final class ModuleSelectionPanel {
    private static String API_TITLE = "X-API";
    private static String API_LIST_TAB_TITLE = "API列表";
    private static String TEST_CASE_TAB_TITLE = "API测试用例";
    private String projectName;
    private String moduleName;
    private String author;
    private String version;
    private String description;
    /**
     * Both maps stay null unless the four-argument constructor ran, so the put helpers below
     * depend on that constructor.
     */
    private Map<String, String> pathMap;
    private Map<String, String> nameMap;
    private TestMessage testMessage;

    private String notice;

    /**
     * Keeps the first value stored for a key. A blank key or value (null, empty or whitespace
     * only) is dropped, and a later put for an existing key is ignored; putting (a, x) then (a, y)
     * leaves a mapped to x.
     */
    private void putNameIfAbsent(String key, String value) {
        if (StringUtils.isBlank(key) || StringUtils.isBlank(value)) {
            return;
        }
        if (nameMap.containsKey(key)) {
            return;
        }

        nameMap.put(key, value);
    }

    /**
     * Same first-wins, non-blank rule as putNameIfAbsent, applied to pathMap.
     */
    private void putPathIfAbsent(String key, String value) {
        if (StringUtils.isBlank(key) || StringUtils.isBlank(value)) {
            return;
        }
        if (pathMap.containsKey(key)) {
            return;
        }

        pathMap.put(key, value);
    }

    /**
     * Builds nothing: no panel, config or maps, so every Swing field and map stays null.
     */
    public ModuleSelectionPanel() {
    }

    /**
     * Sets up only the metadata side: empty maps, no test message and an empty notice. Description
     * stays null and no Swing components are built.
     */
    private ModuleSelectionPanel(String projectName, String moduleName, String author, String version) {
        pathMap = new HashMap<>();
        nameMap = new HashMap<>();
        testMessage = null;
        notice = "";
        this.projectName = projectName;
        this.moduleName = moduleName;
        this.author = author;
        this.version = version;
    }

    private String getProjectName() {
        return projectName;
    }

    private void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    private String getModuleName() {
        return moduleName;
    }

    private void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    private String getAuthor() {
        return author;
    }

    private void setAuthor(String author) {
        this.author = author;
    }

    private String getVersion() {
        return version;
    }

    private void setVersion(String version) {
        this.version = version;
    }

    private String getDescription() {
        return description;
    }

    private void setDescription(String description) {
        this.description = description;
    }

    private Map<String, String> getPathMap() {
        return pathMap;
    }

    private void setPathMap(Map<String, String> pathMap) {
        this.pathMap = pathMap;
    }

    private Map<String, String> getNameMap() {
        return nameMap;
    }

    private void setNameMap(Map<String, String> nameMap) {
        this.nameMap = nameMap;
    }

    private String getNotice() {
        return notice;
    }

    private TestMessage getTestMessage() {
        return testMessage;
    }

    private void setTestMessage(TestMessage testMessage) {
        this.testMessage = testMessage;
    }

    private void setNotice(String notice) {
        this.notice = notice;
    }

    /**
     * Root of the grid. buildPanel assigns it along with every combo box and text field below, and
     * getMainPanel hands it out for embedding.
     */
    private JPanel mainPanel;
    /**
     * Read by the constructor to fill the form and written in place by saveConfig.
     */
    private CodeLocationConfig config;
    private JComboBox controllerModuleBox;
    private JTextField controllerPackageField;
    private JComboBox serviceModuleBox;
    private JComboBox mapperModuleBox;
    private JComboBox daoModuleBox;
    private JComboBox entityModuleBox;
    private JTextField servicePackageField;
    private JTextField mapperPackageField;
    private JTextField daoPackageField;
    private JTextField entityPackageField;
    private JPanel extraPanel;
    private JComboBox iServiceModuleBox;
    private JComboBox mapperXmlModuleBox;
    private JTextField iServicePackageField;
    private JTextField mapperXmlPackageField;

    /**
     * buildPanel must run before the two loaders, because they call methods on the components it
     * creates; with any other order they would meet null fields.
     */
    private ModuleSelectionPanel(CodeLocationConfig config) {
        super();
        this.config = config;
        buildPanel();
        reloadModules(config);
        loadPackages(config);
    }

    /**
     * Copies each layer's package string from the config into its field as is, with no trimming or
     * checks.
     */
    private void loadPackages(CodeLocationConfig config) {
        controllerPackageField.setText(config.controllerPackage);
        servicePackageField.setText(config.servicePackage);
        mapperPackageField.setText(config.mapperPackage);
        daoPackageField.setText(config.daoPackage);
        entityPackageField.setText(config.entityPackage);
        iServicePackageField.setText(config.iServicePackage);
        mapperXmlPackageField.setText(config.mapperXMLPackage);
    }

    /**
     * Looks the modules up once and gives the same array to all seven boxes, each preselected with
     * that layer's module from the config.
     */
    private void reloadModules(CodeLocationConfig config) {
        Module[] modules = ModuleLookup.getModules(config.getProject());
        fillModuleBox(controllerModuleBox, modules, config.controllerModule);
        fillModuleBox(serviceModuleBox, modules, config.serviceModule);
        fillModuleBox(mapperModuleBox, modules, config.mapperModule);
        fillModuleBox(daoModuleBox, modules, config.daoModule);
        fillModuleBox(entityModuleBox, modules, config.entityModule);
        fillModuleBox(iServiceModuleBox, modules, config.iServiceModule);
        fillModuleBox(mapperXmlModuleBox, modules, config.mapperXMLModule);
    }

    /**
     * Appends every module after any items the box already holds and selects the one equal to
     * selected. If none matches, for example when selected is null, the default Swing combo model
     * has already selected the first module added. That module is what saveConfig stores unless
     * the user changes it. An empty array leaves the box empty with a null selection.
     */
    private static void fillModuleBox(JComboBox comboBox, Module[] modules, Module selected) {
        for (Module module : modules) {
            comboBox.addItem(module);
            if (module.equals(selected)) {
                comboBox.setSelectedItem(module);
            }
        }
    }

    /**
     * The flags follow the order controller, service, mapper, dao, entity, service interface,
     * mapper XML. On screen, service interface sits right after service and mapper XML right after
     * mapper.
     */
    private void setFieldsEnabled(boolean controller, boolean service, boolean mapper, boolean dao, boolean entity, boolean iService, boolean mapperXml) {
        setRowEnabled(controller, controllerModuleBox, controllerPackageField);
        setRowEnabled(service, serviceModuleBox, servicePackageField);
        setRowEnabled(mapper, mapperModuleBox, mapperPackageField);
        setRowEnabled(dao, daoModuleBox, daoPackageField);
        setRowEnabled(entity, entityModuleBox, entityPackageField);
        setRowEnabled(iService, iServiceModuleBox, iServicePackageField);
        setRowEnabled(mapperXml, mapperXmlModuleBox, mapperXmlPackageField);
    }

    /**
     * Keeps one row's combo box and package field in the same enabled state, so a row is never
     * half editable.
     */
    private static void setRowEnabled(boolean enabled, JComboBox comboBox, JTextField packageField) {
        if (enabled) {
            comboBox.setEnabled(true);
            packageField.setEnabled(true);
        } else {
            comboBox.setEnabled(false);
            packageField.setEnabled(false);
        }
    }

    /**
     * Each box only receives Module items, so the casts hold; an empty box yields null. Package
     * text is stored exactly as typed, an empty string included, and seted is set last to mark the
     * config as filled in.
     */
    private void saveConfig() {
        config.controllerModule = (Module) controllerModuleBox.getSelectedItem();
        config.serviceModule = (Module) serviceModuleBox.getSelectedItem();
        config.mapperModule = (Module) mapperModuleBox.getSelectedItem();
        config.daoModule = (Module) daoModuleBox.getSelectedItem();
        config.entityModule = (Module) entityModuleBox.getSelectedItem();
        config.iServiceModule = (Module) iServiceModuleBox.getSelectedItem();
        config.mapperXMLModule = (Module) mapperXmlModuleBox.getSelectedItem();
        config.controllerPackage = controllerPackageField.getText();
        config.servicePackage = servicePackageField.getText();
        config.mapperPackage = mapperPackageField.getText();
        config.daoPackage = daoPackageField.getText();
        config.entityPackage = entityPackageField.getText();
        config.iServicePackage = iServicePackageField.getText();
        config.mapperXMLPackage = mapperXmlPackageField.getText();
        config.seted = true;
    }

    /**
     * Builds the grid of module selectors and package fields.
     */
    private void buildPanel() {
        mainPanel = new JPanel();
        // Eight rows by three columns: row 0 holds the headers and rows 1 to 7 one layer each.
        // Column 0 has the layer name, column 1 the module box, and column 2 the nested package
        // panel.
        mainPanel.setLayout(new GridLayoutManager(8, 3, new Insets(5, 10, 5, 10), -1, -1, false, false));
        final JLabel label1 = new JLabel();
        label1.setText("module");
        // This header and the controller box below both ask for 212 pixels of width, which sets
        // column 1's preferred width.
        mainPanel.add(label1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(212, 16), null));
        final JLabel label2 = new JLabel();
        label2.setText("Controller");
        mainPanel.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        controllerModuleBox = new JComboBox();
        mainPanel.add(controllerModuleBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(212, 30), null));
        final JLabel label3 = new JLabel();
        label3.setText("Service");
        mainPanel.add(label3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label4 = new JLabel();
        label4.setText("Mapper");
        // Rows are not added in order. Mapper takes row 4 because row 3 is kept for Service
        // interface and row 5 for Mapper XML, both added at the end of this method.
        mainPanel.add(label4, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label5 = new JLabel();
        label5.setText("Dao");
        mainPanel.add(label5, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label6 = new JLabel();
        label6.setText("Entity");
        mainPanel.add(label6, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        serviceModuleBox = new JComboBox();
        mainPanel.add(serviceModuleBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        mapperModuleBox = new JComboBox();
        mainPanel.add(mapperModuleBox, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        daoModuleBox = new JComboBox();
        mainPanel.add(daoModuleBox, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        entityModuleBox = new JComboBox();
        mainPanel.add(entityModuleBox, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(8, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        // The package column is its own 8-row panel spanning all eight main rows, so its row i
        // lines up with main row i. It may grow and shrink both ways, while the module boxes only
        // grow horizontally.
        mainPanel.add(panel1, new GridConstraints(0, 2, 8, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JLabel label7 = new JLabel();
        label7.setText("package");
        panel1.add(label7, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        controllerPackageField = new JTextField();
        // Each package field asks for 150 pixels of width, leaves its height unset (-1), and may
        // grow horizontally into spare room.
        panel1.add(controllerPackageField, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        servicePackageField = new JTextField();
        panel1.add(servicePackageField, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        mapperPackageField = new JTextField();
        panel1.add(mapperPackageField, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        daoPackageField = new JTextField();
        panel1.add(daoPackageField, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        entityPackageField = new JTextField();
        panel1.add(entityPackageField, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        iServicePackageField = new JTextField();
        // Goes to panel row 3 to sit beside the Service interface label and box added below,
        // though it is created after the entity field.
        panel1.add(iServicePackageField, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        mapperXmlPackageField = new JTextField();
        panel1.add(mapperXmlPackageField, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        final JLabel label8 = new JLabel();
        label8.setText("Service interface");
        mainPanel.add(label8, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        iServiceModuleBox = new JComboBox();
        mainPanel.add(iServiceModuleBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label9 = new JLabel();
        label9.setText("Mapper XML");
        // Mapper XML fills main row 5, between Mapper and Dao, lining up with
        // mapperXmlPackageField at panel row 5.
        mainPanel.add(label9, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        mapperXmlModuleBox = new JComboBox();
        mainPanel.add(mapperXmlModuleBox, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }

    /**
     * Null on an instance made with either constructor that skips buildPanel.
     */
    private JComponent getMainPanel() {
        return mainPanel;
    }

}
