/*
 * Checks the error-report path end to end. A sample project gets one commit, which is selected in
 * the Git log, and then its repository folder is removed so that the code-review action throws.
 * The test types a message into the IDE error dialog, reports it, confirms the follow-up dialog
 * and waits for a NEW_ISSUE label. It then reads the first request the report server received.
 * That request must carry the typed text, the guest user, the plug-in and IDE versions and a stack
 * naming the review action, and no request may have gone over plain HTTP.
 */
package com.sydetix.plugins.xquality.assistant;

import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.util.io.FileUtil;

import java.awt.Dialog;
import java.nio.file.Path;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import standin.Sample;
import standin.StandInIde;
import standin.server.ErrorReportServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class ErrorReportTest {

    @Test
    public void errorFromPluginActionIsReportedWithUserMessageStackAndVersions() {
        Path dir = Sample.project();
        Sample.write(dir, "src/main/java/com/example/shop/vo/ItemVO.java", "package com.example.shop.vo;\n\npublic class ItemVO {\n}\n");
        String commit = Sample.commit(dir, "item");
        StandInIde ide = Sample.open(dir);
        ide.selectCommits(commit);
        // the Git log still lists the commit, but its repository is gone: the review fails and the IDE offers the error report
        FileUtil.delete(dir.resolve(".git").toFile());
        assertThrows(RuntimeException.class, () -> ide.perform("XpDev.VcsLogCodeReview"));
        Dialog error = Sample.dialog("IDE Internal Error");
        // The text is set inside invokeLater so the Swing field changes on the event thread, and
        // the next wait polls until that change can be seen.
        SwingUtilities.invokeLater(() -> Sample.find(error, JTextField.class, f -> true).setText("评审时仓库已删除"));
        Sample.waitFor("info typed", () -> !Sample.find(error, JTextField.class, f -> true).getText().isEmpty());
        Sample.click(error, "Report to Author");

        Sample.click(Sample.dialog("Error Report"), "OK");
        Sample.waitFor("submitted", () -> ChatTest.all(error, JLabel.class).stream().anyMatch(l -> l.getText().equals("NEW_ISSUE")));
        // Index 0 means the report must be the first request this server recorded during the run.
        Map<String, String> report = ErrorReportServer.RECEIVED.get(0).params();
        assertEquals("评审时仓库已删除", report.get("content"));
        assertEquals("访客", report.get("user"));
        assertEquals("1.0.0", report.get("ver"));
        assertEquals(ApplicationInfo.getInstance().getFullVersion(), report.get("idea"));
        assertTrue(report.get("stack").startsWith("java.lang.RuntimeException: org.eclipse.jgit.errors.RepositoryNotFoundException"));
        assertTrue(report.get("stack").contains("at com.sydetix.plugins.xquality.actions.VcsLogCodeReviewAction.actionPerformed"));
        assertTrue("sent over https", ErrorReportServer.PLAIN.isEmpty());
        ide.close();
    }
}
