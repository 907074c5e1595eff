package com.sydetix.plugins.xquality.services;

import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.sydetix.plugins.xquality.code.CodeTextUtils;
import com.sydetix.plugins.xquality.data.XpUserEntity;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.settings.XpUserStorage;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Records what the user does with the assistant (the feature, whether it worked, and what it
 * worked on) in the IDE log, and tells who the user is and which IDE runs.
 */
public final class ActivityRecorder {
    private static final Logger LOG = Logger.getInstance(ActivityRecorder.class);
    private static final NotificationLogger notifier = new NotificationLogger(ActivityRecorder.class);

    /**
     * One log line: the feature (the calling class and method), the project, success and text.
     */
    private static void log(Project project, String text, boolean success) {
        String feature = StackWalker.getInstance().walk(s -> s.skip(2).findFirst()
                .map(f -> StringUtils.substringAfterLast(f.getClassName(), ".") + "." + f.getMethodName()).orElse(""));
        LOG.info("[activity] " + feature + (project == null ? "" : " @" + project.getName()) + (success ? " ok: " : " failed: ") + text);
    }

    public static void record() {
        log(null, "", true);
    }

    public static void record(Project project, String text) {
        log(project, text, true);
    }

    public static void record(Project project, String text, boolean success) {
        log(project, text, success);
    }

    /**
     * With the files the activity wrote.
     */
    public static void record(Project project, String text, List<String> files) {
        log(project, text + " " + files, true);
    }

    public static void recordAction(Project project, String text) {
        log(project, text, true);
    }

    public static void recordActivity(Project project, String text) {
        log(project, text, true);
    }

    public static void recordActivity(Project project, String text, boolean success) {
        log(project, text, success);
    }

    public static void recordAnalysis(Project project, String text, boolean success) {
        log(project, text, success);
    }

    public static void recordTestPointAnalysis(Project project, String text, boolean success) {
        log(project, text, success);
    }

    public static void recordPrompt(Project project, String text) {
        log(project, text, true);
    }

    public static void recordPromptUsage(Project project, String text) {
        log(project, text, true);
    }

    public static void recordQuestion(Project project, String text) {
        log(project, text, true);
    }

    public static void recordFailure(Project project, String text) {
        log(project, text, false);
    }

    /**
     * Logs the message and shows it as a notification in the project.
     */
    public static void showProjectMessage(Project project, String message, boolean important) {
        log(project, message, true);
        notifier.showNotification(project, "提示", message, important);
    }

    /**
     * The signed-in user's name, else getEnName.
     */
    public static String getUserName(Project project) {
        XpUserEntity user = XpUserStorage.getInstance().getXpUser();
        return user != null && StringUtils.isNotEmpty(user.getName()) ? user.getName() : getEnName(project);
    }

    /**
     * The account name of the project's git user (the part of user.email before "@"), else the
     * system user's name.
     */
    public static String getEnName(Project project) {
        String email = CodeTextUtils.runCommand(new File(project.getBasePath()), new String[]{"git", "config", "user.email"});
        return StringUtils.isNotBlank(email) ? StringUtils.substringBefore(email.trim(), "@") : System.getProperty("user.name");
    }

    public static String getIdeVersion() {
        return ApplicationInfo.getInstance().getFullVersion();
    }

    public static String getIdeaVersion() {
        return getIdeVersion();
    }
}
