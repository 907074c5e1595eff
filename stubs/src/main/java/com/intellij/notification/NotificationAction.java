package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;

/** Stand-in for the IntelliJ IDE's NotificationAction: an action shown on a notification. */
public abstract class NotificationAction extends DumbAwareAction {
    public NotificationAction(String text) {
        super(text);
    }

    public static NotificationAction createSimple(String text, Runnable action) {
        return new NotificationAction(text) {
            @Override
            public void actionPerformed(AnActionEvent e, Notification notification) {
                action.run();
            }
        };
    }

    @Override
    public final void actionPerformed(AnActionEvent e) {
        // Missing notification data passes null here; the IDE's Notification.get throws instead.
        actionPerformed(e, e.getData(Notification.KEY));
    }

    public abstract void actionPerformed(AnActionEvent e, Notification notification);
}
