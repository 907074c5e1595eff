package com.sydetix.plugins.xquality.assistant;

import org.junit.Test;
import standin.Sample;
import standin.StandInIde;

public class ProbeTest {
    @Test
    public void probe() {
        StandInIde ide = Sample.open(Sample.project());
        String[][] places = {
            {"Vcs.Log.ContextMenu", "XpDev.VcsLogTestPoint", "XpDev.VcsLogApiPermission", "XpDev.VcsLogCodeReview"},
            {"Vcs.MessageActionGroup", "XpDev.CommitMessageHelper", "XpDev.VcsCommitAnalyticsTestPoint"},
            {"ConsoleView.PopupMenu", "XpDev.AutoFixIssue"},
            {"ProjectViewPopupMenu", "XpDev.CodeGenerate", "XpDev.CodeGenerateAPI", "XpDev.CodeReviewBatch"},
            {"EditorPopupMenu", "XpDev.CodeReview", "XpDev.FastAsk", "XpDev.DocsGenerate", "XpDev.FieldsCodeToDocs", "XpDev.DocsToFieldsCode", "XpDev.UnitTestGenerator", "XpDev.CodeGenerateByExisted", "XpDev.AnalyticsTestPoint", "XpDev.ApiTest", "XpDev.MultiCurl"}};
        for (String[] p : places) for (int i = 1; i < p.length; i++) {
                try {
                    System.out.println("PROBE " + p[0] + " " + p[i] + " -> " + ide.perform(p[0], p[i]));
                } catch (Throwable t) {
                    System.out.println("PROBE " + p[i] + " THREW " + t);
                }
                for (java.awt.Window w : java.awt.Window.getWindows()) if (w.isShowing() && w instanceof java.awt.Dialog) { System.out.println("PROBE dialog " + ((java.awt.Dialog) w).getTitle()); w.dispose(); }
        }
        ide.close();
    }
}
