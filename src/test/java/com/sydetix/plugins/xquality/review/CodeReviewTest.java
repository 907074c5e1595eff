/*
 * Runs the plug-in's code-review actions end to end. Each test writes PayService into a fresh
 * sample project and opens the IDE through open with the only-serious and background flags. It
 * then starts a review from the editor menu, the project view, the VCS log or idle input, and
 * waits for the report tab or a notification. pane, find and text locate a report by tab title and
 * contained text, input fakes user activity, and blank and click check the screen and follow line
 * links. AppSettingsState is application-wide, so tests that change it reset it through close.
 */
package com.sydetix.plugins.xquality.review;

import com.intellij.notification.Notification;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.impl.ActionButton;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.sydetix.plugins.xquality.settings.AppSettingsState;
import com.sydetix.plugins.xquality.ui2.RichReviewWindow;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import standin.NotificationCenter;
import standin.Sample;
import standin.StandInIde;
import standin.server.AiGateway;
import standin.server.VersionConfigServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CodeReviewTest {
    static final String SERVICE = "src/main/java/com/example/shop/service/";
    /**
     * Path relative to the project folder, used both to write the file and to open it.
     */
    static final String PAY = SERVICE + "PayService.java";

    /** The sample project with PayService: a string compared with == (line 5) and an empty catch (lines 8-9). */
    static Path project() {
        Path dir = Sample.project();
        Sample.write(dir, PAY, """
                package com.example.shop.service;

                public class PayService {
                    public int pay(String code) {
                        if (code == "0") return 0;
                        try {
                            return Integer.parseInt(code);
                        } catch (NumberFormatException e) {
                        }
                        return -1;
                    }
                }
                """);
        return dir;
    }

    /** Opens the IDE on the folder with the review settings given. */
    static StandInIde open(Path dir, boolean onlySerious, boolean background) {
        StandInIde ide = Sample.open(dir);
        // Set after the IDE opens, on the application-wide settings object. The values stay for
        // later IDEs in the same JVM until close resets them.
        AppSettingsState.getInstance().onlySerious = onlySerious;
        AppSettingsState.getInstance().reviewBackground = background;
        return ide;
    }

    /** Puts the review settings back to their defaults (the settings are kept for later IDEs) and closes the IDE. */
    static void close(StandInIde ide) {
        AppSettingsState.getInstance().onlySerious = false;
        AppSettingsState.getInstance().reviewBackground = false;
        ide.close();
    }

    @Test
    public void reviewOpenFileStreamsReportAndLinksLines() throws Exception {
        StandInIde ide = open(project(), false, false);
        // With no file open the action is not offered, so perform returns false.
        assertFalse(ide.perform("EditorPopupMenu", "XpDev.CodeReview")); // no file open: not offered
        ide.openFile(PAY);
        assertTrue(ide.perform("EditorPopupMenu", "XpDev.CodeReview"));
        // pane gives null until a tab with this title holds a pane containing the text, and
        // waitFor polls until it is non-null.
        JEditorPane view = Sample.waitFor("report", () -> pane(ide, "评审 -PayService.java", "一般潜在缺陷"));
        String text = text(view);
        assertTrue(text, text.contains("[5-5] 使用==比较字符串") && text.contains("[8-9] 空的catch块"));
        // indexOf finds the '[' of the range link and +2 moves onto its digits, so the click hits
        // the link. The click must run on the Swing thread.
        SwingUtilities.invokeAndWait(() -> click(view, text(view).indexOf("[8-9]") + 2));
        Editor editor = FileEditorManager.getInstance(ide.project()).getSelectedTextEditor();
        Sample.waitFor("caret on line 8", () -> editor.getDocument().getLineNumber(editor.getCaretModel().getOffset()) == 7);
        // The enclosing list is kept so its viewport can be checked on screen after the clear.
        JScrollPane list = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, view);
        SwingUtilities.invokeAndWait(() -> Sample.find(SwingUtilities.getAncestorOfClass(RichReviewWindow.class, view), ActionButton.class, b -> "清空".equals(b.getName())).doClick());
        // The check reads screen pixels, not the component tree, so it passes only once the
        // cleared list has actually been repainted.
        Sample.waitFor("cleared on screen", 10, () -> blank(list.getViewport()));
        ide.openFile("pom.xml");
        assertTrue(ide.perform("EditorPopupMenu", "XpDev.CodeReview"));
        // pom.xml is not parsed as code, so the review tab holds a note instead of a report.
        JEditorPane note = Sample.waitFor("not code", () -> pane(ide, "评审 -pom.xml", "没有选中代码或当前的文件无法解析"));
        JScrollPane noteList = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, note);
        // The delete button is found by its tooltip among the note's siblings.
        SwingUtilities.invokeAndWait(() -> Sample.find(note.getParent(), JButton.class, b -> "删除".equals(b.getToolTipText())).doClick());
        Sample.waitFor("deleted on screen", 10, () -> blank(noteList.getViewport()));
        ide.close();
    }

    @Test
    public void reviewFolderOpensOneFileAndQueuesSeveral() {
        StandInIde ide = open(project(), false, false);
        ide.select("src/main/java/com/example/shop/vo");
        assertTrue(ide.perform("XpDev.CodeReviewBatch"));
        // A folder with a single Java file is reviewed at once in a report tab.
        Sample.waitFor("vo review", () -> pane(ide, "评审 -OrderVO.java", "一般潜在缺陷"));
        ide.select("src/main/java/com/example/shop/service");
        assertTrue(ide.perform("XpDev.CodeReviewBatch"));
        // The service folder holds PayService and OrderService, so both are queued and only a
        // notification is shown.
        Sample.waitFor("queued", () -> notification(ide, "2个文件已加入分析队列"));
        ide.close();
    }

    @Test
    public void backgroundReviewOnIdleAndRecordsKeptOverRestart() throws Exception {
        Path dir = project();
        StandInIde ide = open(dir, true, true);
        ide.openFile(PAY);
        // Background review waits for idle time after user input, and this mouse move supplies
        // that input.
        input(ide);
        Notification found = Sample.waitFor("finding", () -> notification(ide, "有1个潜在严重缺陷"));
        assertEquals("AI发现了潜在严重缺陷", found.getTitle());
        // Picks the details action by its text. orElseThrow fails the test if the notification has
        // no such action.
        AnAction details = found.getActions().stream().filter(a -> "查看详情".equals(a.getTemplatePresentation().getText())).findFirst().orElseThrow();
        SwingUtilities.invokeAndWait(() -> NotificationCenter.run(ide.project(), found, details));
        assertTrue(text(Sample.waitFor("details", () -> pane(ide, "评审 -PayService.java", "[5-5]"))).contains("使用==比较字符串"));
        ide.close();

        // reopened: the unchanged PayService is not reviewed again, a changed OrderService is
        StandInIde again = open(dir, true, true);
        // Written after the IDE opens. It compares a string with ==, which gives one serious
        // finding.
        Sample.write(dir, SERVICE + "OrderService.java", "package com.example.shop.service;\n\npublic class OrderService {\n"
                + "    boolean none(String s) {\n        return s == \"\";\n    }\n}\n");
        again.openFile(PAY);
        again.openFile(SERVICE + "OrderService.java");
        input(again);
        Notification next = Sample.waitFor("second finding", () -> notification(again, "潜在严重缺陷"));
        // Only one file was scanned: the unchanged PayService was skipped because of its kept
        // record.
        assertTrue(next.getContent(), next.getContent().startsWith("扫描1文件, 有1个"));
        close(again);
    }

    @Test
    public void reviewGitLogCommits() {
        Path dir = project();
        // A Java file with no class, committed with PayService; the review must skip it.
        Sample.write(dir, SERVICE + "package-info.java", "package com.example.shop.service;\n"); // no class: skipped
        // commit returns the commit's id, which selectCommits takes.
        String pay = Sample.commit(dir, "pay");
        Sample.write(dir, SERVICE + "OrderService.java", "package com.example.shop.service;\n\npublic class OrderService {\n}\n");
        String order = Sample.commit(dir, "order");
        StandInIde ide = open(dir, false, false);
        ide.selectCommits(pay);
        assertTrue(ide.perform("XpDev.VcsLogCodeReview"));
        // A commit with one reviewable file opens its report directly.
        assertTrue(text(Sample.waitFor("commit review", () -> pane(ide, "评审 -PayService.java", "一般潜在缺陷"))).contains("[8-9] 空的catch块"));
        // Together the two commits touch two Java files, so they are queued instead.
        ide.selectCommits(pay, order);
        assertTrue(ide.perform("XpDev.VcsLogCodeReview"));
        Sample.waitFor("queued", () -> notification(ide, "2个文件已加入分析队列"));
        ide.close();
    }

    /** Only-serious with config prompts swapped (the serious one asks for both sections): the report is split; a selection keeps the file's line numbers. */
    @Test
    public void onlySeriousSplitsSectionsOfSelectionAndFile() throws Exception {
        String serious = VersionConfigServer.serious;
        String all = VersionConfigServer.all;
        VersionConfigServer.serious = all;
        // Swaps the two prompts the config server hands out. The finally block swaps them back so
        // later tests get the usual ones.
        VersionConfigServer.all = serious;
        try {
            StandInIde ide = open(project(), true, false);
            // the config service's prompts come in the background at start
            Sample.waitFor("config prompts", () -> all.equals(AppSettingsState.getInstance().prompts.get("serious")));
            Editor editor = ide.openFile(PAY);
            SwingUtilities.invokeAndWait(() -> editor.getSelectionModel().setSelection(
                    editor.getDocument().getLineStartOffset(5), editor.getDocument().getLineEndOffset(8)));
            assertTrue(ide.perform("EditorPopupMenu", "XpDev.CodeReview"));
            Sample.waitFor("no serious", () -> pane(ide, "评审 -PayService.java", "没有明显严重缺陷"));
            // The last message AiGateway received carries the serious-defect instruction, so the
            // serious prompt was used.
            assertTrue(AiGateway.RECEIVED.get(AiGateway.RECEIVED.size() - 1).params().get("message").contains("请严格根据以上规则找出代码中明显严重缺陷"));
            // Expanding shows the general section, where the catch finding sits.
            Sample.click(ide.frame(), "展开查看其他建议");
            Sample.waitFor("general", () -> pane(ide, "评审 -PayService.java", "[8-9] 空的catch块"));

            SwingUtilities.invokeAndWait(() -> editor.getSelectionModel().setSelection(0, 0));
            assertTrue(ide.perform("EditorPopupMenu", "XpDev.CodeReview"));
            String text = text(Sample.waitFor("serious", () -> pane(ide, "评审 -PayService.java", "[5-5]")));
            assertTrue(text, !text.contains("空的catch块"));
            close(ide);
        } finally {
            VersionConfigServer.serious = serious;
            VersionConfigServer.all = all;
        }
    }

    /** A queued folder with a non-code file: the code files are reviewed when idle and the batch's end is reported. */
    @Test
    public void queuedFolderReviewedWhenIdleAndReported() throws Exception {
        Path dir = project();
        // A non-code file in the folder counts toward the queue but is not scanned.
        Sample.write(dir, SERVICE + "readme.txt", "services\n");
        StandInIde ide = open(dir, true, true);
        ide.select("src/main/java/com/example/shop/service");
        assertTrue(ide.perform("XpDev.CodeReviewBatch"));
        // Three files are queued: the two Java files and readme.txt.
        Sample.waitFor("queued", () -> notification(ide, "3个文件已加入分析队列"));
        input(ide);
        // The first input lets idle review scan the two code files.
        Sample.waitFor("finding", () -> notification(ide, "扫描2文件, 有1个潜在严重缺陷"));
        // A second input lets the batch finish and report its totals.
        input(ide);
        assertEquals("AI代码检查任务完成", Sample.waitFor("batch done", () -> notification(ide, "批量检查2文件, 找到1个疑似缺陷")).getTitle());
        close(ide);
    }

    /** A project closed with a reviewed batch not yet reported: its idle review ends with it, so the next IDE's idle time reports nothing in it. */
    @Test
    public void closedProjectNotReportedWhenNextIdeIdle() throws Exception {
        StandInIde closed = open(project(), true, true);
        closed.select("src/main/java/com/example/shop/service");
        assertTrue(closed.perform("XpDev.CodeReviewBatch"));
        Sample.waitFor("queued", () -> notification(closed, "2个文件已加入分析队列"));
        input(closed);
        Sample.waitFor("finding", () -> notification(closed, "扫描2文件, 有1个潜在严重缺陷"));
        // Closed after a finding but before the batch end was reported.
        closed.close();
        StandInIde ide = open(project(), true, true);
        ide.openFile(PAY);
        input(ide);
        Sample.waitFor("finding in the next IDE", () -> notification(ide, "有1个潜在严重缺陷"));
        // The closed IDE's batch never reported its end, even after the next IDE was idle.
        assertNull(notification(closed, "批量检查"));
        close(ide);
    }

    /**
     * Dispatches a plain mouse move at (5, 5) on the frame, with no buttons or clicks, on the
     * Swing thread.
     */
    static void input(StandInIde ide) throws Exception {
        SwingUtilities.invokeAndWait(() -> ide.frame().dispatchEvent(
                new MouseEvent(ide.frame(), MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, 5, 5, 0, false)));
    }

    static Notification notification(StandInIde ide, String content) {
        // Returns the first notification whose content contains the text, or null so that waitFor
        // keeps polling.
        return ide.notifications().stream().filter(n -> n.getContent().contains(content)).findFirst().orElse(null);
    }

    static JEditorPane pane(StandInIde ide, String title, String expected) {
        // reduce((a, b) -> b) keeps the last tab with the title, so after a repeated review the
        // newest report is searched.
        Content content = Arrays.stream(ToolWindowManager.getInstance(ide.project()).getToolWindow("XP-Dev-Assistant")
                .getContentManager().getContents()).filter(c -> title.equals(c.getDisplayName())).reduce((a, b) -> b).orElse(null);
        return content == null ? null : find(content.getComponent(), expected);
    }

    /**
     * Searches depth-first. A JEditorPane without the text is still a Container, so its children
     * are searched too.
     */
    private static JEditorPane find(Container c, String expected) {
        for (Component child : c.getComponents()) {
            JEditorPane found = child instanceof JEditorPane pane && text(pane).contains(expected) ? pane
                    : child instanceof Container inner ? find(inner, expected) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String text(JEditorPane pane) {
        try {
            // Reads the document model, so an HTML pane gives its text without tags, which the
            // contains checks rely on.
            return pane.getDocument().getText(0, pane.getDocument().getLength());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the screen shows the component's area in one colour, with nothing drawn on it. */
    static boolean blank(Component c) {
        try {
            // Limited to the screen device's bounds, so a part outside the screen is not captured.
            Rectangle area = new Rectangle(c.getLocationOnScreen(), c.getSize()).intersection(c.getGraphicsConfiguration().getBounds());
            BufferedImage shot = new Robot().createScreenCapture(area);
            // Flat index i maps to x = i % width and y = i / width. With width 100, i = 250 is
            // pixel (50, 2). Every pixel must match the top-left pixel.
            return IntStream.range(0, shot.getWidth() * shot.getHeight()).allMatch(i -> shot.getRGB(i % shot.getWidth(), i / shot.getWidth()) == shot.getRGB(0, 0));
        } catch (AWTException e) {
            throw new IllegalStateException(e);
        }
    }

    static void click(JEditorPane pane, int offset) {
        try {
            // modelToView2D gives the box of the character at the offset, and +1 puts the
            // one-click event inside it.
            Rectangle at = pane.modelToView2D(offset).getBounds();
            pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, at.x + 1, at.y + 1, 1, false));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
