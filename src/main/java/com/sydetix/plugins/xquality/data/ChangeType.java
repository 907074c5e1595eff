package com.sydetix.plugins.xquality.data;

/**
 * Commit types of a conventional commit message header, "type(scope): title".
 */
public enum ChangeType {
    FEAT, FIX, DOCS, STYLE, REFACTOR, PERF, TEST, BUILD, CI, CHORE, REVERT;

    /**
     * The type as written in the message, e.g. "feat"; valueOf(label.toUpperCase()) reads it back.
     */
    public String label() {
        return name().toLowerCase();
    }

    @Override
    public String toString() {
        return label();
    }
}
