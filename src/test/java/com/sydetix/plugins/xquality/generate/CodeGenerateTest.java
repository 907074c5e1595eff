/*
 * Drives the table-based code generation dialog end to end. tables rebuilds tables in the i8gen
 * schema over JDBC. openDialog writes a mapper and its XML, fills the layer template settings and
 * a data source, saves the XML template through its editor action and opens the dialog. generate
 * clicks the generate button and returns the file list from the next success notification. The
 * tests then check that list, the prompts held in AiGateway.RECEIVED and the written files.
 * openDialog changes the AppSettingsState singleton, so its fields and its data source list carry
 * over from one test to the next.
 */
package com.sydetix.plugins.xquality.generate;

import com.intellij.openapi.fileEditor.FileEditorManager;
import com.sydetix.plugins.xquality.settings.AppSettingsState;
import com.sydetix.plugins.xquality.settings.DBConfig;

import java.awt.Dialog;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Test;

import standin.Sample;
import standin.StandInIde;
import standin.server.AiGateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Code generation from MariaDB tables (user xp/xp on 127.0.0.1:3306, schema i8gen). */
public class CodeGenerateTest {
    /**
     * Relative folder of the sample project's base package, joined with a layer folder and a file
     * name, e.g. SHOP + "mapper/OrderMapper.java".
     */
    static final String SHOP = "src/main/java/com/example/shop/";
    /**
     * Points at the i8gen schema; the same value is used for the saved data source and for the
     * application.yml of the first test, so the imported source reaches the same tables.
     */
    static final String URL = "jdbc:mysql://127.0.0.1:3306/i8gen";

