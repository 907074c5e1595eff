/*
 * Declares a project-level message-bus topic named after this interface; subscribers receive a
 * String through onRemoved.
 */
package com.sydetix.plugins.xquality.listeners;

import com.intellij.util.messages.Topic;

/**
 * 移除消息通知
 */
public interface RemovalListener {
    @Topic.ProjectLevel
    Topic<RemovalListener> topic = Topic.create(RemovalListener.class.getName(), RemovalListener.class);


    void onRemoved(String message);
}
