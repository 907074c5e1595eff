/*
 * A Swing form where the user picks a module and a package for each of seven code layers:
 * Controller, Service, Service interface, Mapper, Mapper XML, Dao and Entity. The config
 * constructor builds the widgets, fills the combo boxes from the project's modules and fills the
 * text fields from a CodeLocationConfig. saveConfig later writes the user's choices back into that
 * same config object. Static JDBC helpers open or test a MySQL connection and read table, column
 * and CREATE TABLE data from information_schema. A second constructor keeps connection details
 * plus per-table comment and DDL maps, which putComment and putDdl fill on a first-wins basis.
 */
package com.sydetix.plugins.xquality.services;

import com.intellij.openapi.module.Module;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.sydetix.plugins.xquality.code.ModuleLookup;
import com.sydetix.plugins.xquality.data.CodeLocationConfig;
import com.sydetix.plugins.xquality.data.ResultSetTableModel;
import com.sydetix.plugins.xquality.data.TestMessage;
import com.sydetix.plugins.xquality.settings.DBConfig;

import java.awt.Dimension;
import java.awt.Insets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;

public final class CodeLocationPanel {
    private String url;
    private String username;
    private String password;
    private String schema;
    private String comment;
    /**
     * Table name to comment, created empty only by the connection-detail constructor; on instances
     * from the other constructors it stays null.
     */
    private Map<String, String> comments;
    /**
     * Table name to CREATE TABLE text; putDdl keeps the first non-blank entry per table.
     */
    private Map<String, String> ddls;
    private TestMessage message;
    private String title;
    private JPanel panel;
    /**
     * Shared with the caller rather than copied: saveConfig writes straight into this object, so
     * the caller sees the edits without any return value.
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
    private JPanel packagePanel;
    private JComboBox iServiceModuleBox;
    private JComboBox mapperXmlModuleBox;
    private JTextField iServicePackageField;
    private JTextField mapperXmlPackageField;

    public CodeLocationPanel() {
    }

    /**
     * Loading the MySQL driver class by name before calling DriverManager lets it register itself.
     * Both exceptions go to the caller, which owns the returned connection and must close it.
     */
    public static Connection openConnection(DBConfig config) throws ClassNotFoundException, SQLException {
        Class.forName("com.mysql.cj.jdbc.Driver");
        return DriverManager.getConnection(config.getUrl(), config.getUsername(), config.getPassword());
    }

