package com.intellij.notification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the IntelliJ IDE's NotificationGroup: makes notifications under one group id and
 * registers itself by that id, so the host knows how the group's notifications are shown.
 */
public class NotificationGroup {
    private static final Map<String, NotificationGroup> REGISTERED = new ConcurrentHashMap<>();

    private final String displayId;
    private final NotificationDisplayType displayType;
    private final boolean logByDefault;

    public NotificationGroup(String displayId, NotificationDisplayType displayType, boolean logByDefault) {
        this.displayId = displayId;
        this.displayType = displayType;
        this.logByDefault = logByDefault;
        REGISTERED.put(displayId, this);
    }

    /**
     * Only groups made by this constructor are found here; the IDE also looks up groups declared
     * in plugin.xml through NotificationGroupManager.
     */
    public static NotificationGroup findRegisteredGroup(String displayId) {
        return REGISTERED.get(displayId);
    }

    public Notification createNotification(String title, String content, NotificationType type) {
        return new Notification(displayId, title, content, type);
    }

    public Notification createNotification(String title, String subtitle, String content, NotificationType type) {
        return new Notification(displayId, title, content, type).setSubtitle(subtitle);
    }

    public String getDisplayId() {
        return displayId;
    }

    public NotificationDisplayType getDisplayType() {
        return displayType;
    }

    public boolean isLogByDefault() {
        return logByDefault;
    }
}
