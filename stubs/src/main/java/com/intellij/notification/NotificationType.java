package com.intellij.notification;

/** Stand-in for the IntelliJ IDE's NotificationType: the severity a notification is shown with. */
public enum NotificationType {
    INFORMATION, WARNING, ERROR
}
