package standin;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.Project;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Part of the stand-in IDE (not an IDE class): the notifications shown so far, per project (a null
 * project stands for all of them, as in the IDE). The IDE's window listens for new and expired
 * ones; {@link #run} runs a notification's action as a click on it would.
 */
public final class NotificationCenter {
    private static final List<Map.Entry<Project, Notification>> SHOWN = new CopyOnWriteArrayList<>();
    private static final List<Map.Entry<Project, Consumer<Notification>>> LISTENERS = new CopyOnWriteArrayList<>();

    private NotificationCenter() {
    }

    /** Records a notification unless its group neither pops up nor goes to the event log. */
    public static void add(Project project, Notification notification) {
        NotificationGroup group = NotificationGroup.findRegisteredGroup(notification.getGroupId());
        if (group != null && group.getDisplayType() == NotificationDisplayType.NONE && !group.isLogByDefault()) {
            return;
        }
        SHOWN.add(new SimpleEntry<>(project, notification));
        changed(notification);
    }

    /** Tells the listeners of the notification's project that it was added or expired. */
    public static void changed(Notification notification) {
        SHOWN.stream().filter(e -> e.getValue() == notification).findFirst().ifPresent(shown ->
                LISTENERS.stream()
                        .filter(l -> shown.getKey() == null || l.getKey() == shown.getKey())
                        .forEach(l -> l.getValue().accept(notification)));
    }

    /** The notifications shown in the project, expired ones included, oldest first. */
    public static List<Notification> get(Project project) {
        return SHOWN.stream()
                .filter(e -> e.getKey() == null || e.getKey() == project)
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
    }

    public static void listen(Project project, Consumer<Notification> listener) {
        LISTENERS.add(new SimpleEntry<>(project, listener));
    }

    /** Runs one of the notification's actions as a click on it does; returns whether it ran. */
    public static boolean run(Project project, Notification notification, AnAction action) {
        return ActionRunner.perform(action, dataId -> Notification.KEY.getName().equals(dataId) ? notification
                : CommonDataKeys.PROJECT.getName().equals(dataId) ? project : null, "Notification");
    }
}
