package com.sydetix.plugins.xquality.listeners;

import com.intellij.util.messages.Topic;
import com.sydetix.plugins.xquality.ui2.ConsoleView2;

/**
 * 删除消息通知
 */
public interface DeleteListener {
    /**
     * Topic named "Delete". Subscribers receive the affected ConsoleView2 instance.
     */
    Topic<DeleteListener> topic = Topic.create("Delete", DeleteListener.class);


    void onDelete(ConsoleView2 consoleView);
}
