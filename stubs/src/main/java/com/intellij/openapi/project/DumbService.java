/*
 * Keeps the IDE's steps for smart-mode read actions, dumb-awareness filtering and alternative
 * resolve, all resting on the abstract isDumb, getProject and setAlternativeResolveEnabled that a
 * concrete service supplies.
 */
package com.intellij.openapi.project;

import com.intellij.ide.lightEdit.LightEditCompatible;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.messages.Topic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the IntelliJ IDE's DumbService: kotlin-compiler's copy (rewritten in Java with the
 * same steps) plus wrapGently, which wraps a component that cannot work while the IDE indexes.
 */
public abstract class DumbService {
    public static final Companion Companion = new Companion();
    public static final Topic<DumbModeListener> DUMB_MODE = new Topic<>("dumb mode", DumbModeListener.class, Topic.BroadcastDirection.NONE);

    /**
     * Declares no callbacks, unlike the IDE's listener, which has enteredDumbMode and exitDumbMode
     * to override.
     */
    public interface DumbModeListener {
    }

    public abstract ModificationTracker getModificationTracker();

    public abstract boolean isDumb();

    public abstract void waitForSmartMode();

    public final void runReadActionInSmartMode(@NotNull Runnable r) {
        if (ApplicationManager.getApplication().isReadAccessAllowed()) {
            r.run();
            return;
        }
        while (true) {
            waitForSmartMode();
            boolean done = ReadAction.compute(() -> {
                if (getProject().isDisposed()) {
                    throw new ProcessCanceledException();
                }
                if (isDumb()) {
                    return false;
                }
                r.run();
                return true;
            });
            if (done) {
                return;
            }
        }
    }

    public final <T> @NotNull List<T> filterByDumbAwareness(@NotNull Collection<? extends T> collection) {
        if (isDumb() && (getProject() instanceof LightEditCompatible || Registry.Companion.is("ide.dumb.mode.check.awareness"))) {
            boolean isLightEdit = getProject() instanceof LightEditCompatible;
            List<T> result = new ArrayList<>(collection.size());
            for (T element : collection) {
                if (Companion.isDumbAware(element, isLightEdit)) {
                    result.add(element);
                }
            }
            return result;
        }
        return collection instanceof List ? (List<T>) collection : new ArrayList<>(collection);
    }

    public abstract void completeJustSubmittedTasks();

    public abstract Project getProject();

    public final <T, E extends Throwable> T computeWithAlternativeResolveEnabled(@NotNull ThrowableComputable<T, E> runnable) throws E {
        boolean alternative = isDumb();
        if (alternative) {
            setAlternativeResolveEnabled(true);
        }
        try {
            return runnable.compute();
        } finally {
            if (alternative) {
                setAlternativeResolveEnabled(false);
            }
        }
    }

    public final <E extends Throwable> void runWithAlternativeResolveEnabled(@NotNull ThrowableRunnable<E> runnable) throws E {
        boolean alternative = isDumb();
        if (alternative) {
            setAlternativeResolveEnabled(true);
        }
        try {
            runnable.run();
        } finally {
            if (alternative) {
                setAlternativeResolveEnabled(false);
            }
        }
    }

    public abstract boolean isAlternativeResolveEnabled();

    public abstract void setAlternativeResolveEnabled(boolean enabled);

    public final boolean isUsableInCurrentContext(@NotNull Object thing) {
        return !isDumb() || Companion.isDumbAware(thing, getProject() instanceof LightEditCompatible);
    }

    /** The component in a {@link DumbUnawareHider}, which shows it (the stand-in IDE never indexes). */
    public @NotNull JComponent wrapGently(@NotNull JComponent dumbUnawareContent, @NotNull Disposable parentDisposable) {
        // parentDisposable is ignored and nothing subscribes to DUMB_MODE, whereas the IDE's
        // version listens on the project's message bus until that disposable goes and hides the
        // content while indexing runs.
        return new DumbUnawareHider(dumbUnawareContent);
    }

    public static boolean isDumb(@NotNull Project project) {
        return Companion.isDumb(project);
    }

    public static DumbService getInstance(@NotNull Project project) {
        return Companion.getInstance(project);
    }

    public static boolean isDumbAware(Object o) {
        return Companion.isDumbAware(o);
    }

    public static final class Companion {
        private Companion() {
        }

        public boolean isDumb(@NotNull Project project) {
            return getInstance(project).isDumb();
        }

        public DumbService getInstance(@NotNull Project project) {
            DumbService service = project.getService(DumbService.class);
            if (service == null) {
                throw new IllegalStateException("Cannot find service " + DumbService.class.getName() + " in " + project);
            }
            return service;
        }

        public boolean isDumbAware(Object o) {
            return isDumbAware(o, false);
        }

        private boolean isDumbAware(Object o, boolean isLightEdit) {
            if (!isLightEdit && !Registry.Companion.is("ide.dumb.mode.check.awareness")) {
                return true;
            }
            return o instanceof PossiblyDumbAware ? ((PossiblyDumbAware) o).isDumbAware() : o instanceof DumbAware;
        }
    }
}
