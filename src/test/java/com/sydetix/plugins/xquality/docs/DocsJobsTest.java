/*
 * Tests the docs jobs and the auto-fix of a console stack trace in one IDE that is opened once for
 * the whole class. The docs jobs are API docs from a mapping method, field docs from code, and
 * field code from a description. The setup adds a PATCH mapping annotation, a controller whose
 * request type forms a class cycle with another class, a pom with one dependency, and a text file
 * that is not code. Each test runs an IDE action and waits for the XP-Dev-Assistant tab of a given
 * title to hold the expected text. It records the AI gateway's request count beforehand, so
 * prompt(sent) reads only that test's own requests.
 */
package com.sydetix.plugins.xquality.docs;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.sydetix.plugins.xquality.settings.AppSettingsState;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Sample;
import standin.StandInIde;
import standin.server.AiGateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The docs jobs and the auto-fix from a console stack trace, on the sample project. */
public class DocsJobsTest {
    private static final String VO = "src/main/java/com/example/shop/vo/";
    /**
     * A trace with two frames in project classes; the auto-fix prompt must quote it verbatim.
     */
    private static final String TRACE = "java.lang.NullPointerException: order is null\n"
            + "\tat com.example.shop.service.OrderService.find(OrderService.java:10)\n"
            + "\tat com.example.shop.controller.OrderController.get(OrderController.java:17)\n";
    /**
     * Shared by every test, so files and settings written by one test persist into later ones;
     * this is why the library test clears voCodeTemplate first.
     */
    private static Path dir;
    private static StandInIde ide;

    @BeforeClass
    public static void open() {
        dir = Sample.project();
        String annotations = "src/main/java/org/springframework/web/bind/annotation/";
        // This PatchMapping declares only a value array, which is enough for the mapping without a
        // path on rename.
        Sample.write(dir, annotations + "PatchMapping.java", "package org.springframework.web.bind.annotation;\npublic @interface PatchMapping { String[] value() default {}; }\n");
        Sample.write(dir, "src/main/java/com/example/shop/controller/CategoryController.java", """
                package com.example.shop.controller;

                import com.example.shop.vo.CategoryVO;
                import org.springframework.web.bind.annotation.GetMapping;
                import org.springframework.web.bind.annotation.PatchMapping;
                import org.springframework.web.bind.annotation.RequestBody;
                import org.springframework.web.bind.annotation.RequestMapping;

                @RequestMapping("/category")
                public class CategoryController {
                    @PatchMapping
                    public void rename(@RequestBody CategoryVO category) {
                    }

                    @GetMapping("/count")
                    public int count(String name) {
                        return 0;
                    }
                }
                """);
        // CategoryVO refers to itself and to ItemVO, and ItemVO refers back to CategoryVO. This is
        // the cycle the PATCH test relies on.
        Sample.write(dir, VO + "CategoryVO.java", "package com.example.shop.vo;\n\npublic class CategoryVO {\n    private CategoryVO parent;\n    private ItemVO item;\n}\n");
        Sample.write(dir, VO + "ItemVO.java", "package com.example.shop.vo;\n\npublic class ItemVO {\n    private CategoryVO category;\n}\n");
        Sample.write(dir, "pom.xml", """
                <project><modelVersion>4.0.0</modelVersion>
                  <groupId>com.example.shop</groupId><artifactId>shop</artifactId><version>1.0</version>
                  <dependencies>
                    <dependency><groupId>org.projectlombok</groupId><artifactId>lombok</artifactId><version>1.18.30</version></dependency>
                  </dependencies>
                </project>
                """);
        // One Java-like field line in a text file, used as input that is not code for the field
        // docs.
        Sample.write(dir, "notes.txt", "private String owner;\n");
        ide = Sample.open(dir);
    }

    @AfterClass
    public static void close() {
        ide.close();
    }

    @Test
    public void apiDocsOfMappingMethod() {
        caretAt("src/main/java/com/example/shop/controller/OrderController.java", "save(@");
        // The request count before the action is the index of this test's first prompt.
        int sent = AiGateway.RECEIVED.size();
        ide.perform("XpDev.DocsGenerate");
        String text = Sample.waitFor("docs tab", () -> tabText("接口文档-/order/save", "amount"));
        assertTrue(text, text.contains("请求方法: POST") && text.contains("amount\nInteger"));
        String prompt = prompt(sent);
        for (String part : List.of("生成API save 的接口文档", "url: /order/save", "method: POST", "public void save(", "public class OrderVO")) {
            assertTrue(part, prompt.contains(part));
        }
    }

