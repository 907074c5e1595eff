/*
 * Feeds streamed review text to the panel through CodeReviewBase.postMessage. The first chunk
 * replaces whatever the panel showed, and each later chunk is appended.
 */
package com.sydetix.plugins.xquality.actions;

import com.sydetix.plugins.xquality.ui2.RichReviewWindow;

import java.util.function.Consumer;

final class ReviewChunkConsumer implements Consumer<String> {
    private RichReviewWindow view;
    private boolean first;
    private ReviewTask owner;

    ReviewChunkConsumer(RichReviewWindow resultView) {
        this.view = resultView;
        this.first = true;
    }

    @Override
    public final void accept(String chunk) {
        if (this.first) {
            CodeReviewBase.postMessage(this.view, chunk, false);
            this.first = false;
        } else {
            CodeReviewBase.postMessage(this.view, chunk, true);
        }
    }
}
