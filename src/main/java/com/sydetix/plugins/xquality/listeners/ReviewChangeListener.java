/*
 * Declares a project-level message-bus topic named after this interface; subscribers receive a
 * String through onChange.
 */
package com.sydetix.plugins.xquality.listeners;

import com.intellij.util.messages.Topic;

/**
 * 变更消息通知
 */
public interface ReviewChangeListener {
    @Topic.ProjectLevel
    Topic<ReviewChangeListener> topic = Topic.create(ReviewChangeListener.class.getName(), ReviewChangeListener.class);

    void onChange(String message);
}
