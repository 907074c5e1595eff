package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the IntelliJ IDE's DefaultActionGroup: a group holding a list of actions.
 */
public class DefaultActionGroup extends ActionGroup {
    private final List<AnAction> children = new ArrayList<>();

    public DefaultActionGroup() {
    }

    public DefaultActionGroup(String shortName, boolean popup) {
        super(shortName, popup);
    }

    public final void add(@NotNull AnAction action) {
        add(action, Constraints.LAST);
    }

    /** BEFORE/AFTER an id not in the group falls back to the end. */
    public final synchronized void add(@NotNull AnAction action, @NotNull Constraints constraints) {
        int index = children.size();
        if (constraints.myAnchor == Anchor.FIRST) {
            index = 0;
        } else if (constraints.myAnchor != Anchor.LAST) {
            ActionManager manager = ActionManager.getInstance();
            for (int i = 0; i < children.size(); i++) {
                if (constraints.myRelativeToActionId.equals(manager.getId(children.get(i)))) {
                    index = constraints.myAnchor == Anchor.BEFORE ? i : i + 1;
                    break;
                }
            }
        }
        children.add(index, action);
    }

    public final void addSeparator() {
        add(Separator.getInstance());
    }

    /** Puts newAction where oldAction was; false when oldAction is not in the group. */
    public final synchronized boolean replaceAction(@NotNull AnAction oldAction, @NotNull AnAction newAction) {
        int index = children.indexOf(oldAction);
        if (index < 0) {
            return false;
        }
        children.set(index, newAction);
        return true;
    }

    @Override
    public synchronized AnAction @NotNull [] getChildren(@Nullable AnActionEvent e) {
        return children.toArray(new AnAction[0]);
    }
}
