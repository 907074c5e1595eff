/*
 * Wraps the IDE logger and the notification system so that each message is written to the log and
 * also posted as a notification. Six notification groups, one per level plus one for tips, are
 * built from the owning class name. Each level method pairs a logger call with a notification in
 * the matching group, and the variants without a project pass a null project. Every show and
 * create helper ends in createTipNotification, which builds a tips notification, attaches any
 * actions and shows it. When given a positive delay, it also expires the notification later on a
 * background thread.
 */
package com.sydetix.plugins.xquality.log;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Notification Manager of the plugin.
 */
public class NotificationLogger {

    private static final boolean SHOW_DEBUG = false;

    private static final boolean SHOW_MESSAGES = true;

    private static final boolean SHOW_WARNINGS = true;

    private static final boolean SHOW_ERRORS = false;

    private static final boolean SHOW_TIPS = true;

    /**
     * Log category is the owning class's fully qualified name, so log settings for that class
     * control which levels reach the IDE log.
     */
    private final @NotNull Logger logger;

    private final @NotNull NotificationGroup traceGroup;
    private final @NotNull NotificationGroup debugGroup;
    private final @NotNull NotificationGroup infoGroup;
    private final @NotNull NotificationGroup warningGroup;
    private final @NotNull NotificationGroup errorGroup;
    private final @NotNull NotificationGroup tipsGroup;

    /**
     * Group ids are the class name plus a level suffix; for a class com.a.B the error group id is
     * "com.a.B (errors)". Trace and debug use display type NONE, so they never pop up and are not
     * logged to the event log by default. Info is logged but not shown. Warnings and tips appear
     * as balloons, and errors as sticky balloons that stay until dismissed.
     */
    public NotificationLogger(final @NotNull Class<?> clazz) {
        logger = Logger.getInstance(clazz.getName());

        traceGroup = new NotificationGroup(clazz.getName() + " (trace)", NotificationDisplayType.NONE, false);
        debugGroup = new NotificationGroup(clazz.getName() + " (debug)", NotificationDisplayType.NONE, false);
        infoGroup = new NotificationGroup(clazz.getName() + " (info)", NotificationDisplayType.NONE, true);
        warningGroup = new NotificationGroup(clazz.getName() + " (warnings)", NotificationDisplayType.BALLOON, true);
        errorGroup = new NotificationGroup(clazz.getName() + " (errors)", NotificationDisplayType.STICKY_BALLOON, true);
        tipsGroup = new NotificationGroup(clazz.getName() + " (tips)", NotificationDisplayType.BALLOON, true);
    }

    /**
     * Write debug log for notification.
     *
     * @param messageContent Debug message to log.
     */
    public void debug(final @NotNull String messageContent) {
        // A null project gives the subtitle "XP Dev Assistant" and posts the notification without
        // binding it to any project.
        debugIn(null, messageContent);
    }

    /**
     * Writes at debug level to the IDE log first, then posts a notification titled "DEBUG" whose
     * subtitle names the project when one is given.
     */
    public void debugIn(final Project project, final @NotNull String messageContent) {
        logger.debug(messageContent);
        debugGroup
                .createNotification("DEBUG",
                        getSubtitle(project),
                        messageContent, NotificationType.INFORMATION)
                .notify(project);
    }

    private void debugThrowable(final @NotNull String messageContent, Throwable throwable) {
        debugProjectThrowable(null, messageContent, throwable);
    }

    /**
     * The throwable goes only to the IDE log; the notification carries just the message text.
     */
    private void debugProjectThrowable(final Project project, final @NotNull String messageContent, Throwable throwable) {
        logger.debug(messageContent, throwable);
        debugGroup
                .createNotification("DEBUG",
                        getSubtitle(project),
                        messageContent, NotificationType.INFORMATION).notify(project);
    }

    /**
     * Write error log for notification.
     *
     * @param messageContent Error message to log.
     */
    public void error(final @NotNull String messageContent) {
        errorIn(null, messageContent);
    }

    /**
     * Errors go to the log through Logger.error and are also shown as a sticky balloon titled
     * "ERROR".
     */
    public void errorIn(final Project project, final @NotNull String messageContent) {
        logger.error(messageContent);
        errorGroup
                .createNotification("ERROR",
                        getSubtitle(project),
                        messageContent, NotificationType.ERROR)
                .notify(project);
    }

    private void errorThrowable(final @NotNull String messageContent, Throwable throwable) {
        errorProjectThrowable(null, messageContent, throwable);
    }

