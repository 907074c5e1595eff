/*
 * Tests the actions that start from commits selected in the VCS log and analyse the methods those
 * commits changed. Commits are made in the sample's git repository through Sample.commit or JGit
 * before the IDE opens. VcsLogTestPoint appends a report to the Version Control console, which
 * console reads once enough reports have arrived. VcsLogApiPermission fills a table tab that
 * TestPointsTest.table reads, and a failure shows an error label read by error. Each test sets
 * firstTipsOfVcsLog itself, because the setting is shared by every test in the JVM.
 */
package com.sydetix.plugins.xquality.hierarchy;

import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.sydetix.plugins.xquality.settings.AppSettingsState;

import java.awt.Dialog;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.eclipse.jgit.api.Git;
import org.junit.Test;

import standin.Sample;
import standin.StandInIde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class VcsLogTestPointsTest {
    /**
     * Heading, API group, scheduled group, then the separator line that console counts.
     */
    static final String REPORT = "请关注以下引用:\n# API:\n1 /order/get[GET]\n\n# 定时任务:\n1 OrderTimer:refresh[cron:0 0 * * * *,]\n\n\n------\n";

    @Test
    public void reportOfTheChangedMethodsCallersInTheVcsConsole() throws Exception {
        Path dir = Sample.project();
        String changed = commitChangingFind(dir);
        StandInIde ide = Sample.open(dir);
        // Selects the commit in the VCS log; the actions act on this selection.
        ide.selectCommits(changed);
        // as on a first use (the other test of this JVM may have turned the tip off)
        AppSettingsState.getInstance().firstTipsOfVcsLog = true;
        assertTrue(ide.perform("XpDev.VcsLogTestPoint"));
        // Waits for the tip dialog with this title, shown because firstTipsOfVcsLog is true.
        Dialog tip = Sample.dialog("使用提示");
        // Ticking this checkbox before confirming keeps the tip from showing on the next run.
        SwingUtilities.invokeAndWait(() -> Sample.find(tip, JCheckBox.class, b -> "不再提示".equals(b.getText())).setSelected(true));
        Sample.click(tip, "确定");
        // only find changed: its callers, not those of save
        assertEquals("开始分析，过程可能比较耗时...\n" + REPORT, console(ide, 1));
        // without the tip again
        assertTrue(ide.perform("XpDev.VcsLogTestPoint"));
        // The console keeps earlier output, so after the second run it holds two start lines and
        // two reports, and console waits for two separators.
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
        // package-info.java declares no class; it is committed with PayController to show that
        // such a file is skipped.
        Sample.write(dir, "src/main/java/com/example/shop/controller/package-info.java", "package com.example.shop.controller;\n");
        String added = Sample.commit(dir, "pay");
        StandInIde ide = Sample.open(dir);
        ide.selectCommits(changed, added);
        // the user asked not to show the tip again
        AppSettingsState.getInstance().firstTipsOfVcsLog = false;
        assertTrue(ide.perform("XpDev.VcsLogApiPermission"));
        List<String> rows = TestPointsTest.table(ide, "提交记录的接口权限配置");
        // The header, the /order/get row from the changed find, and the /pay row from
        // PayController, which is taken whole because it is new.
        assertEquals(3, rows.size());
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.contains(",/order/get,")) && rows.stream().anyMatch(r -> r.contains(",/pay,")));
        // package-info.java has no class to scan, and no scan failed
        assertTrue(ide.notifications().stream().noneMatch(n -> n.getContent().startsWith("analysing failed")));
        ide.close();
    }

    @Test
    public void reportOfALineDeletedInsideAMethod() throws Exception {
        Path dir = Sample.project();
        Path service = dir.resolve(CallHierarchyTest.SERVICE);
        // Removes the load(1L) call from save, so the commit changes save by a deleted line only.
        Files.writeString(service, Files.readString(service).replace("        load(1L);\n", ""));
        String deleted = Sample.commit(dir, "save loads nothing");
        StandInIde ide = Sample.open(dir);
        ide.selectCommits(deleted);
        AppSettingsState.getInstance().firstTipsOfVcsLog = false;
        assertTrue(ide.perform("XpDev.VcsLogTestPoint"));
        String console = console(ide, 1);
        // save counts as changed even though only a line was deleted, so its route is reported.
        assertTrue(console, console.contains(" /order/save[POST]\n"));
        ide.close();
    }

    @Test
    public void aFailedAnalysisIsShownToTheUser() throws Exception {
        Path dir = Sample.project();
        // a Java file at the repository root, deleted since: finding the changes fails
        Sample.write(dir, "Main.java", "public class Main {\n}\n");
        String added = Sample.commit(dir, "main");
        // Deleted only from the working tree, so the commit still lists a file that no longer
        // exists.
        Files.delete(dir.resolve("Main.java"));
        StandInIde ide = Sample.open(dir);
        ide.selectCommits(added);
        AppSettingsState.getInstance().firstTipsOfVcsLog = false;
        assertTrue(ide.perform("XpDev.VcsLogTestPoint"));
        // Each action shows its failure in its own tab, as a label text with this prefix.
        assertTrue(error(ide, "VcsLog analytics").startsWith("Oops!发生意外: "));
        assertTrue(ide.perform("XpDev.VcsLogApiPermission"));
        assertTrue(error(ide, "提交记录的接口权限配置").startsWith("Oops!发生意外: "));
        ide.close();
    }

    @Test
    public void reportOfAMergeIsAgainstItsFirstParent() throws Exception {
        Path dir = Sample.project();
        String merge;
        try (Git git = Git.open(dir.toFile())) {
            // The current branch name, checked out again before merging.
            String main = git.getRepository().getBranch();
            // side starts at the same commit as the main line, before either change.
            git.branchCreate().setName("side").call();
            Path service = dir.resolve(CallHierarchyTest.SERVICE);
            // The main-line commit changes only save.
            Files.writeString(service, Files.readString(service).replace("load(1L);", "load(2L);"));
            Sample.commit(dir, "save loads order 2");
            git.checkout().setName("side").call();
            // the second parent is the newer commit
            Thread.sleep(1000);
            commitChangingFind(dir);
            git.checkout().setName(main).call();
            // Merges side into the main line; the new head's name is the merge commit's id.
            merge = git.merge().include(git.getRepository().resolve("side")).setMessage("merge side").call().getNewHead().getName();
        }
        StandInIde ide = Sample.open(dir);
        ide.selectCommits(merge);
        AppSettingsState.getInstance().firstTipsOfVcsLog = false;
        assertTrue(ide.perform("XpDev.VcsLogTestPoint"));
        // what the merge brought to the main line: find changed
        assertEquals("开始分析，过程可能比较耗时...\n" + REPORT, console(ide, 1));
        ide.close();
    }

    @Test
    public void reportOfTheInitialCommitTakesItsClassesWhole() throws Exception {
        Path dir = Sample.project();
        // Removes the sample's history and starts a new repository, so the next commit has no
        // parent.
        FileUtil.delete(dir.resolve(".git").toFile());
        Git.init().setDirectory(dir.toFile()).call().close();
        String first = Sample.commit(dir, "shop");
        StandInIde ide = Sample.open(dir);
        ide.selectCommits(first);
        AppSettingsState.getInstance().firstTipsOfVcsLog = false;
        assertTrue(ide.perform("XpDev.VcsLogApiPermission"));
        List<String> rows = TestPointsTest.table(ide, "提交记录的接口权限配置");
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.contains(",/order/get,")) && rows.stream().anyMatch(r -> r.contains(",/order/save,")));
        ide.close();
    }

    static String commitChangingFind(Path dir) throws Exception {
        Path service = dir.resolve(CallHierarchyTest.SERVICE);
        // Turns find's return into a local variable, which changes find alone; Sample.commit
        // returns the commit id.
        Files.writeString(service, Files.readString(service).replace("return load(id);", "OrderVO order = load(id);\n        return order;"));
        return Sample.commit(dir, "find names the order");
    }

    static String error(StandInIde ide, String tab) {
        // Polls until a tab with that name exists, and returns the text of its first label.
        return Sample.waitFor("error " + tab, () -> Arrays.stream(TestPointsTest.contents(ide)).filter(c -> tab.equals(c.getDisplayName()))
                .map(c -> Sample.find(c.getComponent(), JLabel.class, l -> true).getText()).findFirst().orElse(null));
    }

    static String console(StandInIde ide, int reports) {
        return Sample.waitFor(reports + " reports", () -> {
            Content console = ToolWindowManager.getInstance(ide.project()).getToolWindow("Version Control").getContentManager().findContent("Console");
            // An empty string while the Console content is missing, so polling goes on.
            String text = console == null ? "" : Sample.find(console.getComponent(), JTextPane.class, t -> true).getText();
            // The limit -1 keeps the trailing empty piece, so n separators give n+1 pieces; one
            // report ending "------\n" splits into 2 pieces, and 2 > 1 passes.
            return text.split("------", -1).length > reports ? text : null;
        });
    }
}
