package com.sydetix.plugins.xquality.hierarchy;

import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.sydetix.plugins.xquality.settings.AppSettingsState;

import java.awt.Dialog;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import standin.Sample;
import standin.StandInIde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class VcsLogTestPointsTest {
    static final String REPORT = "请关注以下引用:\n# API:\n1 /order/get[GET]\n\n# 定时任务:\n1 OrderTimer:refresh[cron:0 0 * * * *,]\n\n\n------\n";

    @Test
    public void reportOfTheChangedMethodsCallersInTheVcsConsole() throws Exception {
        Path dir = Sample.project();
        String changed = commitChangingFind(dir);
        StandInIde ide = Sample.open(dir);
        ide.selectCommits(changed);
        // as on a first use (the other test of this JVM may have turned the tip off)
        AppSettingsState.getInstance().firstTipsOfVcsLog = true;
        assertTrue(ide.perform("XpDev.VcsLogTestPoint"));
        Dialog tip = Sample.dialog("使用提示");
        SwingUtilities.invokeAndWait(() -> Sample.find(tip, JCheckBox.class, b -> "不再提示".equals(b.getText())).setSelected(true));
        Sample.click(tip, "确定");
        // only find changed: its callers, not those of save
        assertEquals("开始分析，过程可能比较耗时...\n" + REPORT, console(ide, 1));
        // without the tip again
        assertTrue(ide.perform("XpDev.VcsLogTestPoint"));
        assertEquals("开始分析，过程可能比较耗时...\n" + REPORT + "开始分析，过程可能比较耗时...\n" + REPORT, console(ide, 2));
        ide.close();
    }

    @Test
    public void apiTableOfTwoCommitsAnAddedClassWhole() throws Exception {
        Path dir = Sample.project();
        String changed = commitChangingFind(dir);
        Sample.write(dir, "src/main/java/com/example/shop/controller/PayController.java", """
                package com.example.shop.controller;

                import org.springframework.web.bind.annotation.PostMapping;
                import org.springframework.web.bind.annotation.RestController;

                @RestController
                public class PayController {
                    @PostMapping("/pay")
                    public void pay() {
                    }
                }
                """);
        String added = Sample.commit(dir, "pay");
        StandInIde ide = Sample.open(dir);
        ide.selectCommits(changed, added);
        // the user asked not to show the tip again
        AppSettingsState.getInstance().firstTipsOfVcsLog = false;
        assertTrue(ide.perform("XpDev.VcsLogApiPermission"));
        List<String> rows = TestPointsTest.table(ide, "提交记录的接口权限配置");
        assertEquals(3, rows.size());
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.contains(",/order/get,")) && rows.stream().anyMatch(r -> r.contains(",/pay,")));
        ide.close();
    }

    static String commitChangingFind(Path dir) throws Exception {
        Path service = dir.resolve(CallHierarchyTest.SERVICE);
        Files.writeString(service, Files.readString(service).replace("return load(id);", "OrderVO order = load(id);\n        return order;"));
        return Sample.commit(dir, "find names the order");
    }

    static String console(StandInIde ide, int reports) {
        return Sample.waitFor(reports + " reports", () -> {
            Content console = ToolWindowManager.getInstance(ide.project()).getToolWindow("Version Control").getContentManager().findContent("Console");
            String text = console == null ? "" : Sample.find(console.getComponent(), JTextPane.class, t -> true).getText();
            return text.split("------", -1).length > reports ? text : null;
        });
    }
}
