package com.intellij.ide;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Timer;

import org.jetbrains.annotations.NotNull;

import standin.Services;

/**
 * Stand-in for the IntelliJ IDE's IdeEventQueue: runs idle listeners (on the EDT) once the user
 * has not used keyboard or mouse for their timeout; any key or mouse event starts the wait again.
 */
public final class IdeEventQueue {
    private final Map<Runnable, Timer> idleListeners = new ConcurrentHashMap<>();

    private IdeEventQueue() {
        Toolkit.getDefaultToolkit().addAWTEventListener(e -> idleListeners.values().forEach(Timer::restart),
                AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
    }

    public static IdeEventQueue getInstance() {
        return Services.app(IdeEventQueue.class, IdeEventQueue::new);
    }

    public void addIdleListener(@NotNull Runnable runnable, int timeoutMillis) {
        Timer timer = new Timer(timeoutMillis, e -> runnable.run());
        timer.setRepeats(false);
        idleListeners.put(runnable, timer);
        timer.start();
    }

    public void removeIdleListener(@NotNull Runnable runnable) {
        Timer timer = idleListeners.remove(runnable);
        if (timer != null) {
            timer.stop();
        }
    }
}
