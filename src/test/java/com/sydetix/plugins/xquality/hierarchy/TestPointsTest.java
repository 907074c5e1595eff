package com.sydetix.plugins.xquality.hierarchy;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;

import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import standin.Sample;
import standin.StandInIde;

public class TestPointsTest {

    @Test
    public void testPoints() throws Exception {
        Path dir = Sample.project();
        StandInIde ide = Sample.open(dir);
        Editor editor = ide.openFile("src/main/java/com/example/shop/service/OrderService.java");
        SwingUtilities.invokeAndWait(() -> editor.getCaretModel().moveToOffset(editor.getDocument().getText().indexOf("OrderVO load") + 9));
        System.out.println("performed: " + ide.perform("XpDev.AnalyticsTestPoint"));
        var cm = ToolWindowManager.getInstance(ide.project()).getToolWindow("XP-Dev-Assistant").getContentManager();
        Content c = Sample.waitFor("tab", () -> Arrays.stream(cm.getContents()).filter(x -> "load".equals(x.getDisplayName())).findFirst().orElse(null));
        System.out.println("TEXT\n" + Sample.find(c.getComponent(), JTextPane.class, t -> true).getText());
        System.out.println("performed: " + ide.perform("XpDev.APIPermissionConfig"));
        Content t = Sample.waitFor("tab2", () -> Arrays.stream(cm.getContents()).filter(x -> x.getDisplayName().endsWith("接口权限配置")).findFirst().orElse(null));
        System.out.println("TAB " + t.getDisplayName());
        JTable table = Sample.find(t.getComponent(), JTable.class, x -> true);
        SwingUtilities.invokeAndWait(() -> {
            for (int r = -1; r < table.getRowCount(); r++) {
                StringBuilder sb = new StringBuilder();
                for (int col = 0; col < table.getColumnCount(); col++) sb.append(r < 0 ? table.getColumnName(col) : table.getValueAt(r, col)).append(" | ");
                System.out.println(sb);
            }
        });
        System.out.println("notes " + ide.notifications().stream().map(n -> n.getTitle() + ":" + n.getContent()).toList());
        ide.close();
    }
}