    @Test
    public void apiDocsOfPatchWithoutPathAndClassCycle() {
        caretAt("src/main/java/com/example/shop/controller/CategoryController.java", "rename(");
        int sent = AiGateway.RECEIVED.size();
        ide.perform("XpDev.DocsGenerate");
        Sample.waitFor("docs tab", () -> tabText("接口文档-/category", "PATCH"));
        String prompt = prompt(sent);
        assertTrue(prompt, prompt.contains("url: /category\nmethod: PATCH"));
        // The split part count minus one gives the number of occurrences: each class appears
        // exactly once despite the cycle. For example, a single occurrence splits the prompt into
        // 2 parts.
        assertEquals(1, prompt.split("public class CategoryVO").length - 1);
        assertEquals(1, prompt.split("public class ItemVO").length - 1);
    }

    @Test
    public void apiDocsOfMethodWithBuiltInTypesOnly() {
        caretAt("src/main/java/com/example/shop/controller/CategoryController.java", "count(");
        ide.perform("XpDev.DocsGenerate");
        // A method with only a String parameter still gets an 入参 section.
        String text = Sample.waitFor("docs tab", () -> tabText("接口文档-/category/count", "入参"));
        assertTrue(text, text.contains("name\nString"));
    }

    @Test
    public void fieldDocsOfWholeFile() {
        ide.openFile(VO + "OrderVO.java");
        ide.perform("XpDev.FieldsCodeToDocs");
        String text = Sample.waitFor("field docs", () -> tabText("字段文档-OrderVO", "amount"));
        assertTrue(text, text.contains("id") && text.contains("Long") && text.contains("Integer"));
    }

    @Test
    public void fieldDocsOfSelectionOrNothingForNonCodeFile() throws Exception {
        Editor editor = ide.openFile("notes.txt");
        ide.perform("XpDev.FieldsCodeToDocs");
        // Without a selection the text file yields 无法获取代码. With the whole text selected, the same
        // action uses the selection, and the tab is named after the file.
        Sample.waitFor("error", () -> ide.notifications().stream().anyMatch(n -> n.getContent().contains("无法获取代码")));
        SwingUtilities.invokeAndWait(() -> editor.getSelectionModel().setSelection(0, editor.getDocument().getTextLength()));
        ide.perform("XpDev.FieldsCodeToDocs");
        String text = Sample.waitFor("field docs", () -> tabText("字段文档-notes.txt", "owner"));
        // amount must be absent, so the docs came from notes.txt and not from the OrderVO opened
        // earlier.
        assertFalse(text, text.contains("amount"));
    }