    /**
     * Returns true only if the connection opens, nativeSQL completes and the finally block's close
     * does not fail. A missing driver, a failed open or a failure in nativeSQL all yield false.
     */
    public static boolean testConnection(String url, String username, String password) {
        Connection connection = null;

        boolean result;
        try {
            Class.forName("com.mysql.cj.jdbc.Driver");
            connection = DriverManager.getConnection(url, username, password);
            // nativeSQL is the last step inside the try. Reaching the return after it means the
            // connection was usable, but the finally block still runs first.
            connection.nativeSQL("select user() from dual");
            return true;
        } catch (SQLException e) {
            // result is set here, not returned, so execution falls through the finally block to
            // the return at the end of the method.
            result = false;
        } catch (ClassNotFoundException e) {
            return false;
        } finally {
            // a failure while closing reports the connection as unusable
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException closeError) {
                    return false;
                }
            }

        }

        // Reached only from the SQLException branch, because every other path has already
        // returned; result is therefore always false here.
        return result;
    }

    /**
     * Builds the table list model over information_schema. execute and fetch are called in that
     * order before the model is returned.
     */
    private static ResultSetTableModel loadTables(Connection connection) {
        // Drops MEMORY-engine tables and the information_schema schema itself, and lists the
        // newest tables first by create_time.
        ResultSetTableModel rs = new ResultSetTableModel(connection, "select table_name tableName, table_comment tableComment, create_time createTime from information_schema.tables where engine<>'MEMORY' and table_schema <> 'information_schema' order by create_time desc", true, 20, 0);
        rs.execute();
        rs.fetch();
        return rs;
    }

    private static void readTablePage(Connection connection, int start) {
        try {
            // "limit start, 10" skips start rows and returns up to 10. For example, start 20
            // yields rows 21 to 30 of the newest-first list, and start 0 yields the first ten.
            String sql = "select table_name tableName, engine, table_comment tableComment, create_time createTime from information_schema.tables order by create_time desc" + " limit " + start + ", 10";
            ResultSet rs = connection.createStatement().executeQuery(sql);
            if (rs == null) {
                return;
            }

            while (rs.next()) {
            }

        } catch (SQLException e) {
            // Wrapped unchecked, so callers need no throws clause and any query failure propagates
            // out as a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Keys are the given table names, each with one attribute map per column. A name listed twice
     * keeps only the entry from its last query, and a table with no columns maps to an empty list.
     * A null array throws NullPointerException.
     */
    private static Map<String, List<Map<String, Object>>> loadColumns(Connection connection, String[] tableNames) {
        Map<String, List<Map<String, Object>>> infos = new HashMap();
        int count = tableNames.length;

        for (int index = 0; index < count; ++index) {
            String tableName = tableNames[index];

            try {
                // The filter is on table_name alone, so same-named tables in several schemas all
                // add their columns to one list.
                String sql = "select column_name columnName, data_type dataType, column_comment columnComment, column_key columnKey, extra from information_schema.columns where table_name = ? order by ordinal_position";
                PreparedStatement statement = connection.prepareStatement(sql);
                statement.setString(1, tableName);
                ResultSet rs = statement.executeQuery();
                // Returning here hands back only the tables already processed; the remaining names
                // are skipped.
                if (rs == null) {
                    return infos;
                }

                List<Map<String, Object>> columns = new ArrayList<>();

                while (rs.next()) {
                    // The map is added to the list before it is filled, which is harmless because
                    // the list holds a reference to the same map.
                    Map<String, Object> attrs = new HashMap();
                    columns.add(attrs);
                    attrs.put("columnName", rs.getString("columnName"));
                    attrs.put("dataType", rs.getString("dataType"));
                    attrs.put("columnComment", rs.getString("columnComment"));
                    attrs.put("columnKey", rs.getString("columnKey"));
                    attrs.put("extra", rs.getString("extra"));
                }

                // The put happens after the loop, so a table with no matching columns still gets
                // an entry with an empty list.
                infos.put(tableName, columns);
            } catch (SQLException e) {
                // A failure on any table discards the map built so far, because the exception
                // replaces the return value.
                throw new RuntimeException(e);
            }
        }

        return infos;
    }

    /**
     * Maps each given table name to its CREATE TABLE text. A table whose query returns no row gets
     * no key, and a name listed twice is queried twice and keeps its last text.
     */
    public static Map<String, String> loadCreateStatements(Connection connection, String[] tableNames) {
        Map<String, String> statements = new HashMap<>();

        for (String tableName : tableNames) {
            try {
                // The table name is concatenated into the statement text rather than bound, so it
                // must be a plain identifier that MySQL accepts in SHOW CREATE TABLE.
                String sql = "SHOW CREATE TABLE " + tableName + ";";
                ResultSet rs = connection.createStatement().executeQuery(sql);
                if (rs == null)
                    return statements;
                // Only the first row is read; column 2 of SHOW CREATE TABLE holds the DDL, while
                // column 1 repeats the table name.
                if (rs.next())
                    statements.put(tableName, rs.getString(2));

            } catch (SQLException e) {
                // As in loadColumns, one failing table stops the loop and the partial map is lost.
                throw new RuntimeException(e);
            }
        }
        return statements;
    }

    /**
     * Creates the comment and DDL maps up front so putComment and putDdl can call containsKey
     * without a null check. message starts null and title starts empty.
     */
    private CodeLocationPanel(String url, String username, String password, String schema) {
        this.comments = new HashMap<>();
        this.ddls = new HashMap<>();
        this.message = null;
        this.title = "";
        this.url = url;
        this.username = username;
        this.password = password;
        this.schema = schema;
    }

    /**
     * Ignores a blank table name or a blank DDL and never overwrites an entry. For example,
     * putDdl("t", "A") then putDdl("t", "B") leaves "A", while putDdl("t", " ") adds nothing.
     */
    private void putDdl(String tableName, String ddl) {
        if (!StringUtils.isBlank(tableName) && !StringUtils.isBlank(ddl)) {
            if (this.ddls.containsKey(tableName)) {
                return;
            }

            this.ddls.put(tableName, ddl);
        }

    }

    /**
     * Uses the same first-wins rule as putDdl: a blank name or comment is ignored, and a second
     * comment for the same table is dropped.
     */
    private void putComment(String tableName, String comment) {
        if (!StringUtils.isBlank(tableName) && !StringUtils.isBlank(comment)) {
            if (this.comments.containsKey(tableName)) {
                return;
            }

            this.comments.put(tableName, comment);
        }

    }

    private String getUrl() {
        return this.url;
    }

    private void setUrl(String url) {
        this.url = url;
    }

    private String getUsername() {
        return this.username;
    }

    private void setUsername(String username) {
        this.username = username;
    }

    private String getPassword() {
        return this.password;
    }

    private void setPassword(String password) {
        this.password = password;
    }

    private String getSchema() {
        return this.schema;
    }

    private void setSchema(String schema) {
        this.schema = schema;
    }

    private String getComment() {
        return this.comment;
    }

    private void setComment(String comment) {
        this.comment = comment;
    }

    private Map<String, String> getComments() {
        return this.comments;
    }

    private void setComments(Map<String, String> comments) {
        this.comments = comments;
    }

    private Map<String, String> getDdls() {
        return this.ddls;
    }

    private void setDdls(Map<String, String> ddls) {
        this.ddls = ddls;
    }

    private String getTitle() {
        return this.title;
    }

    private TestMessage getMessage() {
        return this.message;
    }

    private void setMessage(TestMessage message) {
        this.message = message;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    /**
     * Builds the full form and then seeds it from config. The boxes must exist before
     * fillModuleBoxes and fillPackageFields run, which is why the layout code comes first.
     */
    private CodeLocationPanel(CodeLocationConfig config) {
        this.config = config;
        this.panel = new JPanel();
        // Outer grid of 8 rows by 3 columns: column 0 holds the labels, column 1 the module boxes
        // and column 2 one nested package panel. Row 0 is the header, and rows 1 to 7 are
        // Controller, Service, Service interface, Mapper, Mapper XML, Dao and Entity.
        this.panel.setLayout(new GridLayoutManager(8, 3, new Insets(5, 10, 5, 10), -1, -1, false, false));
        JLabel label1 = new JLabel();
        label1.setText("module");
        this.panel.add(label1, new GridConstraints(0, 1, 1, 1, 8, 0, 0, 0, null, new Dimension(212, 16), null));
        JLabel label2 = new JLabel();
        label2.setText("Controller");
        this.panel.add(label2, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        this.controllerModuleBox = new JComboBox();
        this.panel.add(this.controllerModuleBox, new GridConstraints(1, 1, 1, 1, 8, 1, 2, 0, null, new Dimension(212, 30), null));
        JLabel label3 = new JLabel();
        label3.setText("Service");
        this.panel.add(label3, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        JLabel label4 = new JLabel();
        label4.setText("Mapper");
        this.panel.add(label4, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        JLabel label5 = new JLabel();
        label5.setText("Dao");
        this.panel.add(label5, new GridConstraints(6, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        JLabel label6 = new JLabel();
        label6.setText("Entity");
        this.panel.add(label6, new GridConstraints(7, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        this.serviceModuleBox = new JComboBox();
        this.panel.add(this.serviceModuleBox, new GridConstraints(2, 1, 1, 1, 8, 1, 2, 0, null, null, null));
        this.mapperModuleBox = new JComboBox();
        this.panel.add(this.mapperModuleBox, new GridConstraints(4, 1, 1, 1, 8, 1, 2, 0, null, null, null));
        this.daoModuleBox = new JComboBox();
        this.panel.add(this.daoModuleBox, new GridConstraints(6, 1, 1, 1, 8, 1, 2, 0, null, null, null));
        this.entityModuleBox = new JComboBox();
        this.panel.add(this.entityModuleBox, new GridConstraints(7, 1, 1, 1, 8, 1, 2, 0, null, null, null));
        // Local variable, so the packagePanel field is not assigned here.
        JPanel packagePanel = new JPanel();
        packagePanel.setLayout(new GridLayoutManager(8, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        // The first four GridConstraints arguments are row, column, row span and column span. Here
        // the nested panel starts at row 0, column 2, and spans all 8 rows so its own rows line up
        // with the outer labels.
        this.panel.add(packagePanel, new GridConstraints(0, 2, 8, 1, 0, 3, 3, 3, null, null, null));
        JLabel label7 = new JLabel();
        label7.setText("package");
        packagePanel.add(label7, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        this.controllerPackageField = new JTextField();
        // The field's row comes from its constraint, not from the add order. Service interface
        // (row 3) and Mapper XML (row 5) are added last but still sit between Service and Mapper
        // and between Mapper and Dao.
        packagePanel.add(this.controllerPackageField, new GridConstraints(1, 0, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        this.servicePackageField = new JTextField();
        packagePanel.add(this.servicePackageField, new GridConstraints(2, 0, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        this.mapperPackageField = new JTextField();
        packagePanel.add(this.mapperPackageField, new GridConstraints(4, 0, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        this.daoPackageField = new JTextField();
        packagePanel.add(this.daoPackageField, new GridConstraints(6, 0, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        this.entityPackageField = new JTextField();
        packagePanel.add(this.entityPackageField, new GridConstraints(7, 0, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        this.iServicePackageField = new JTextField();
        packagePanel.add(this.iServicePackageField, new GridConstraints(3, 0, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        this.mapperXmlPackageField = new JTextField();
        packagePanel.add(this.mapperXmlPackageField, new GridConstraints(5, 0, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        JLabel IService = new JLabel();
        IService.setText("Service interface");
        this.panel.add(IService, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        this.iServiceModuleBox = new JComboBox();
        this.panel.add(this.iServiceModuleBox, new GridConstraints(3, 1, 1, 1, 8, 1, 2, 0, null, null, null));
        JLabel mapperxml = new JLabel();
        mapperxml.setText("Mapper XML");
        this.panel.add(mapperxml, new GridConstraints(5, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        this.mapperXmlModuleBox = new JComboBox();
        this.panel.add(this.mapperXmlModuleBox, new GridConstraints(5, 1, 1, 1, 8, 1, 2, 0, null, null, null));

        // Modules are filled before packages; the two steps touch different widgets, so neither
        // depends on the other's result.
        fillModuleBoxes(config);
        fillPackageFields(config);
    }

    private void fillPackageFields(CodeLocationConfig config) {
        this.controllerPackageField.setText(config.controllerPackage);
        this.servicePackageField.setText(config.servicePackage);
        this.mapperPackageField.setText(config.mapperPackage);
        this.daoPackageField.setText(config.daoPackage);
        this.entityPackageField.setText(config.entityPackage);
        this.iServicePackageField.setText(config.iServicePackage);
        this.mapperXmlPackageField.setText(config.mapperXMLPackage);
    }

    /**
     * The module array is fetched once and shared by all seven boxes, so every box offers the same
     * modules in the same order.
     */
    private void fillModuleBoxes(CodeLocationConfig config) {
        Module[] modules = ModuleLookup.getModules(config.getProject());
        populateModuleBox(this.controllerModuleBox, modules, config.controllerModule);
        populateModuleBox(this.serviceModuleBox, modules, config.serviceModule);
        populateModuleBox(this.mapperModuleBox, modules, config.mapperModule);
        populateModuleBox(this.daoModuleBox, modules, config.daoModule);
        populateModuleBox(this.entityModuleBox, modules, config.entityModule);
        populateModuleBox(this.iServiceModuleBox, modules, config.iServiceModule);
        populateModuleBox(this.mapperXmlModuleBox, modules, config.mapperXMLModule);
    }

    /**
     * Appends every module to the box and selects the one equal to selected. If nothing matches,
     * for example selected is null, the first item added stays selected, as it does for an empty
     * JComboBox. The box is not cleared, so a second call lists each module twice.
     */
    private static void populateModuleBox(JComboBox box, Module[] modules, Module selected) {
        for (Module module : modules) {
            box.addItem(module);
            if (module.equals(selected)) {
                box.setSelectedItem(module);
            }
        }
    }

    /**
     * Each flag switches one row's combo box and package field together. For example, passing
     * false only for enableDao greys out the Dao row and leaves the other six editable.
     */
    private void setFieldsEnabled(boolean enableController, boolean enableService, boolean enableMapper, boolean enableDao, boolean enableEntity, boolean enableIService, boolean enableMapperXML) {
        setRowEnabled(enableController, this.controllerModuleBox, this.controllerPackageField);
        setRowEnabled(enableService, this.serviceModuleBox, this.servicePackageField);
        setRowEnabled(enableMapper, this.mapperModuleBox, this.mapperPackageField);
        setRowEnabled(enableDao, this.daoModuleBox, this.daoPackageField);
        setRowEnabled(enableEntity, this.entityModuleBox, this.entityPackageField);
        setRowEnabled(enableIService, this.iServiceModuleBox, this.iServicePackageField);
        setRowEnabled(enableMapperXML, this.mapperXmlModuleBox, this.mapperXmlPackageField);
    }

    /**
     * Sets both widgets to the same state, so a row is never half enabled.
     */
    private static void setRowEnabled(boolean enabled, JComboBox box, JTextField packageField) {
        if (enabled) {
            box.setEnabled(true);
            packageField.setEnabled(true);
        } else {
            box.setEnabled(false);
            packageField.setEnabled(false);
        }
    }

    /**
     * Reads every widget back into the shared config. It needs an instance built from a
     * CodeLocationConfig; on the other constructors config is null and the first assignment throws
     * NullPointerException.
     */
    private void saveConfig() {
        // The cast holds because populateModuleBox adds only Module items; a box with no items
        // yields null.
        this.config.controllerModule = (Module) this.controllerModuleBox.getSelectedItem();
        this.config.serviceModule = (Module) this.serviceModuleBox.getSelectedItem();
        this.config.mapperModule = (Module) this.mapperModuleBox.getSelectedItem();
        this.config.daoModule = (Module) this.daoModuleBox.getSelectedItem();
        this.config.entityModule = (Module) this.entityModuleBox.getSelectedItem();
        this.config.iServiceModule = (Module) this.iServiceModuleBox.getSelectedItem();
        this.config.mapperXMLModule = (Module) this.mapperXmlModuleBox.getSelectedItem();

        // Package text is stored exactly as typed, with no trimming and no check that it is a
        // valid package name.
        this.config.controllerPackage = this.controllerPackageField.getText();
        this.config.servicePackage = this.servicePackageField.getText();
        this.config.mapperPackage = this.mapperPackageField.getText();
        this.config.daoPackage = this.daoPackageField.getText();
        this.config.entityPackage = this.entityPackageField.getText();
        this.config.iServicePackage = this.iServicePackageField.getText();
        this.config.mapperXMLPackage = this.mapperXmlPackageField.getText();

        // Marks the config as filled in by the user, after all fourteen values have been copied.
        this.config.seted = true;
    }


    /**
     * Rebuilds the same grid as the config constructor, replacing this.panel and every widget
     * field. It does not fill the boxes or fields, so calling it afterwards discards the values
     * already shown.
     */
    private void initComponents() {
        this.panel = new JPanel();
        this.panel.setLayout(new GridLayoutManager(8, 3, new Insets(5, 10, 5, 10), -1, -1, false, false));
        JLabel label1 = new JLabel();
        label1.setText("module");
        this.panel.add(label1, new GridConstraints(0, 1, 1, 1, 8, 0, 0, 0, null, new Dimension(212, 16), null));
        JLabel label2 = new JLabel();
        label2.setText("Controller");
        this.panel.add(label2, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        this.controllerModuleBox = new JComboBox();
        this.panel.add(this.controllerModuleBox, new GridConstraints(1, 1, 1, 1, 8, 1, 2, 0, null, new Dimension(212, 30), null));
        JLabel label3 = new JLabel();
        label3.setText("Service");
        this.panel.add(label3, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        JLabel label4 = new JLabel();
        label4.setText("Mapper");
        this.panel.add(label4, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        JLabel label5 = new JLabel();
        label5.setText("Dao");
        this.panel.add(label5, new GridConstraints(6, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        JLabel label6 = new JLabel();
        label6.setText("Entity");
        this.panel.add(label6, new GridConstraints(7, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        this.serviceModuleBox = new JComboBox();
        this.panel.add(this.serviceModuleBox, new GridConstraints(2, 1, 1, 1, 8, 1, 2, 0, null, null, null));
        this.mapperModuleBox = new JComboBox();
        this.panel.add(this.mapperModuleBox, new GridConstraints(4, 1, 1, 1, 8, 1, 2, 0, null, null, null));
        this.daoModuleBox = new JComboBox();
        this.panel.add(this.daoModuleBox, new GridConstraints(6, 1, 1, 1, 8, 1, 2, 0, null, null, null));
        this.entityModuleBox = new JComboBox();
        this.panel.add(this.entityModuleBox, new GridConstraints(7, 1, 1, 1, 8, 1, 2, 0, null, null, null));
        JPanel packagePanel = new JPanel();
        packagePanel.setLayout(new GridLayoutManager(8, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        this.panel.add(packagePanel, new GridConstraints(0, 2, 8, 1, 0, 3, 3, 3, null, null, null));
        JLabel label7 = new JLabel();
        label7.setText("package");
        packagePanel.add(label7, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        this.controllerPackageField = new JTextField();
        packagePanel.add(this.controllerPackageField, new GridConstraints(1, 0, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        this.servicePackageField = new JTextField();
        packagePanel.add(this.servicePackageField, new GridConstraints(2, 0, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        this.mapperPackageField = new JTextField();
        packagePanel.add(this.mapperPackageField, new GridConstraints(4, 0, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        this.daoPackageField = new JTextField();
        packagePanel.add(this.daoPackageField, new GridConstraints(6, 0, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        this.entityPackageField = new JTextField();
        packagePanel.add(this.entityPackageField, new GridConstraints(7, 0, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        this.iServicePackageField = new JTextField();
        packagePanel.add(this.iServicePackageField, new GridConstraints(3, 0, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        this.mapperXmlPackageField = new JTextField();
        packagePanel.add(this.mapperXmlPackageField, new GridConstraints(5, 0, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        JLabel IService = new JLabel();
        IService.setText("Service interface");
        this.panel.add(IService, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        this.iServiceModuleBox = new JComboBox();
        this.panel.add(this.iServiceModuleBox, new GridConstraints(3, 1, 1, 1, 8, 1, 2, 0, null, null, null));
        JLabel mapperxml = new JLabel();
        mapperxml.setText("Mapper XML");
        this.panel.add(mapperxml, new GridConstraints(5, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        this.mapperXmlModuleBox = new JComboBox();
        this.panel.add(this.mapperXmlModuleBox, new GridConstraints(5, 1, 1, 1, 8, 1, 2, 0, null, null, null));


    }

    /**
     * Returns whatever panel the last build produced. It is null for instances from the
     * no-argument or connection-detail constructors until initComponents runs.
     */
    private JComponent getPanel() {
        return this.panel;
    }

}
