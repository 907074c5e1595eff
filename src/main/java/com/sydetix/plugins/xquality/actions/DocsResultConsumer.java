package com.sydetix.plugins.xquality.actions;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.sydetix.plugins.xquality.ui2.RichReviewWindow;

import java.util.function.Consumer;

/**
 * Receives each streamed text chunk and posts it to the output window through invokeLater, because
 * Swing components must be updated on the event thread; queued updates run in the order they were
 * posted.
 */
final class DocsResultConsumer implements Consumer<String> {
    private RichReviewWindow output;
    private DocsGenerateTask owner;

    DocsResultConsumer(RichReviewWindow out) {
        this.output = out;
    }

    private void appendText(String t) {
        final Application application = ApplicationManager.getApplication();
        application.invokeLater(() -> {
            output.updateMessage(t);
        });
    }

    @Override
    public void accept(String s) {
        appendText(s);
    }
}