    /**
     * As with the other throwable variants, the stack trace reaches only the log, not the
     * notification.
     */
    private void errorProjectThrowable(final Project project, final @NotNull String messageContent, Throwable throwable) {
        logger.error(messageContent, throwable);
        errorGroup
                .createNotification("ERROR",
                        getSubtitle(project),
                        messageContent, NotificationType.ERROR)
                .notify(project);
    }

    /**
     * Write info log for notification.
     *
     * @param messageContent Info message to show.
     */
    public void info(final @NotNull String messageContent) {
        infoIn(null, messageContent);
    }

    /**
     * The info group is silent, so this message shows up in the log and event log only, not as a
     * balloon.
     */
    private void infoIn(final Project project, final @NotNull String messageContent) {
        logger.info(messageContent);
        infoGroup
                .createNotification("INFORMATION",
                        getSubtitle(project),
                        messageContent, NotificationType.INFORMATION)
                .notify(project);
    }

    public void infoThrowable(final @NotNull String messageContent, Throwable throwable) {
        infoProjectThrowable(null, messageContent, throwable);
    }


    /**
     * The throwable is logged at info level; the notification shows only the message.
     */
    private void infoProjectThrowable(final Project project, final @NotNull String messageContent, Throwable throwable) {
        logger.info(messageContent, throwable);
        infoGroup
                .createNotification("INFORMATION",
                        getSubtitle(project),
                        messageContent, NotificationType.INFORMATION)
                .notify(project);
    }

    /**
     * Write trace format log for notification.
     *
     * @param messageContent Trace message to log.
     */
    public void trace(final @NotNull String messageContent) {
        traceIn(null, messageContent);
    }

    private void traceCaller(final Project project) {
        final StackTraceElement element = Thread.currentThread().getStackTrace()[2];
        final String location = element.getFileName() + ":" + element.getLineNumber();
        traceIn(project, location + " (#" + element.getMethodName() + ")");
    }

    /**
     * Trace output needs trace level enabled for this class's log category; the notification is
     * posted to the silent trace group either way.
     */
    private void traceIn(final Project project, final @NotNull String messageContent) {
        logger.trace(messageContent);
        traceGroup
                .createNotification("TRACE",
                        getSubtitle(project),
                        messageContent, NotificationType.INFORMATION)
                .notify(project); // traceGroup创建通知
    }

    /**
     * Index 2 is the method that called traceEnter, so the text names the caller, for example
     * "#run @ Foo.java:42". The project passed on is null.
     */
    public void traceEnter() {
        final StackTraceElement element = Thread.currentThread().getStackTrace()[2];
        final String location = element.getFileName() + ":" + element.getLineNumber();
        //noinspection ConstantConditions
        traceEnterWith(null, element.getMethodName(), location);
    }

    /**
     * Same stack indexing as traceEnter, but the notification carries the given project.
     */
    private void traceEnterCaller(final Project project) {
        final StackTraceElement element = Thread.currentThread().getStackTrace()[2];
        final String location = element.getFileName() + ":" + element.getLineNumber();
        traceEnterWith(project, element.getMethodName(), location);
    }

    /**
     * The method and location text fills the subtitle slot, and the project subtitle fills the
     * content slot, the reverse of the other level methods.
     */
    private void traceEnterWith(final Project project, final @NotNull String methodName, final @NotNull String location) {
        final String messageContent = "#" + methodName + " @ " + location;
        logger.trace(messageContent); // console
        traceGroup
                .createNotification("TRACE ENTER",
                        messageContent,
                        getSubtitle(project),
                        NotificationType.INFORMATION) // 创建通知
                .notify(project); // traceGroup创建通知
    }

    /**
     * Write warning log for notification.
     *
     * @param messageContent Warning message to show.
     */
    public void warn(final @NotNull String messageContent) {
        warnIn(null, messageContent);
    }

    /**
     * Warnings are logged and also shown as a non-sticky balloon titled "WARNING".
     */
    public void warnIn(final Project project, final @NotNull String messageContent) {
        logger.warn(messageContent);
        warningGroup
                .createNotification("WARNING",
                        getSubtitle(project),
                        messageContent, NotificationType.WARNING)
                .notify(project);
    }

    public void warnThrowable(final @NotNull String messageContent, Throwable throwable) {
        warnProjectThrowable(null, messageContent, throwable);
    }

    /**
     * The throwable reaches only the log; the balloon shows the message text.
     */
    public void warnProjectThrowable(final Project project, final @NotNull String messageContent, Throwable throwable) {
        logger.warn(messageContent, throwable);
        warningGroup
                .createNotification("WARNING",
                        getSubtitle(project),
                        messageContent, NotificationType.WARNING)
                .notify(project);
    }

