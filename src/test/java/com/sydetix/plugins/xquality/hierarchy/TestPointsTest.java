/*
 * Tests the test-point report and the API permission table for the class or method at the caret.
 * Each test opens the sample project, places the caret with CallHierarchyTest.caretOn, runs an
 * action, and reads the resulting tab of the XP-Dev-Assistant tool window. report reads a tab's
 * text pane, and table renders a tab's JTable as comma-joined lines. AppSettingsState is one
 * instance for the whole JVM, so the settings test puts its values back for the other tests.
 * contents and table are also used by VcsLogTestPointsTest.
 */
package com.sydetix.plugins.xquality.hierarchy;

import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.sydetix.plugins.xquality.settings.AppSettingsState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import standin.Sample;
import standin.StandInIde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TestPointsTest {

    @Test
    public void testPointsOfTheMethodAtTheCaret() throws Exception {
        StandInIde ide = Sample.open(Sample.project());
        CallHierarchyTest.caretOn(ide, CallHierarchyTest.SERVICE, "OrderVO load", 9);
        assertTrue(ide.perform("XpDev.AnalyticsTestPoint"));
        String report = report(ide, "load");
        // The report opens with a heading line, and the API group comes first.
        assertTrue(report, report.startsWith("请关注以下引用:\n# API:\n"));
        // API entries carry the route and, in brackets, the HTTP method.
        assertTrue(report, report.contains(" /order/get[GET]\n") && report.contains(" /order/save[POST]\n"));
        // Groups number their entries from 1; a scheduled entry names class:method with its cron
        // expression in brackets.
        assertTrue(report, report.contains("# 定时任务:\n1 OrderTimer:refresh[cron:0 0 * * * *,]\n"));
        assertTrue(report, report.contains("# 消息队列:\n1 OrderListener:onOrder\n"));
        ide.close();
    }

    @Test
    public void callersThroughACallCycleAndALocalClassAreFollowed() throws Exception {
        Path dir = Sample.project();
        // load is edited in the copied sample before opening, so the IDE indexes the changed
        // source.
        Path service = dir.resolve(CallHierarchyTest.SERVICE);
        // retry and again call each other, and retry calls load
        Files.writeString(service, Files.readString(service).replace("    OrderVO load(",
                "    OrderVO retry(int n) {\n        return n > 0 ? again(n - 1) : load(1L);\n    }\n\n    OrderVO again(int n) {\n        return retry(n);\n    }\n\n    OrderVO load("));
        // daily reaches find only through the local class Loader, and find calls load, so daily
        // should appear among load's test points.
        Sample.write(dir, "src/main/java/com/example/shop/job/OrderReport.java", """
                package com.example.shop.job;

                import com.example.shop.service.OrderService;
                import org.springframework.scheduling.annotation.Scheduled;

                public class OrderReport {
                    @Scheduled(cron = "0 30 * * * *")
                    public void daily() {
                        class Loader {
                            void run() {
                                new OrderService().find(2L);
                            }
                        }
                        new Loader().run();
                    }
                }
                """);
        StandInIde ide = Sample.open(dir);
        CallHierarchyTest.caretOn(ide, CallHierarchyTest.SERVICE, "OrderVO load", 9);
        assertTrue(ide.perform("XpDev.AnalyticsTestPoint"));
        String report = report(ide, "load");
        // The retry/again cycle must not stop the search, and the scheduled entry is reached
        // through the local class with its own cron.
        assertTrue(report, report.contains(" /order/get[GET]\n") && report.contains(" OrderReport:daily[cron:0 30 * * * *,]\n"));
        ide.close();
    }

    @Test
    public void settingsSwitchTheGroupsAndTheFilesClassIsTakenWithoutAMember() throws Exception {
        StandInIde ide = Sample.open(Sample.project());
        AppSettingsState settings = AppSettingsState.getInstance();
        // These fields are read when the action runs: API and MQ groups off, and one extra group
        // selected by this pattern, where (?s) lets '.' match line breaks.
        settings.callOfAPI = false;
        settings.callOfMQ = false;
        settings.callOfX = true;
        settings.callOfXText = "(?s).*cron.*";
        // the caret on a blank line: no member, so the file's class
        CallHierarchyTest.caretOn(ide, "src/main/java/com/example/shop/service/OrderService.java", "\n\n", 1);
        assertTrue(ide.perform("XpDev.AnalyticsTestPoint"));
        // Only the scheduled group and the pattern group are left, the second headed by the
        // pattern itself; each group ends with a blank line, and the report ends with the
        // separator.
        assertEquals("请关注以下引用:\n# 定时任务:\n1 OrderTimer:refresh[cron:0 0 * * * *,]\n\n# (?s).*cron.*:\n1 OrderTimer:refresh\n\n\n------\n",
                report(ide, "OrderService"));
        // a pattern with a typo fails the scan, and the user is told
        settings.callOfXText = "(cron";
        assertTrue(ide.perform("XpDev.AnalyticsTestPoint"));
        // The scan failure is shown as a notification that names PatternSyntaxException.
        Sample.waitFor("warning", () -> ide.notifications().stream().anyMatch(n -> n.getContent().contains("PatternSyntaxException")));
        // back to the defaults the other tests of this JVM read
        settings.callOfAPI = settings.callOfMQ = !(settings.callOfX = false);
        ide.close();
    }

    @Test
    public void apiPermissionTableOfTheApisReachingTheClass() throws Exception {
        Path dir = Sample.project();
        Path controller = dir.resolve("src/main/java/com/example/shop/controller/OrderController.java");
        // A minimal ApiOperation annotation, so that the annotated controller resolves.
        Sample.write(dir, "src/main/java/io/swagger/annotations/ApiOperation.java",
                "package io.swagger.annotations;\npublic @interface ApiOperation { String value(); String notes() default \"\"; }\n");
        // String.replace changes every match: the import goes before the first "import com" line,
        // and the annotation goes above each @GetMapping.
        Files.writeString(controller, Files.readString(controller).replace("import com", "import io.swagger.annotations.ApiOperation;\nimport com")
                .replace("@GetMapping", "@ApiOperation(value = \"查询订单\", notes = \"按编号\")\n    @GetMapping"));
        // run belongs to an anonymous Runnable, so it has no named class of its own.
        Sample.write(dir, "src/main/java/com/example/shop/job/OrderJobs.java",
                "package com.example.shop.job;\n\npublic class OrderJobs {\n    Runnable job = new Runnable() {\n        public void run() {\n        }\n    };\n}\n");
        StandInIde ide = Sample.open(dir);
        // "class " is 6 characters, so shift 8 lands on the 'd' of OrderService.
        CallHierarchyTest.caretOn(ide, CallHierarchyTest.SERVICE, "class OrderService", 8);
        assertTrue(ide.perform("XpDev.APIPermissionConfig"));
        List<String> rows = table(ide, "OrderService-接口权限配置");
        // table puts the header row first, so index 0 holds the column names.
        assertEquals("测试环境已导入,上线日期,name,type,icon,route,remarks,sort,parent_flag,state,flag,is_delete,is_hide,is_authorization", rows.get(0));
        String day = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        // The name and remarks columns come from the ApiOperation value and notes, and the date is
        // today's yyyyMMdd; the route /order/get also appears with its slashes as underscores,
        // _order_get.
        assertTrue(rows.toString(), rows.contains("是," + day + ",查询订单,2,,/order/get,按编号,99,,0,_order_get,0,1,0"));
        // save has no ApiOperation, so its name and remarks cells are empty.
        assertTrue(rows.toString(), rows.contains("是," + day + ",,2,,/order/save,,99,,0,_order_save,0,1,0"));
        // The header plus one row for each of the two routes.
        assertEquals(3, rows.size());
        // a method of an anonymous class: the tab is named after the file
        CallHierarchyTest.caretOn(ide, "src/main/java/com/example/shop/job/OrderJobs.java", "void run", 5);
        assertTrue(ide.perform("XpDev.APIPermissionConfig"));
        // With no references the table has a single column, whose header is the notice, and a
        // single row holding the separator.
        assertEquals(List.of("没有找到相关的引用", "------"), table(ide, "OrderJobs-接口权限配置"));
        ide.close();
    }

    static Content[] contents(StandInIde ide) {
        return ToolWindowManager.getInstance(ide.project()).getToolWindow("XP-Dev-Assistant").getContentManager().getContents();
    }

    static String report(StandInIde ide, String tab) {
        return Sample.waitFor("report " + tab, () -> {
            // Polls until a tab with that display name exists, then returns the text of the first
            // text pane inside it.
            Content content = Arrays.stream(contents(ide)).filter(c -> tab.equals(c.getDisplayName())).findFirst().orElse(null);
            return content == null ? null : Sample.find(content.getComponent(), JTextPane.class, t -> true).getText();
        });
    }

    /** The table of the assistant's tab of that name, a line of comma-joined cells per row, the header first. */
    static List<String> table(StandInIde ide, String tab) throws Exception {
        // Polls until the tab with that display name is present.
        Content content = Sample.waitFor("tab " + tab, () -> Arrays.stream(contents(ide)).filter(c -> tab.equals(c.getDisplayName())).findFirst().orElse(null));
        JTable table = Sample.find(content.getComponent(), JTable.class, t -> true);
        List<String> rows = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            // Row -1 stands for the header, so column names come first; String.valueOf turns an
            // empty cell's null into "null".
            for (int r = -1; r < table.getRowCount(); r++) {
                List<String> cells = new ArrayList<>();
                for (int c = 0; c < table.getColumnCount(); c++) {
                    cells.add(String.valueOf(r < 0 ? table.getColumnName(c) : table.getValueAt(r, c)));
                }
                rows.add(String.join(",", cells));
            }
        });
        return rows;
    }
}
