/*
 * Declares a project-level message-bus topic named after this interface; subscribers receive a
 * String through onEnvChange.
 */
package com.sydetix.plugins.xquality.listeners;

import com.intellij.util.messages.Topic;

/**
 * 环境变化消息通知
 */
public interface EnvChangeListener {
    @Topic.ProjectLevel
    Topic<EnvChangeListener> topic = Topic.create(EnvChangeListener.class.getName(), EnvChangeListener.class);

    void onEnvChange(String message);
}
