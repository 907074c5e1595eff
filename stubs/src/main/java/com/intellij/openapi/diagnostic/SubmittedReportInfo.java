package com.intellij.openapi.diagnostic;

/**
 * Stand-in for the IntelliJ IDE's SubmittedReportInfo: the outcome of sending an error report.
 */
public class SubmittedReportInfo {
    public enum SubmissionStatus {
        NEW_ISSUE, DUPLICATE, FAILED
    }

    private final SubmissionStatus status;

    public SubmittedReportInfo(SubmissionStatus status) {
        this.status = status;
    }

    public SubmissionStatus getStatus() {
        return status;
    }
}
