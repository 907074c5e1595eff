package com.sydetix.plugins.xquality.hierarchy;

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

public class VcsLogTestPointsTest {

    @Test
    public void vcsLog() throws Exception {
        Path dir = Sample.project();
        Path f = dir.resolve("src/main/java/com/example/shop/service/OrderService.java");
        Sample.write(dir, "src/main/java/com/example/shop/service/OrderService.java", java.nio.file.Files.readString(f).replace("return new OrderVO();", "OrderVO vo = new OrderVO();\n        return vo;"));
        String hash = Sample.commit(dir, "change load");
        StandInIde ide = Sample.open(dir);
        ide.selectCommits(hash);
        System.out.println("performed: " + ide.perform("XpDev.VcsLogTestPoint"));
        Sample.click(Sample.dialog("使用提示"), "确定");
        var tw = Sample.waitFor("tw", () -> ToolWindowManager.getInstance(ide.project()).getToolWindow("Version Control"));
        String text = Sample.waitFor("console", () -> {
            Content c = tw.getContentManager().findContent("Console");
            String t = c == null ? "" : Sample.find(c.getComponent(), JTextPane.class, x -> true).getText();
            return t.contains("------") ? t : null;
        });
        System.out.println("CONSOLE\n" + text);
        System.out.println("performed: " + ide.perform("XpDev.VcsLogApiPermission"));
        Sample.click(Sample.dialog("使用提示"), "确定");
        var cm = ToolWindowManager.getInstance(ide.project()).getToolWindow("XP-Dev-Assistant").getContentManager();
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
