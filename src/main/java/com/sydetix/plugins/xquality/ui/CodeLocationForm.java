/*
 * Builds a Swing grid with a module combo box and a package text field for each of seven code
 * kinds, and moves values between that grid and a shared CodeLocationConfig. The config-taking
 * constructor must call buildLayout first, because fillModules and fillPackages write into the
 * widgets it creates. After the user edits, applyToConfig copies every selection and text back
 * into the same config object and marks it as set. setRowsEnabled switches a row's box and field
 * together. The class also carries descriptive metadata and two column maps, filled through the
 * four-argument constructor and accessors, which the layout never reads.
 */
package com.sydetix.plugins.xquality.ui;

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
import org.junit.Test;

/**
 * Form for choosing the module and package of each kind of generated code.
 */
public final class CodeLocationForm {
    /**
     * These metadata fields stay null under the no-argument constructor and are set by the
     * four-argument constructor (all but version) or by the setters; nothing in the Swing code
     * reads them.
     */
    private String title;
    private String basePackage;
    private String author;
    private String description;
    private String version;
    /**
     * Keyed by the first argument of putCommentIfAbsent.
     */
    private Map<String, String> columnTypes;
    /**
     * Keyed by column name through putColumnIfAbsent.
     */
    private Map<String, String> columnComments;
    private TestMessage message;
    private String suffix;

    /**
     * Root panel built by buildLayout and returned by getComponent; null on instances made by the
     * other constructors.
     */
    private JPanel mainPanel;
    /**
     * Read by the fill methods and written by applyToConfig, so the caller sees the form's values
     * in its own object.
     */
    private CodeLocationConfig config;
    /**
     * Raw combo boxes whose items are Module objects added by fillModuleBox; applyToConfig casts
     * the selection back to Module.
     */
    private JComboBox controllerBox;
    private JTextField controllerPackageField;
    private JComboBox serviceBox;
    private JComboBox mapperBox;
    private JComboBox daoBox;
    private JComboBox entityBox;
    private JTextField servicePackageField;
    private JTextField mapperPackageField;
    private JTextField daoPackageField;
    private JTextField entityPackageField;
    private JPanel layoutPanel;
    private JComboBox iServiceBox;
    private JComboBox mapperXmlBox;
    private JTextField iServicePackageField;
    private JTextField mapperXmlPackageField;

    /**
     * Leaves every field null, widgets and maps included, so getComponent returns null and the put
     * methods need the maps made by the four-argument constructor.
     */
    public CodeLocationForm() {
    }

    @Test
    private static void unusedTest() {

    }

    /**
     * Starts with empty column maps, no message and an empty suffix; version stays null and no
     * widgets are built, so only the metadata members work on an instance made this way.
     */
    private CodeLocationForm(String title, String basePackage, String author, String description) {
        this.columnTypes = new HashMap<>();
        this.columnComments = new HashMap<>();
        this.message = null;
        this.suffix = "";
        this.title = title;
        this.basePackage = basePackage;
        this.author = author;
        this.description = description;
    }

    /**
     * Does nothing when either argument is null, empty or whitespace, or when the column already
     * has a comment, so the first comment wins: ("id", "key") then ("id", "other") keeps "key".
     */
    private void putColumnIfAbsent(String column, String comment) {
        if (StringUtils.isBlank(column) || StringUtils.isBlank(comment)) {
            return;
        }
        if (columnComments.containsKey(column)) {
            return;
        }
        columnComments.put(column, comment);
    }

    /**
     * Same blank and first-wins rules as putColumnIfAbsent, but stores into columnTypes keyed by
     * the first argument: ("name", "VARCHAR") then ("name", "TEXT") keeps "VARCHAR".
     */
    private void putCommentIfAbsent(String comment, String type) {
        if (StringUtils.isBlank(comment) || StringUtils.isBlank(type)) {
            return;
        }
        if (columnTypes.containsKey(comment)) {
            return;
        }
        columnTypes.put(comment, type);
    }

