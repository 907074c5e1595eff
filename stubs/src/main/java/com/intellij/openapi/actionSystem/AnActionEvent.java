package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the IntelliJ IDE's AnActionEvent: the data context, the presentation and the place
 * of one update or run of an action.
 */
public class AnActionEvent {
    private final DataContext dataContext;
    private final Presentation presentation;
    private final String place;

    public AnActionEvent(@NotNull DataContext dataContext, @NotNull Presentation presentation, @NotNull String place) {
        this.dataContext = dataContext;
        this.presentation = presentation;
        this.place = place;
    }

    public @Nullable Project getProject() {
        return getData(CommonDataKeys.PROJECT);
    }

    public <T> @Nullable T getData(@NotNull DataKey<T> key) {
        return dataContext.getData(key);
    }

    public @NotNull DataContext getDataContext() {
        return dataContext;
    }

    public @NotNull Presentation getPresentation() {
        return presentation;
    }

    public @NotNull String getPlace() {
        return place;
    }
}
