package com.intellij.openapi.progress;

import com.intellij.core.CoreBundle;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.EdtReplacementThread;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.ObjectUtils;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the IntelliJ IDE's Task: kotlin-compiler's copy plus queue() and the
 * Backgroundable(project, title[, canBeCancelled]) constructors.
 */
public abstract class Task implements Progressive, TaskInfo {
    private static final Logger LOG = Logger.getInstance(Task.class);

    protected final Project myProject;
    protected final JComponent myParentComponent;
    protected String myTitle;
    private final boolean myCanBeCancelled;
    private String myCancelText = CoreBundle.message("button.cancel");
    private String myCancelTooltipText = CoreBundle.message("button.cancel");

    private Task(@Nullable Project project, @Nullable JComponent parentComponent, @NotNull String title, boolean canBeCancelled) {
        myProject = project;
        myParentComponent = parentComponent;
        myTitle = title;
        myCanBeCancelled = canBeCancelled;
    }

    /** Runs the task: in the background for a Backgroundable, under a modal progress otherwise. */
    public final void queue() {
        ProgressManager.getInstance().run(this);
    }

    public void onCancel() {
    }

    public void onSuccess() {
    }

    public void onThrowable(@NotNull Throwable error) {
        LOG.error(error);
    }

    public void onFinished() {
    }

    public @NotNull EdtReplacementThread whereToRunCallbacks() {
        return EdtReplacementThread.EDT_WITH_IW;
    }

    public final Project getProject() {
        return myProject;
    }

    public final JComponent getParentComponent() {
        return myParentComponent;
    }

    public final @NotNull String getTitle() {
        return myTitle;
    }

    public final String getCancelText() {
        return myCancelText;
    }

    public boolean isHeadless() {
        return ApplicationManager.getApplication().isUnitTestMode() || ApplicationManager.getApplication().isHeadlessEnvironment();
    }

    public final boolean isCancellable() {
        return myCanBeCancelled;
    }

    public abstract boolean isModal();

    public final @NotNull Modal asModal() {
        if (isModal()) {
            return (Modal) this;
        }
        throw new IllegalStateException("Not a modal task");
    }

    public final @NotNull Backgroundable asBackgroundable() {
        if (!isModal()) {
            return (Backgroundable) this;
        }
        throw new IllegalStateException("Not a backgroundable task");
    }

    public abstract static class Backgroundable extends Task implements PerformInBackgroundOption {
        private final PerformInBackgroundOption myBackgroundOption;

        public Backgroundable(@Nullable Project project, @NotNull String title) {
            this(project, title, true);
        }

        public Backgroundable(@Nullable Project project, @NotNull String title, boolean canBeCancelled) {
            this(project, title, canBeCancelled, null);
        }

        public Backgroundable(@Nullable Project project, @NotNull String title, boolean canBeCancelled,
                              @Nullable PerformInBackgroundOption backgroundOption) {
            this(project, null, title, canBeCancelled, backgroundOption);
        }

        public Backgroundable(@Nullable Project project, @Nullable JComponent parentComponent, @NotNull String title,
                              boolean canBeCancelled, @Nullable PerformInBackgroundOption backgroundOption) {
            super(project, parentComponent, title, canBeCancelled);
            myBackgroundOption = ObjectUtils.notNull(backgroundOption, ALWAYS_BACKGROUND);
            if (StringUtil.isEmptyOrSpaces(title)) {
                LOG.warn("Empty title for backgroundable task.", new Throwable());
            }
        }

        @Override
        public boolean shouldStartInBackground() {
            return myBackgroundOption.shouldStartInBackground();
        }

        @Override
        public final boolean isModal() {
            return false;
        }

        public boolean isConditionalModal() {
            return false;
        }
    }

    public abstract static class Modal extends Task {
        public Modal(@Nullable Project project, @NotNull String title, boolean canBeCancelled) {
            this(project, null, title, canBeCancelled);
        }

        public Modal(@Nullable Project project, @Nullable JComponent parentComponent, @NotNull String title, boolean canBeCancelled) {
            super(project, parentComponent, title, canBeCancelled);
        }

        @Override
        public final boolean isModal() {
            return true;
        }
    }

    public abstract static class WithResult<T, E extends Exception> extends Modal {
        private volatile T myResult;
        private volatile Throwable myError;

        public WithResult(@Nullable Project project, @NotNull String title, boolean canBeCancelled) {
            super(project, title, canBeCancelled);
        }

        @Override
        public final void run(@NotNull ProgressIndicator indicator) {
            try {
                myResult = compute(indicator);
            } catch (Throwable t) {
                myError = t;
            }
        }

        protected abstract T compute(@NotNull ProgressIndicator indicator) throws E;

        @SuppressWarnings("unchecked")
        public T getResult() throws E {
            if (myError != null) {
                ExceptionUtil.rethrowUnchecked(myError);
                throw (E) myError;
            }
            return myResult;
        }
    }
}
