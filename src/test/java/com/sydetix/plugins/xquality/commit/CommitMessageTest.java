/*
 * End-to-end tests of the commit-message helper dialog and the commit impact analysis, run with
 * sign-in enforced. The static helpers open a signed-in IDE, prepare an uncommitted change to
 * OrderService, open the helper on a given commit message, and locate its fields. They search work
 * items by pressing Enter in the editable combo box, and they confirm with the import button,
 * returning the message left in the commit panel. The tests check how a message of the form
 * type(m-id): title and body is parsed, and how the chosen result's id, the AI text and the impact
 * report end up in the written message.
 */
package com.sydetix.plugins.xquality.commit;

import com.sydetix.plugins.xquality.code.XpUserSession;
import com.sydetix.plugins.xquality.services.AuthService;

import java.awt.Dialog;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.DesktopBrowser;
import standin.Sample;
import standin.StandInIde;
import standin.server.AiGateway;
import standin.server.FeishuProjectServer;
import standin.server.SignInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The commit message helper from the commit panel's toolbar: parse, work-item search, AI message, impact, OK. */
public class CommitMessageTest {
    /**
     * A project-relative path, used both to rewrite the file and to tick it in the commit panel.
     */
    static final String SERVICE = "src/main/java/com/example/shop/service/OrderService.java";

    @BeforeClass
    public static void enforceSignIn() {
        // Set before any test in the class runs. open logs in only when XpUserSession reports no
        // valid session.
        SignInServer.enforced = true;
    }

    /** Opens the IDE on the folder, signed in through the browser as the user's first start asks. */
    static StandInIde open(Path dir) {
        StandInIde ide = Sample.open(dir);
        if (!XpUserSession.isSessionValid()) {
            AuthService.getInstance().login();
            Sample.waitFor("signed in", XpUserSession::isSessionValid);
        }
        return ide;
    }

    /** The sample project with OrderService.find changed and a new method cancel, not committed. */
    static Path changedProject() {
        Path dir = Sample.project();
        // The rewrite adds a null check to find and a new cancel method that calls load; the AI
        // text and the impact report later describe this change.
        Sample.write(dir, SERVICE, """
                package com.example.shop.service;

                import com.example.shop.vo.OrderVO;
                import org.springframework.stereotype.Service;

                @Service
                public class OrderService {
                    public OrderVO find(Long id) {
                        return id == null ? null : load(id);
                    }

                    public void cancel(Long id) {
                        load(id);
                    }

                    OrderVO load(Long id) {
                        return new OrderVO();
                    }
                }
                """);
        return dir;
    }

    static Dialog openHelper(StandInIde ide, String message) throws Exception {
        // invokeAndWait puts the message in the panel before the helper action reads it.
        SwingUtilities.invokeAndWait(() -> ide.commitPanel().setCommitMessage(message));
        ide.perform("XpDev.CommitMessageHelper");
        return Sample.dialog("Git提交消息模版");
    }

    static JTextField idField(Dialog dialog) {
        // Skips text fields whose parent is a combo box, which excludes the search box's editor
        // and leaves the id field.
        return Sample.find(dialog, JTextField.class, f -> !(f.getParent() instanceof JComboBox));
    }

    static JTextArea description(Dialog dialog) {
        return Sample.find(dialog, JTextArea.class, a -> true);
    }

    /** Types the keyword into the work-item box and presses Enter. */
    static JComboBox<?> search(Dialog dialog, String keyword) {
        // The search box is told apart from the type box by being editable. Enter is sent as a
        // KEY_PRESSED event, and the method returns without waiting for results.
        JComboBox<?> box = Sample.find(dialog, JComboBox.class, JComboBox::isEditable);
        JTextField editor = (JTextField) box.getEditor().getEditorComponent();
        SwingUtilities.invokeLater(() -> {
            editor.setText(keyword);
            editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
        });
        return box;
    }

    static String okAndMessage(StandInIde ide, Dialog dialog) {
        Sample.click(dialog, "导入内容");
        // Yields null while the dialog is showing, so the wait ends only after it closes and then
        // returns the panel's message.
        return Sample.waitFor("dialog closed", () -> dialog.isShowing() ? null : ide.commitPanel().getCommitMessage());
    }

