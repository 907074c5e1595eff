/*
 * Opens the IDE twice on the same project folder. The first start must register the plug-in's menu
 * entries and four tool-window tabs in a fixed order and show the welcome notification. The second
 * start on that folder must not show the welcome again.
 */
package com.sydetix.plugins.xquality.ide;

import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import standin.Sample;
import standin.StandInIde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PluginLoadsTest {

    @Test
    public void menusToolWindowAndWelcomeOnFirstStartOnly() {
        Path dir = Sample.project();
        StandInIde ide = Sample.open(dir);
        assertTrue(ide.visibleActions("ProjectViewPopupMenu").contains("AI生成一套Java业务代码"));
        assertTrue(ide.visibleActions("Vcs.Log.ContextMenu").contains("分析提交影响测试项"));
        // The tabs are added asynchronously, so the list is polled until waitFor gets a value. The
        // assertEquals below also checks their order.
        List<String> tabs = Sample.waitFor("tabs", () -> Arrays.stream(ToolWindowManager.getInstance(ide.project())
                .getToolWindow("XP-Dev-API-Tools").getContentManager().getContents()).map(Content::getDisplayName).toList());
        assertEquals(List.of("X-API", "环境", "设置", "用户"), tabs);
        Sample.waitFor("welcome", () -> ide.notifications().stream().anyMatch(n -> n.getTitle().contains("欢迎使用XP开发助手")));
        ide.close();

        StandInIde again = Sample.open(dir);
        // Checked at once after reopening the same folder: the welcome must be remembered from the
        // first start.
        assertTrue(again.notifications().stream().noneMatch(n -> n.getTitle().contains("欢迎使用XP开发助手")));
        again.close();
    }
}
