/*
 * Subclass of TestDraftBase built with the byte constructor, so every inherited field starts
 * unset.
 */
package com.sydetix.plugins.xquality.form;

public final class TestDraft
        extends TestDraftBase {
    private TestDraft() {
        super((byte) 0);
    }
}
