package com.sydetix.plugins.xquality.types;

/**
 * What a chat request asks the model to do; the progress text names it.
 */
public enum ActionType {
    CHAT, FIX, DOCUMENTATION, EXPLAIN, COMPLETE, CONVERT, REVIEW, TESTS, OPTIMIZE, IMPROVE, EDIT
}
