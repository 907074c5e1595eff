package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import standin.NotificationCenter;

/**
 * Stand-in for the IntelliJ IDE's Notification: a title, content, type and actions; notify hands
 * it to the stand-in IDE's {@link NotificationCenter}.
 */
public class Notification {
    /** Data key under which a notification's actions find the notification they were clicked on. */
    public static final DataKey<Notification> KEY = DataKey.create("Notification");

    private final String groupId;
    private final String title;
    private final String content;
    private final NotificationType type;
    private String subtitle;
    private NotificationListener listener;
    private boolean important;
    private boolean expired;
    private final List<AnAction> actions = new ArrayList<>();

    public Notification(String groupId, String title, String content, NotificationType type) {
        this.groupId = groupId;
        this.title = title;
        this.content = content;
        this.type = type;
    }

    public void notify(Project project) {
        NotificationCenter.add(project, this);
    }

    /**
     * Expiring here only sets the flag and reports it to NotificationCenter, on every call; the
     * IDE's Notification also hides its balloon and runs its when-expired callbacks.
     */
    public void expire() {
        expired = true;
        NotificationCenter.changed(this);
    }

    public boolean isExpired() {
        return expired;
    }

    public Notification addActions(Collection<? extends AnAction> actions) {
        this.actions.addAll(actions);
        return this;
    }

    public Notification addAction(AnAction action) {
        actions.add(action);
        return this;
    }

    public List<AnAction> getActions() {
        return actions;
    }

    public Notification setListener(NotificationListener listener) {
        this.listener = listener;
        return this;
    }

    public NotificationListener getListener() {
        return listener;
    }

    public Notification setImportant(boolean important) {
        this.important = important;
        return this;
    }

    public boolean isImportant() {
        return important;
    }

    public Notification setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public NotificationType getType() {
        return type;
    }
}
