/*
 * Appends each streamed String chunk to the StringBuilder that generateRestCode reads after
 * streaming ends; a chunk that is not a String throws ClassCastException.
 */
package com.sydetix.plugins.xquality.ui2;

import java.util.function.Consumer;

final class RestCodeConsumer implements Consumer {
    private StringBuilder builder;
    private CodeGenerateDialog owner;

    RestCodeConsumer(StringBuilder builder) {
        this.builder = builder;
    }

    private void append(String string) {
        this.builder.append(string);
    }

    @Override
    public final void accept(Object object) {
        String block = (String) object;
        this.builder.append(block);
    }
}