    @Test
    public void fieldCodeFromDocsWithTemplate() throws Exception {
        Path template = dir.resolve(VO + "UserVO.java");
        Sample.write(dir, VO + "UserVO.java", "package com.example.shop.vo;\n\n/** 用户 */\npublic class UserVO {\n    /** 用户名 */\n    private String userName;\n}\n");
        ide.openFile(VO + "OrderVO.java");
        int sent = AiGateway.RECEIVED.size();
        ide.perform("XpDev.DocsToFieldsCode");
        Dialog form = Sample.dialog("字段生成代码");
        JTextField mimic = Sample.find(form, JTextField.class, f -> true);
        // A synthetic single MOUSE_CLICKED on the template field opens a file chooser, which is
        // found by the look and feel's default open-dialog title.
        SwingUtilities.invokeLater(() -> mimic.dispatchEvent(new MouseEvent(mimic, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
        JFileChooser chooser = Sample.find(Sample.dialog(UIManager.getString("FileChooser.openDialogTitleText")), JFileChooser.class, c -> true);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(template.toFile());
            chooser.approveSelection();
        });
        Sample.waitFor("template chosen", () -> mimic.getText().endsWith("UserVO.java"));
        // The chosen path is stored in voCodeTemplate, which stays set for the later tests.
        assertEquals(mimic.getText(), AppSettingsState.getInstance().voCodeTemplate);
        SwingUtilities.invokeAndWait(() -> Sample.find(form, JTextArea.class, a -> true).setText("status String 是 订单状态"));
        Sample.click(form, "OK");
        choose("插入代码");
        File vo = dir.resolve(VO + "OrderVO.java").toFile();
        // Returns the file text only once it contains status, because 插入代码 writes into OrderVO on
        // disk.
        String code = Sample.waitFor("written", () -> read(vo).contains("status") ? read(vo) : null);
        // The inserted field carries a Javadoc with its description, and the existing amount field
        // is kept.
        assertTrue(code, code.contains("     * 订单状态\n     */\n    private String status;\n") && code.contains("private Integer amount;"));
        String prompt = prompt(sent);
        // The template file's whole text is sent under 参考信息 in a java code block.
        assertTrue(prompt, prompt.contains("参考信息：\n```java\n" + read(template.toFile())));
    }

    @Test
    public void fieldCodeFromLibrariesPreviewedOrRefusedWithoutDescription() throws Exception {
        // With the template cleared, the reference info comes from the pom's dependencies instead.
        AppSettingsState.getInstance().voCodeTemplate = "";
        ide.openFile(VO + "ItemVO.java");
        int sent = AiGateway.RECEIVED.size();
        ide.perform("XpDev.DocsToFieldsCode");
        Sample.click(Sample.dialog("字段生成代码"), "OK");
        Sample.waitFor("error", () -> ide.notifications().stream().anyMatch(n -> n.getContent().contains("字段定义描述不能为空")));
        ide.perform("XpDev.DocsToFieldsCode");
        Dialog form = Sample.dialog("字段生成代码");
        SwingUtilities.invokeAndWait(() -> Sample.find(form, JTextArea.class, a -> true).setText("code String 是 编码"));
        Sample.click(form, "OK");
        choose("预览代码");
        String text = Sample.waitFor("preview", () -> tabText("生成代码预览-ItemVO.java", "private String code;"));
        assertTrue(text, text.contains("private CategoryVO category;"));
        // Exactly one request after sent shows that the refused empty attempt sent nothing.
        assertEquals(sent + 1, AiGateway.RECEIVED.size());
        assertTrue(prompt(sent).contains("参考信息：\n```Fields Definition Dependencies:\nmaven: org.projectlombok:lombok:1.18.30\n```"));
    }

    @Test
    public void autoFixAsksForTheClassThenShowsTheFix() throws Exception {
        Sample.write(dir, "run.log", "started\n" + TRACE);
        ide.runInConsole("cat run.log");
        Editor console = consoleEditor();
        SwingUtilities.invokeAndWait(() -> {
            String text = console.getDocument().getText();
            // Selects from the exception line up to the blank line before the process-exit text,
            // which leaves out the started line and keeps exactly TRACE.
            console.getSelectionModel().setSelection(text.indexOf("java.lang"), text.indexOf("\n\nProcess"));
        });
        int sent = AiGateway.RECEIVED.size();
        ide.perform("ConsoleView.PopupMenu", "XpDev.AutoFixIssue");
        String text = Sample.waitFor("fix tab", () -> tabText("AI自动修复", "解决方案"));
        assertTrue(text, text.contains("OrderService.find") && text.contains("判空"));
        assertTrue(prompt(sent), prompt(sent).contains("```\n" + TRACE.trim() + "\n```"));
        String second = prompt(sent + 1);
        // The second prompt ends with OrderService's source from @Service onward. The non-greedy
        // (?s) pattern cuts off the package and imports.
        assertTrue(second, second.endsWith("```java\n" + read(dir.resolve("src/main/java/com/example/shop/service/OrderService.java")
                .toFile()).replaceFirst("(?s).*?@Service", "@Service").trim() + "\n```"));
    }

    @Test
    public void autoFixNeedsNoFixOrWidensToProjectFrames() throws Exception {
        Sample.write(dir, "run.log", "java.lang.IllegalArgumentException: bad id\n\tat com.example.shop.service.OrderService.find(OrderService.java:10)\n");
        ide.runInConsole("cat run.log");
        Editor console = consoleEditor();
        // Only the caret sits in the trace, with no selection. An exception with message bad id is
        // answered by a 不需要修复 dialog.
        SwingUtilities.invokeAndWait(() -> console.getCaretModel().moveToOffset(console.getDocument().getText().indexOf("bad id")));
        ide.perform("ConsoleView.PopupMenu", "XpDev.AutoFixIssue");
        Dialog message = Sample.dialog(UIManager.getString("OptionPane.messageDialogTitle"));
        Sample.find(message, JLabel.class, l -> "不需要修复".equals(l.getText()));
        Sample.click(message, UIManager.getString("OptionPane.okButtonText"));

        StringBuilder log = new StringBuilder("java.lang.IllegalStateException: closed\n");
        // Eight framework frames come before the one project frame. The prompt must hold all of
        // them followed by that project frame, and the check does not test whether Main.main
        // follows.
        for (int i = 0; i < 8; i++) {
            log.append("\tat org.framework.Step").append(i).append(".run(Step").append(i).append(".java:1)\n");
        }
        Sample.write(dir, "run.log", log + "\tat com.example.shop.job.OrderTimer.refresh(OrderTimer.java:10)\n\tat org.framework.Main.main(Main.java:1)\n");
        ide.runInConsole("cat run.log");
        SwingUtilities.invokeAndWait(() -> console.getCaretModel().moveToOffset(console.getDocument().getText().indexOf("closed")));
        int sent = AiGateway.RECEIVED.size();
        ide.perform("ConsoleView.PopupMenu", "XpDev.AutoFixIssue");
        assertTrue(prompt(sent), prompt(sent).contains("```\njava.lang.IllegalStateException: closed\n" + log.substring(log.indexOf("\tat"))
                + "\tat com.example.shop.job.OrderTimer.refresh(OrderTimer.java:10)\n"));
    }

    /**
     * Opens the file and moves the caret to the first occurrence of text, wrapping the checked
     * exceptions of invokeAndWait.
     */
    private static void caretAt(String path, String text) {
        Editor editor = ide.openFile(path);
        try {
            SwingUtilities.invokeAndWait(() -> editor.getCaretModel().moveToOffset(editor.getDocument().getText().indexOf(text)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Editor consoleEditor() {
        // The console editor comes from the popup menu's data context under the key editor.
        return (Editor) ide.context("ConsoleView.PopupMenu").getData("editor");
    }

    /** Picks the choice in the "生成成功" input dialog and confirms it. */
    private static void choose(String choice) throws Exception {
        // The choice is set on the dialog's combo box, and then the look and feel's OK label is
        // clicked.
        Dialog dialog = Sample.dialog("生成成功");
        SwingUtilities.invokeAndWait(() -> Sample.find(dialog, JComboBox.class, c -> true).setSelectedItem(choice));
        Sample.click(dialog, UIManager.getString("OptionPane.okButtonText"));
    }

    private static String prompt(int index) {
        // Yields null until the gateway has recorded a request at this index, then returns that
        // request's message parameter.
        return Sample.waitFor("prompt " + index, () -> AiGateway.RECEIVED.size() > index ? AiGateway.RECEIVED.get(index).params().get("message") : null);
    }

    private static String read(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text of the assistant window's tab of that title, once it holds the expected text. */
    private static String tabText(String title, String expected) {
        // Joins the text of every JEditorPane in all tabs with exactly this title. It returns null
        // until the expected text appears, so waitFor keeps polling.
        StringBuilder text = new StringBuilder();
        Arrays.stream(ToolWindowManager.getInstance(ide.project()).getToolWindow("XP-Dev-Assistant").getContentManager().getContents())
                .filter(c -> title.equals(c.getDisplayName())).forEach(c -> collect(c.getComponent(), text));
        return text.toString().contains(expected) ? text.toString() : null;
    }

    private static void collect(Container c, StringBuilder text) {
        // Walks the component tree depth-first and does not descend into a JEditorPane's own
        // children.
        for (var child : c.getComponents()) {
            if (child instanceof JEditorPane pane) {
                try {
                    text.append(pane.getDocument().getText(0, pane.getDocument().getLength()));
                } catch (BadLocationException e) {
                    throw new IllegalStateException(e);
                }
            } else if (child instanceof Container inner) {
                collect(inner, text);
            }
        }
    }
}
