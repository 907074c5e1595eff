package com.intellij.notification;

/** Stand-in for the IntelliJ IDE's NotificationDisplayType: how a group's notifications pop up. */
public enum NotificationDisplayType {
    NONE, BALLOON, STICKY_BALLOON, TOOL_WINDOW
}