    @Test
    public void helperParsesSearchesGeneratesAnalysesWritesAndRemembers() throws Exception {
        StandInIde ide = open(changedProject());
        Dialog dialog = openHelper(ide, "feat(m-1001): 估价页改版\n\n调整页面布局");
        JTextField id = idField(dialog);
        JTextArea description = description(dialog);
        // Parsing the opening message gives type feat and id 1001. The description is the title
        // and the body on consecutive lines, with the blank line dropped.
        assertEquals("feat", String.valueOf(Sample.find(dialog, JComboBox.class, c -> !c.isEditable()).getSelectedItem()));
        assertEquals("1001", id.getText());
        assertEquals("估价页改版\n调整页面布局", description.getText().trim());

        JComboBox<?> results = search(dialog, "二手车");
        Sample.waitFor("two requirements found", () -> results.getItemCount() == 2);
        // The last request body carries a fixed project id, and the request before it passes the
        // signed-in user as the user parameter.
        assertTrue(FeishuProjectServer.RECEIVED.get(FeishuProjectServer.RECEIVED.size() - 1).body().contains("6439030e85f12881e8f671fd"));
        assertEquals("zhangsan", FeishuProjectServer.RECEIVED.get(FeishuProjectServer.RECEIVED.size() - 2).params().get("user"));
        // The second result's text ends in (id:1002), and selecting it replaces the parsed 1001 in
        // the id field.
        SwingUtilities.invokeAndWait(() -> results.setSelectedIndex(1));
        assertEquals("二手车订单列表支持按客户名称筛选(id:1002)", String.valueOf(results.getSelectedItem()));
        assertEquals("1002", id.getText());
        Sample.click(dialog, "打开浏览器查看");
        Sample.waitFor("page opened", () -> DesktopBrowser.OPENED.contains(URI.create("https://project.feishu.cn/csycxt/newrequirement/detail/1002")));

        Sample.click(dialog, "AI生成提交消息");
        // The AI text is appended after a blank line. The request's message held the diff line
        // that adds cancel.
        Sample.waitFor("AI message", () -> description.getText().endsWith("\n\n修改 OrderService.java，新增方法 cancel"));
        assertTrue(AiGateway.RECEIVED.get(AiGateway.RECEIVED.size() - 1).params().get("message").contains("+    public void cancel(Long id) {"));
        Sample.click(dialog, "分析影响测试项");
        Sample.waitFor("impact report", () -> description.getText().contains("/order/get"));

        String message = okAndMessage(ide, dialog);
        // The header keeps feat with the chosen id and an empty title after the colon. After a
        // blank line come the description, the AI text, the API references and finally a link
        // ending in 1002.
        assertTrue(message, message.startsWith("feat(m-1002): \n\n估价页改版\n调整页面布局\n"));
        assertTrue(message, message.contains("\n修改 OrderService.java，新增方法 cancel\n\n请关注以下引用:\n# API:\n1 /order/get[GET]"));
        assertTrue(message, message.endsWith("\n需求链接：https://project.feishu.cn/csycxt/newrequirement/detail/1002"));

        // Reopening with an empty commit message brings back the last id and description.
        Dialog again = openHelper(ide, "");
        assertEquals("1002", idField(again).getText());
        assertTrue(description(again).getText().contains("修改 OrderService.java，新增方法 cancel\n\n请关注以下引用:"));
        Sample.click(again, "取消");
        ide.close();
    }

