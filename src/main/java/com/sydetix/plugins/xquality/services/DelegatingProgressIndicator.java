/*
 * Progress indicator that, when cancelled, also cancels the indicator it wraps; reviewFile
 * attaches it as a state delegate so cancellation reaches the per-file indicator.
 */
package com.sydetix.plugins.xquality.services;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.util.AbstractProgressIndicatorExBase;

final class DelegatingProgressIndicator extends AbstractProgressIndicatorExBase {
    private ProgressIndicator indicator;

    DelegatingProgressIndicator(ProgressIndicator indicator) {
        this.indicator = indicator;
    }

    @Override
    public final void cancel() {
        super.cancel();
        this.indicator.cancel();
    }
}