    /** Creates each table ("name (columns...)") anew in schema i8gen. */
    static void tables(String... ddl) throws Exception {
        // The URL names no schema because i8gen may not exist yet; try-with-resources closes the
        // statement and then the connection.
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "xp", "xp"); Statement s = c.createStatement()) {
            s.execute("CREATE DATABASE IF NOT EXISTS i8gen");
            for (String t : ddl) {
                // The table name is the text before the first space, e.g. "t_tag (id bigint, ...)"
                // gives "t_tag", so each DDL string must start with the name and a space. Dropping
                // first gives each run empty tables.
                s.execute("DROP TABLE IF EXISTS i8gen." + t.substring(0, t.indexOf(' ')));
                // The schema prefix is needed because the connection has no default schema.
                s.execute("CREATE TABLE i8gen." + t);
            }
        }
    }

    /**
     * The sample project with a mapper and its XML, every layer's template but dao and service interface set (the XML
     * one saved from its editor), a saved data source; the dialog opened on the shop folder.
     */
    static Dialog openDialog(Path dir, StandInIde[] ide) {
        // The mapper file doubles as the mapper template set below, and its XML is saved as the
        // XML template.
        Sample.write(dir, SHOP + "mapper/OrderMapper.java", "package com.example.shop.mapper;\n\nimport com.example.shop.vo.OrderVO;\n\npublic interface OrderMapper {\n    OrderVO find(Long id);\n}\n");
        Sample.write(dir, "src/main/resources/mapper/OrderMapper.xml", "<mapper namespace=\"com.example.shop.mapper.OrderMapper\"></mapper>\n");
        // The IDE goes back through the one-element array because the method's return value is the
        // dialog.
        ide[0] = Sample.open(dir);
        AppSettingsState s = AppSettingsState.getInstance();
        s.controllerCodeTemplate = dir.resolve(SHOP + "controller/OrderController.java").toString();
        s.serviceCodeTemplate = dir.resolve(SHOP + "service/OrderService.java").toString();
        s.entityCodeTemplate = dir.resolve(SHOP + "vo/OrderVO.java").toString();
        s.mapperCodeTemplate = dir.resolve(SHOP + "mapper/OrderMapper.java").toString();
        // With these empty, no dao or service interface file is generated, as the file lists
        // asserted in the tests show.
        s.iServiceCodeTemplate = s.daoCodeTemplate = "";
        // Inserting at index 0 puts this source first; each call adds another entry, so the list
        // grows across tests.
        s.getDataSources().add(0, new DBConfig("i8gen", URL, "xp", "xp"));
        // the mapper XML template is saved from its editor, as a user does it
        ide[0].openFile("src/main/resources/mapper/OrderMapper.xml");
        ide[0].perform("XpDev.SaveAsCodeTemplate");
        // Confirms the untitled dialog the save action shows, accepting its choice.
        Sample.click(Sample.dialog(""), UIManager.getString("OptionPane.okButtonText"));
        // Waiting for "保存成功" ensures the XML template is stored before the generate action reads
        // the settings.
        Sample.waitFor("saved", () -> ide[0].notifications().stream().anyMatch(n -> n.getContent().equals("保存成功")));
        // The selected folder is what the dialog's base package is derived from.
        ide[0].select("src/main/java/com/example/shop");
        // Fails the test if perform reports the action was not run.
        assertTrue(ide[0].perform("XpDev.CodeGenerate"));
        return Sample.dialog("AI生成代码");
    }

    static String generate(Dialog d, StandInIde ide) {
        // Counting first lets skip(before) ignore success notifications from earlier generations
        // in the same IDE, as in the second test's second run.
        int before = ide.notifications().size();
        Sample.click(d, "生成");
        // waitFor retries while the lambda yields null; the content lists the generated file
        // names, each followed by a newline.
        return Sample.waitFor("generated", () -> ide.notifications().stream().skip(before)
                .filter(n -> n.getTitle().equals("代码生成成功")).findFirst().map(n -> n.getContent()).orElse(null));
    }

    /**
     * Runs r on the Swing event thread and blocks until it ends, so fields are changed there
     * before the next click.
     */
    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    @Test
    public void tableFromImportedDataSourceBecomesLayersAndMapperXml() throws Exception {
        // The column comment and the snake_case name let the test check that item_name becomes the
        // field itemName.
        tables("t_order_item (id bigint NOT NULL AUTO_INCREMENT, item_name varchar(64) NOT NULL COMMENT '商品名', price decimal(10,2), PRIMARY KEY (id)) COMMENT='订单明细'");
        Path dir = Sample.project();
        // A spring.datasource block in application.yml is what the import button reads.
        Sample.write(dir, "src/main/resources/application.yml", "spring:\n  datasource:\n    url: " + URL + "\n    username: xp\n    password: xp\n");
        StandInIde[] ide = new StandInIde[1];
        Dialog d = openDialog(dir, ide);
        // The first text field is the base package, derived from the selected folder:
        // .../com/example/shop gives com.example.shop.
        assertEquals("com.example.shop", Sample.find(d, JTextField.class, f -> true).getText());
        Sample.click(d, "从配置文件导入");
        // An imported source is named after the project folder plus "_" and becomes the selected
        // combo item.
        Sample.waitFor("imported", () -> Sample.find(d, JComboBox.class, c -> true).getSelectedItem() instanceof DBConfig c && c.getName().startsWith(dir.getFileName() + "_"));
        Sample.click(d, "选择表");
        Dialog list = Sample.dialog("Table列表");
        JTable table = Sample.find(list, JTable.class, t -> true);
        // Rows load asynchronously; the lambda returns null until t_order_item is listed, then
        // selects that row.
        Sample.waitFor("table listed", () -> {
            for (int i = 0; i < table.getRowCount(); i++) {
                if ("t_order_item".equals(table.getValueAt(i, 0))) {
                    table.setRowSelectionInterval(i, i);
                    return true;
                }
            }
            return null;
        });
        Sample.click(list, "OK");
        // Picking a table fills the main dialog's table field with its name.
        Sample.waitFor("table picked", () -> Sample.find(d, JTextField.class, f -> f.getText().equals("t_order_item")));

        // Cleared so the prompt check below sees only this generation's requests.
        AiGateway.RECEIVED.clear();
        // t_order_item gives OrderItem: the t_ prefix is dropped and snake_case turns into
        // PascalCase.
        assertEquals("OrderItem.java\nOrderItemController.java\nOrderItemService.java\nOrderItemMapper.java\nOrderItemMapper.xml\n", generate(d, ide[0]));
        // The saved XML template text appears in the prompt under its heading, fenced as java.
        assertTrue(AiGateway.RECEIVED.stream().anyMatch(r -> r.params().get("message")
                .contains("Mapper XML代码模版：\n```java\n<mapper namespace=\"com.example.shop.mapper.OrderMapper\"></mapper>")));
        // the entity takes the base package, as the other layers do; the XML goes to the module's resources/mapper
        String entity = Files.readString(dir.resolve(SHOP + "OrderItem.java"));
        // The message argument prints the entity source when the check fails.
        assertTrue(entity, entity.startsWith("package com.example.shop;") && entity.contains("private String itemName;"));
        assertTrue(Files.readString(dir.resolve(SHOP + "OrderItemController.java")).contains("orderItemService.list()"));
        assertTrue(Files.readString(dir.resolve("src/main/resources/mapper/OrderItemMapper.xml")).contains("<result column=\"item_name\" property=\"itemName\"/>"));
        // Guards against a folder named after the dotted package being made relative to the
        // working directory.
        assertFalse(Files.exists(Path.of("com.example.shop")));
        // Generation ends by opening the mapper XML in an editor, which may happen after the
        // notification.
        Sample.waitFor("opened", () -> Arrays.stream(FileEditorManager.getInstance(ide[0].project()).getOpenFiles())
                .anyMatch(f -> f.getName().equals("OrderItemMapper.xml")));
        ide[0].close();
    }

    @Test
    public void chosenLocationsAndTheMapperXmlBoxDecideWhereAndWhat() throws Exception {
        // The first two tables are generated together; t_label is used for the run without the XML
        // box.
        tables("t_minijava_course (id bigint, title varchar(32))", "t_tag (id bigint, tag_name varchar(32))", "t_label (id bigint, label varchar(8))");
        Path dir = Sample.project();
        StandInIde[] ide = new StandInIde[1];
        Dialog d = openDialog(dir, ide);
        // The table field is the enabled one that starts empty; a comma-separated list yields one
        // set of files per table.
        edt(() -> Sample.find(d, JTextField.class, f -> f.isEnabled() && f.getText().isEmpty()).setText("t_minijava_course,t_tag"));
        // Opens a dialog showing, for each layer, the package or resource folder it will use.
        Sample.click(d, "指定目录");
        Dialog where = Sample.dialog("确认目录");
        edt(() -> {
            Sample.find(where, JTextField.class, f -> f.getText().equals("com.example.shop.controller")).setText("com.example.shop.web");
            // A dotted XML folder maps to nested resource folders: mybatis.course gives
            // src/main/resources/mybatis/course.
            Sample.find(where, JTextField.class, f -> f.getText().equals("mapper")).setText("mybatis.course");
        });
        Sample.click(where, "OK");
        // Waiting for the close makes sure the chosen locations are applied before generating.
        Sample.waitFor("located", () -> !where.isShowing());
        generate(d, ide[0]);
        // The changed controller package com.example.shop.web puts the file under SHOP + "web/".
        assertTrue(Files.exists(dir.resolve(SHOP + "web/MinijavaCourseController.java")));
        assertTrue(Files.readString(dir.resolve("src/main/resources/mybatis/course/MinijavaCourseMapper.xml")).contains("FROM t_minijava_course"));
        assertTrue(Files.readString(dir.resolve("src/main/resources/mybatis/course/TagMapper.xml")).contains("FROM t_tag"));

        // without its box no mapper XML is asked for or written, though the mapper is
        ide[0].select("src/main/java/com/example/shop");
        // A fresh dialog from the same folder, so the chosen locations are not assumed to carry
        // over.
        ide[0].perform("XpDev.CodeGenerate");
        Dialog again = Sample.dialog("AI生成代码");
        edt(() -> {
            Sample.find(again, JTextField.class, f -> f.isEnabled() && f.getText().isEmpty()).setText("t_label");
            Sample.find(again, JCheckBox.class, b -> b.getText().equals("Mapper XML")).setSelected(false);
        });
        AiGateway.RECEIVED.clear();
        // Only four files: the mapper is still generated without its XML.
        assertEquals("Label.java\nLabelController.java\nLabelService.java\nLabelMapper.java\n", generate(again, ide[0]));
        // noneMatch holds only if no recorded prompt mentions the mapper XML at all.
        assertTrue(AiGateway.RECEIVED.stream().noneMatch(r -> r.params().get("message").contains("Mapper XML")));
        ide[0].close();
    }

    @Test
    public void dataSourcesComeFromConfigFilesOrByHandAndOkRejectsMissingInput() throws Exception {
        Path dir = Sample.project();
        // Three config files: plain properties, a yml nesting the keys under druid, and a yml
        // without username and password.
        Sample.write(dir, "src/main/resources/application.properties", "spring.datasource.url=jdbc:mysql://127.0.0.1:3306/props\nspring.datasource.username=xp\nspring.datasource.password=xp\n");
        Sample.write(dir, "src/main/resources/application-dev.yml", "spring:\n  datasource:\n    druid:\n      url: jdbc:mysql://127.0.0.1:3306/druid\n      username: xp\n      password: xp\n");
        Sample.write(dir, "src/main/resources/broken.yml", "spring:\n  datasource:\n    url: jdbc:mysql://127.0.0.1:3306/none\n");
        StandInIde[] ide = new StandInIde[1];
        Dialog d = openDialog(dir, ide);
        // With the table field empty, generating is refused with a table name error.
        Sample.click(d, "生成");
        Dialog error = Sample.dialog("错误");
        assertEquals("请输入表名", Sample.find(error, JOptionPane.class, p -> true).getMessage());
        Sample.click(error, UIManager.getString("OptionPane.okButtonText"));
        // The first text field is the base package; clearing it while the table name is still
        // empty shows the package error, so the package is checked first here.
        edt(() -> Sample.find(d, JTextField.class, f -> true).setText(""));
        Sample.click(d, "生成");
        Dialog noPackage = Sample.dialog("错误");
        assertEquals("请选择基础目录package", Sample.find(noPackage, JOptionPane.class, p -> true).getMessage());
        Sample.click(noPackage, UIManager.getString("OptionPane.okButtonText"));

        Sample.click(d, "从配置文件导入");
        // A file that fails to import is reported by name while the other files are still
        // imported.
        Sample.waitFor("broken one reported", () -> ide[0].notifications().stream().anyMatch(n -> n.getContent().contains("broken.yml导入数据库配置失败")));
        // Counts the sources taken from the properties file and the druid yml.
        Sample.waitFor("two imported", () -> AppSettingsState.getInstance().getDataSources().stream().filter(c -> c.getUrl().endsWith("/props")
                || c.getUrl().endsWith("/druid") && c.getName().startsWith(dir.getFileName() + "_")).count() == 2);

        // one added by hand on the settings page, tried there first
        Sample.click(d, "管理数据源");
        Dialog settings = Sample.dialog("Settings - XP Dev Assistant");
        Sample.click(settings, "添加数据源");
        // Picks the data source table by its four columns and its first column name.
        JTable sources = Sample.find(settings, JTable.class, t -> t.getColumnCount() == 4 && t.getColumnName(0).equals("名称"));
        Sample.waitFor("row added", () -> sources.getRowCount() > 0);
        edt(() -> {
            // The added row is the last one; its four columns take name, URL, user and password.
            int last = sources.getRowCount() - 1;
            sources.setValueAt("by-hand", last, 0);
            sources.setValueAt(URL, last, 1);
            sources.setValueAt("xp", last, 2);
            sources.setValueAt("xp", last, 3);
            sources.setRowSelectionInterval(last, last);
        });
        // Tests the connection of the selected row, hence the row selection above.
        Sample.click(settings, "测试连接");
        Dialog tried = Sample.dialog(UIManager.getString("OptionPane.messageDialogTitle"));
        assertEquals("连接成功", Sample.find(tried, JOptionPane.class, p -> true).getMessage());
        Sample.click(tried, UIManager.getString("OptionPane.okButtonText"));
        Sample.waitFor("tried", () -> !tried.isShowing());
        // OK on the settings page saves the sources, and the dialog's combo then lists the new one
        // in the same position as its table row.
        Sample.click(settings, UIManager.getString("OptionPane.okButtonText"));
        Sample.waitFor("listed", () -> Sample.find(d, JComboBox.class, c -> true).getItemAt(sources.getRowCount() - 1).toString().equals("by-hand"));
        // Cancel closes the dialog without generating, so no files are written.
        Sample.click(d, "Cancel");
        ide[0].close();
    }
}
