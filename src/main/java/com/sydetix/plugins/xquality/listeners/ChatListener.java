/*
 * Defines the "Chat" message-bus topic whose subscribers get a no-argument onChat callback.
 */
package com.sydetix.plugins.xquality.listeners;

import com.intellij.util.messages.Topic;

/**
 * 智能对话消息
 */
public interface ChatListener {
    Topic<ChatListener> topic = Topic.create("Chat", ChatListener.class);


    void onChat();
}
