package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.PossiblyDumbAware;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the IntelliJ IDE's AnAction: an action with a template presentation; the host
 * (standin.ActionRunner) runs {@link #update} and then {@link #actionPerformed} when the action
 * stays visible and enabled.
 */
public abstract class AnAction implements PossiblyDumbAware {
    private final Presentation templatePresentation = new Presentation();
    private CustomShortcutSet shortcutSet;

    public AnAction() {
    }

    public AnAction(String text) {
        this(text, null, null);
    }

    public AnAction(String text, String description, Icon icon) {
        templatePresentation.setText(text);
        templatePresentation.setDescription(description);
        templatePresentation.setIcon(icon);
    }

    public final @NotNull Presentation getTemplatePresentation() {
        return templatePresentation;
    }

    /** Sets the presentation for the event's place; by default the template one is kept. */
    public void update(@NotNull AnActionEvent e) {
    }

    public abstract void actionPerformed(@NotNull AnActionEvent e);

    public @NotNull ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.BGT;
    }

    @Override
    public boolean isDumbAware() {
        return this instanceof DumbAware;
    }

    public final void setShortcutSet(CustomShortcutSet shortcutSet) {
        this.shortcutSet = shortcutSet;
    }

    public final CustomShortcutSet getShortcutSet() {
        return shortcutSet;
    }

    @Override
    public String toString() {
        return String.valueOf(templatePresentation.getText());
    }
}
