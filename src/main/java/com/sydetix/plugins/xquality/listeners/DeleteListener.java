package com.sydetix.plugins.xquality.listeners;

import com.intellij.util.messages.Topic;
import com.sydetix.plugins.xquality.ui2.MessageBubble;

/**
 * 删除消息通知
 */
public interface DeleteListener {
    /**
     * Topic named "Delete". Subscribers receive the affected MessageBubble instance.
     */
    Topic<DeleteListener> topic = Topic.create("Delete", DeleteListener.class);


    void onDelete(MessageBubble bubble);
}
