package com.sydetix.plugins.xquality.assistant;

import com.intellij.openapi.application.ApplicationInfo;

import java.awt.Dialog;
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
        StandInIde ide = Sample.open(Sample.project());
        // AI代码评审 needs an open file: without one it fails and the IDE offers the error report
        assertThrows(NullPointerException.class, () -> ide.perform("XpDev.CodeReview"));
        Dialog error = Sample.dialog("IDE Internal Error");
        SwingUtilities.invokeLater(() -> Sample.find(error, JTextField.class, f -> true).setText("评审时没有打开文件"));
        Sample.waitFor("info typed", () -> !Sample.find(error, JTextField.class, f -> true).getText().isEmpty());
        Sample.click(error, "Report to Author");

        Sample.click(Sample.dialog("Error Report"), "OK");
        Sample.waitFor("submitted", () -> ChatTest.all(error, JLabel.class).stream().anyMatch(l -> l.getText().equals("NEW_ISSUE")));
        Map<String, String> report = ErrorReportServer.RECEIVED.get(0).params();
        assertEquals("评审时没有打开文件", report.get("content"));
        assertEquals("访客", report.get("user"));
        assertEquals("1.0.0", report.get("ver"));
        assertEquals(ApplicationInfo.getInstance().getFullVersion(), report.get("idea"));
        assertTrue(report.get("stack").startsWith("java.lang.NullPointerException"));
        assertTrue(report.get("stack").contains("at com.sydetix.plugins.xquality.actions.CodeReviewAction.actionPerformed"));
        assertTrue("sent over https", ErrorReportServer.PLAIN.isEmpty());
        ide.close();
    }
}