    @Test
    public void bugSearchSurvivesAFailedTokenAndOkNeedsTheBugId() throws Exception {
        StandInIde ide = open(changedProject());
        Dialog dialog = openHelper(ide, "fix(m-2002): 登录跳转");
        // tokenError makes the project server fail its token step. The finally block clears it
        // even when an assertion fails, so the next search and later tests get tokens again.
        FeishuProjectServer.tokenError = "user not found";
        try {
            search(dialog, "图片");
            Dialog notice = Sample.dialog("提示");
            // With the token failing, the search ends in a 提示 box saying 没有匹配的选项, which is closed
            // through its first button.
            assertEquals("没有匹配的选项", Sample.find(notice, JOptionPane.class, p -> true).getMessage());
            SwingUtilities.invokeLater(Sample.find(notice, JButton.class, b -> true)::doClick);
        } finally {
            FeishuProjectServer.tokenError = null;
        }
        JComboBox<?> results = search(dialog, "图片");
        Sample.waitFor("the bug found", () -> results.getItemCount() == 1);
        // A fix message searches bugs, and the request body carries a different fixed id than the
        // requirement search did.
        assertTrue(FeishuProjectServer.RECEIVED.get(FeishuProjectServer.RECEIVED.size() - 1).body().contains("636e66a3b21f0e3e73fe7942"));
        JTextField id = idField(dialog);
        assertEquals("2001", id.getText());

        // An empty id blocks the import: the dialog stays open and shows a label beginning with
        // the BUG ID error. Restoring 2001 lets the import close the dialog.
        SwingUtilities.invokeAndWait(() -> id.setText(""));
        Sample.click(dialog, "导入内容");
        Sample.waitFor("BUG ID required", () -> findLabel(dialog, "BUG ID不允许为空"));
        SwingUtilities.invokeAndWait(() -> id.setText("2001"));
        // For fix the link line is labelled Bug and points at the bug path, and no AI or impact
        // text appears because neither button was pressed.
        assertEquals("fix(m-2001): \n\n登录跳转\nBug链接：https://project.feishu.cn/csycxt/bug3/detail/2001", okAndMessage(ide, dialog));
        ide.close();
    }

    @Test
    public void impactAnalysisOfTheJavaChangesOpensTheDialogWithItsReport() throws Exception {
        Path dir = Sample.project();
        // A pom.xml change is not Java, so the first run ends in the notice asking to select
        // files.
        Sample.write(dir, "pom.xml", "<project><modelVersion>4.0.0</modelVersion></project>\n");
        StandInIde ide = open(dir);
        SwingUtilities.invokeAndWait(() -> ide.commitPanel().setCommitMessage("feat(m-1001): 估价页改版"));
        ide.perform("XpDev.VcsCommitAnalyticsTestPoint");
        Sample.waitFor("no Java change notice", () -> ide.notifications().stream().anyMatch(n -> n.getContent().contains("请先选择要提交的文件")));

        // an unticked Java change is not analysed
        Sample.write(dir, SERVICE, Files.readString(changedProject().resolve(SERVICE)));
        // refresh makes the panel see the rewritten file before tick unticks it. The notice count
        // reaching 2 shows that the second run refused as well.
        SwingUtilities.invokeAndWait(() -> {
            ide.commitPanel().refresh();
            ide.commitPanel().tick(SERVICE, false);
        });
        ide.perform("XpDev.VcsCommitAnalyticsTestPoint");
        Sample.waitFor("unticked change notice", () -> ide.notifications().stream().filter(n -> n.getContent().contains("请先选择要提交的文件")).count() == 2);
        SwingUtilities.invokeAndWait(() -> ide.commitPanel().tick(SERVICE, true));
        ide.perform("XpDev.VcsCommitAnalyticsTestPoint");
        Dialog dialog = Sample.dialog("Git提交消息模版");
        String report = description(dialog).getText();
        // The analysis opens the helper with the commit title on the first line, followed by the
        // reference report.
        assertTrue(report, report.startsWith("估价页改版\n") && report.contains("\n请关注以下引用:\n# API:\n1 /order/get[GET]"));
        String message = okAndMessage(ide, dialog);
        // Besides the API, the imported message names the timer method OrderTimer:refresh.
        assertTrue(message, message.startsWith("feat(m-1001): \n\n估价页改版\n") && message.contains("OrderTimer:refresh"));
        ide.close();
    }

    /**
     * Turns Sample.find's AssertionError into false so that a wait can keep polling. Labels are
     * matched by prefix, so extra trailing text still counts.
     */
    private static boolean findLabel(Dialog dialog, String text) {
        try {
            Sample.find(dialog, JLabel.class, l -> l.getText() != null && l.getText().startsWith(text));
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }
}