    private Notification createInfoNotification(final @NotNull String messageContent) {
        return createTitledNotificationInternal(null, getSubtitle(null), messageContent);
    }

    /**
     * Uses the subtitle as the notification title. Through the create chain it is important, has
     * no actions and has delay 0, so it never expires on its own.
     */
    public void showInfo(final @NotNull String messageContent) {
        createTitledNotificationInternal(null, getSubtitle(null), messageContent);
    }

    /**
     * Returns the shown notification so the caller can expire or update it; the title is "Project:
     * <name>".
     */
    public Notification createProjectInfoNotification(final Project project, final @NotNull String messageContent) {
        return createTitledNotificationInternal(project, getSubtitle(project), messageContent);
    }

    public void showProjectInfo(final Project project, final @NotNull String messageContent) {
        createTitledNotificationInternal(project, getSubtitle(project), messageContent);
    }

    private Notification createTitledNotification(final Project project, final @NotNull String title, final @NotNull String messageContent) {
        return createTitledNotificationInternal(project, title, messageContent);
    }

    /**
     * Goes through the showNotification path, so the notification is marked important and expires
     * after 3500 ms.
     */
    private void showImportantTip(final Project project, final @NotNull String title, final @NotNull String messageContent) {
        showNotification(project, title, messageContent, true);
    }

    /**
     * Passes null actions, which createTipNotification treats the same as an empty collection.
     */
    public Notification createTitledNotificationInternal(final Project project, final @NotNull String title, final @NotNull String messageContent) {
        return createNotificationWithActions(project, title, messageContent, null);
    }

    public void showNotification(final Project project, final @NotNull String title, final @NotNull String messageContent, boolean important) {
        showNotificationWithActions(project, title, messageContent, important, null);
    }

    /**
     * Delay 0 means the notification stays until the user or the caller dismisses it.
     */
    public Notification createNotificationWithActions(final Project project, final @NotNull String title, final @NotNull String messageContent, final Collection<NotificationAction> actions) {
        return createTipNotification(project, title, messageContent, true, actions, 0);
    }

    /**
     * Fixed delay of 3500 ms; the notification expires about 3.5 seconds after it is shown.
     */
    private void showNotificationWithActions(final Project project, final @NotNull String title, final @NotNull String messageContent, boolean important, final Collection<NotificationAction> actions) {
        createTipNotification(project, title, messageContent, important, actions, 3500);
    }

    /**
     * Content may contain hyperlinks; the URL opening listener opens clicked links in the browser.
     * Important notifications are kept on screen rather than fading out on their own. The
     * notification is always shown before it is returned, whatever the delay.
     */
    public Notification createTipNotification(final Project project, final @NotNull String title, final @NotNull String messageContent, boolean important, final Collection<NotificationAction> actions, int delay) {
        Notification notification = tipsGroup
                .createNotification(title, messageContent, NotificationType.INFORMATION)
                .setListener(NotificationListener.URL_OPENING_LISTENER);
        notification.setImportant(important);
        // Null or empty action collections are skipped, so callers may pass either.
        if (actions != null && ! actions.isEmpty()) {
            notification.addActions(actions);
        }
        notification.notify(project);

        // Zero or negative delays schedule nothing, so the notification stays until it is expired
        // elsewhere.
        if (delay > 0) {
            // 指定延迟后, 取消通知.
            ScheduledExecutorService singleThreadSchedule = Executors.newSingleThreadScheduledExecutor();
            // Each call that has a delay creates its own single-thread scheduler, used for just
            // this one expiry.
            singleThreadSchedule.schedule(() -> notification.expire(), delay, TimeUnit.MILLISECONDS);
            // the pending expiry still runs; the thread ends afterwards
            singleThreadSchedule.shutdown();
        }
        return notification;
    }

    /**
     * A null project yields "XP Dev Assistant"; a project named demo yields "Project: demo".
     */
    private static @NotNull String getSubtitle(final @Nullable Project project) {
        return
                project == null
                        ?
                        "XP Dev Assistant"
                        :
                        "Project: " +
                                findProjectName(project)
                                        .orElse("<unspecified>");
    }

    /**
     * Returns empty only for a null project; otherwise it wraps the project's name.
     */
    private static Optional<String> findProjectName(final @Nullable Project project) {
        return project == null
                ? Optional.empty()
                : Optional.of(project.getName());
    }
}
