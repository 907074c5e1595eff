package com.intellij.openapi.diagnostic;

import com.intellij.util.Consumer;

import java.awt.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the IntelliJ IDE's ErrorReportSubmitter: sends the errors the user reports from
 * the IDE's error list (the stand-in IDE calls it for its error handler of plugin.xml).
 */
public abstract class ErrorReportSubmitter {
    public @NotNull abstract String getReportActionText();

    public @Nullable String getPrivacyNoticeText() {
        return null;
    }

    public @Nullable String getReporterAccount() {
        return null;
    }

    public void changeReporterAccount(@NotNull Component parentComponent) {
        throw new UnsupportedOperationException();
    }

    /** Returns whether the report is being sent; the outcome goes to the consumer. */
    public abstract boolean submit(IdeaLoggingEvent @NotNull [] events, @Nullable String additionalInfo,
                                   @NotNull Component parentComponent, @NotNull Consumer<? super SubmittedReportInfo> consumer);
}