    private String getTitle() {
        return title;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    private String getBasePackage() {
        return basePackage;
    }

    private void setBasePackage(String basePackage) {
        this.basePackage = basePackage;
    }

    private String getAuthor() {
        return author;
    }

    private void setAuthor(String author) {
        this.author = author;
    }

    private String getDescription() {
        return description;
    }

    private void setDescription(String description) {
        this.description = description;
    }

    private String getVersion() {
        return version;
    }

    private void setVersion(String version) {
        this.version = version;
    }

    private Map<String, String> getColumnTypes() {
        return columnTypes;
    }

    /**
     * Keeps the caller's map itself, so later putCommentIfAbsent calls write straight into that
     * map.
     */
    private void setColumnTypes(Map<String, String> columnTypes) {
        this.columnTypes = columnTypes;
    }

    private Map<String, String> getColumnComments() {
        return columnComments;
    }

    /**
     * Same sharing as setColumnTypes, for the map that putColumnIfAbsent fills.
     */
    private void setColumnComments(Map<String, String> columnComments) {
        this.columnComments = columnComments;
    }

    private String getSuffix() {
        return suffix;
    }

    private void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    private TestMessage getMessage() {
        return message;
    }

    private void setMessage(TestMessage message) {
        this.message = message;
    }

    /**
     * Order matters: buildLayout creates the boxes and fields that fillModules and fillPackages
     * then write into; filling first would hit null widgets.
     */
    private CodeLocationForm(CodeLocationConfig config) {
        this.config = config;
        buildLayout();
        fillModules(this.config);
        fillPackages(this.config);
    }

    /**
     * Copies each of the seven package strings from the config into its matching text field.
     */
    private void fillPackages(final CodeLocationConfig config) {
        controllerPackageField.setText(config.controllerPackage);
        servicePackageField.setText(config.servicePackage);
        mapperPackageField.setText(config.mapperPackage);
        daoPackageField.setText(config.daoPackage);
        entityPackageField.setText(config.entityPackage);
        iServicePackageField.setText(config.iServicePackage);
        mapperXmlPackageField.setText(config.mapperXMLPackage);
    }

    private void fillModules(final CodeLocationConfig config) {
        // The project's modules are looked up once, and the same array fills all seven boxes.
        final Module[] modules = ModuleLookup.getModules(config.getProject());
        fillModuleBox(this.controllerBox, modules, config.controllerModule);
        fillModuleBox(this.serviceBox, modules, config.serviceModule);
        fillModuleBox(this.mapperBox, modules, config.mapperModule);
        fillModuleBox(this.daoBox, modules, config.daoModule);
        fillModuleBox(this.entityBox, modules, config.entityModule);
        fillModuleBox(this.iServiceBox, modules, config.iServiceModule);
        fillModuleBox(this.mapperXmlBox, modules, config.mapperXMLModule);
    }

    /**
     * Appends each module in array order and selects the one equal to selectedModule. When none
     * matches, as with a null selectedModule, the box keeps its default pick, the first item
     * added. Example: modules [app, core] with core selected lists both and shows core. Items are
     * never cleared, so a second call on the same box lists every module twice.
     */
    private static void fillModuleBox(final JComboBox box, final Module[] modules, final Module selectedModule) {
        for (final Module module : modules) {
            box.addItem(module);
            if (module.equals(selectedModule)) {
                box.setSelectedItem(module);
            }
        }
    }

    /**
     * Flags come in the order controller, service, mapper, dao, entity, service interface, mapper
     * XML, which differs from the layout's row order, where service interface and mapper XML sit
     * at rows 3 and 5.
     */
    private void setRowsEnabled(boolean enableController, boolean enableService, boolean enableMapper,
                                boolean enableDao, boolean enableEntity, boolean enableIService, boolean enableMapperXML) {
        setRowEnabled(enableController, this.controllerBox, this.controllerPackageField);
        setRowEnabled(enableService, this.serviceBox, this.servicePackageField);
        setRowEnabled(enableMapper, this.mapperBox, this.mapperPackageField);
        setRowEnabled(enableDao, this.daoBox, this.daoPackageField);
        setRowEnabled(enableEntity, this.entityBox, this.entityPackageField);
        setRowEnabled(enableIService, this.iServiceBox, this.iServicePackageField);
        setRowEnabled(enableMapperXML, this.mapperXmlBox, this.mapperXmlPackageField);
    }

    /**
     * A row's combo box and package field are always switched together to the same state.
     */
    private static void setRowEnabled(boolean enable, final JComboBox box, final JTextField packageField) {
        if (enable) {
            box.setEnabled(true);
            packageField.setEnabled(true);
        } else {
            box.setEnabled(false);
            packageField.setEnabled(false);
        }
    }

    /**
     * Overwrites every module and package in the config from the widgets, whether changed or not;
     * a box with no items gives a null module.
     */
    private void applyToConfig() {
        config.controllerModule = (Module) controllerBox.getSelectedItem();
        config.serviceModule = (Module) serviceBox.getSelectedItem();
        config.mapperModule = (Module) mapperBox.getSelectedItem();
        config.daoModule = (Module) daoBox.getSelectedItem();
        config.entityModule = (Module) entityBox.getSelectedItem();
        config.iServiceModule = (Module) iServiceBox.getSelectedItem();
        config.mapperXMLModule = (Module) mapperXmlBox.getSelectedItem();

        config.controllerPackage = controllerPackageField.getText();
        config.servicePackage = servicePackageField.getText();
        config.mapperPackage = mapperPackageField.getText();
        config.daoPackage = daoPackageField.getText();
        config.entityPackage = entityPackageField.getText();
        config.iServicePackage = iServicePackageField.getText();
        config.mapperXMLPackage = mapperXmlPackageField.getText();

        // The seted flag is set only after all fourteen values have been written.
        config.seted = true;
    }

    /**
     * An 8-row, 3-column grid. Labels sit in column 0 and module boxes in column 1. Column 2 holds
     * a nested panel spanning all rows for the package fields. Rows in both grids must match: 0
     * headers, 1 Controller, 2 Service, 3 Service interface, 4 Mapper, 5 Mapper XML, 6 Dao, 7
     * Entity. Moving a row means changing its index in both mainPanel and packagePanel.
     */
    private void buildLayout() {
        mainPanel = new JPanel();
        // Insets are top 5, left 10, bottom 5 and right 10 pixels around the grid.
        mainPanel.setLayout(new GridLayoutManager(8, 3, new Insets(5, 10, 5, 10), -1, -1, false, false));

        final JLabel moduleHeaderLabel = new JLabel();
        moduleHeaderLabel.setText("module");
        // GridConstraints arguments run row, column, row span, column span, anchor, fill,
        // horizontal and vertical size policy, then minimum, preferred and maximum size. This
        // header sits at row 0, column 1 with a preferred width of 212, matching controllerBox's
        // preferred width below.
        mainPanel.add(moduleHeaderLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(212, 16), null, 0, false));
        final JLabel controllerLabel = new JLabel();
        controllerLabel.setText("Controller");
        mainPanel.add(controllerLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        controllerBox = new JComboBox();
        // Only controllerBox sets a preferred size (212 by 30); the other boxes fill the column
        // horizontally.
        mainPanel.add(controllerBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(212, 30), null, 0, false));
        final JLabel serviceLabel = new JLabel();
        serviceLabel.setText("Service");
        mainPanel.add(serviceLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JLabel mapperLabel = new JLabel();
        mapperLabel.setText("Mapper");
        // Rows 3 and 5 are skipped here and filled by the Service interface and Mapper XML widgets
        // at the end of the method; placement follows the row index, not the order of the add
        // calls.
        mainPanel.add(mapperLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JLabel daoLabel = new JLabel();
        daoLabel.setText("Dao");
        mainPanel.add(daoLabel, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JLabel entityLabel = new JLabel();
        entityLabel.setText("Entity");
        mainPanel.add(entityLabel, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        serviceBox = new JComboBox();
        mainPanel.add(serviceBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mapperBox = new JComboBox();
        mainPanel.add(mapperBox, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        daoBox = new JComboBox();
        mainPanel.add(daoBox, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        entityBox = new JComboBox();
        mainPanel.add(entityBox, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));

        final JPanel packagePanel = new JPanel();
        // One column and the same 8 rows as mainPanel, with no insets, so each package field can
        // sit in the row of its label.
        packagePanel.setLayout(new GridLayoutManager(8, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        // A row span of 8 lets packagePanel run beside every row of mainPanel, so its rows line up
        // with the label rows.
        mainPanel.add(packagePanel, new GridConstraints(0, 2, 8, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));

        final JLabel packageHeaderLabel = new JLabel();
        packageHeaderLabel.setText("package");
        packagePanel.add(packageHeaderLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));

        controllerPackageField = new JTextField();
        // Package fields want and can grow horizontally from a preferred width of 150, but keep a
        // fixed height.
        packagePanel.add(controllerPackageField, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        servicePackageField = new JTextField();
        packagePanel.add(servicePackageField, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        mapperPackageField = new JTextField();
        packagePanel.add(mapperPackageField, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        daoPackageField = new JTextField();
        packagePanel.add(daoPackageField, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        entityPackageField = new JTextField();
        packagePanel.add(entityPackageField, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        iServicePackageField = new JTextField();
        // Row 3 matches the Service interface label and box; mapperXmlPackageField below takes row
        // 5 beside Mapper XML.
        packagePanel.add(iServicePackageField, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        mapperXmlPackageField = new JTextField();
        packagePanel.add(mapperXmlPackageField, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));

        final JLabel iServiceLabel = new JLabel();
        iServiceLabel.setText("Service interface");
        // Completes row 3 in columns 0 and 1, and the Mapper XML pair below completes row 5, the
        // two rows left open earlier.
        mainPanel.add(iServiceLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        iServiceBox = new JComboBox();
        mainPanel.add(iServiceBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JLabel mapperXmlLabel = new JLabel();
        mapperXmlLabel.setText("Mapper XML");
        mainPanel.add(mapperXmlLabel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mapperXmlBox = new JComboBox();
        mainPanel.add(mapperXmlBox, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * Returns null unless the instance was built through the config constructor.
     */
    private JComponent getComponent() {
        return mainPanel;
    }
}
