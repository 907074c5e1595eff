/*
 * A menu action whose behaviour is configured through its public handler and enabled fields.
 * actionPerformed passes the event to the handler when one is set, and update copies enabled into
 * the presentation.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.sydetix.plugins.xquality.data.ActionTypeEnum;

import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.Icon;

import jdk.jfr.Description;

import org.jetbrains.annotations.NotNull;

/**
 * Menu action that delegates to a configurable handler.
 */
@Description("\u81ea\u5b9a\u4e49\u83dc\u5355\u64cd\u4f5c")
public class CustomMenuAction extends BaseAction {
    /**
     * Called when the action is performed.
     */
    public Consumer<AnActionEvent> handler;
    /**
     * Whether the action is enabled.
     */
    public boolean enabled = true;

    public CustomMenuAction(String text, String description) {
        super(text, description, null);
    }

    public CustomMenuAction(String text, String description, Icon icon) {
        super(text, description, icon);
    }

    /**
     * The display text becomes the action text, the English name becomes the description, and the
     * icon comes from the enum constant.
     */
    public CustomMenuAction(ActionTypeEnum type) {
        super(type.getDisplayText(), type.getNameEn(), type.getIcon());
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent anActionEvent) {
        // With no handler set, performing the action does nothing.
        if (Objects.nonNull(handler)) {
            handler.accept(anActionEvent);
        }
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        // Only the enabled state is set; visibility keeps its default.
        e.getPresentation().setEnabled(enabled);
    }

    /**
     * Private, so outside this class the public fields are set directly.
     */
    private void setHandler(Consumer<AnActionEvent> handler) {
        this.handler = handler;
    }

    private void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
