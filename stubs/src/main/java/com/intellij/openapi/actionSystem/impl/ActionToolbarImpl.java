package com.intellij.openapi.actionSystem.impl;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Separator;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import org.jetbrains.annotations.NotNull;

import standin.ActionRunner;

/**
 * Stand-in for the IntelliJ IDE's ActionToolbarImpl: a panel with an {@link ActionButton} per
 * action of the group (nested groups are laid out inline) and a line per separator. While shown
 * it updates the actions twice a second, as the IDE does, and rebuilds its buttons when the
 * group's actions changed.
 */
public class ActionToolbarImpl extends JPanel implements ActionToolbar {
    private final String place;
    private final ActionGroup group;
    private final boolean horizontal;
    private final Timer timer = new Timer(500, e -> updateActionsImmediately());
    private final List<AnAction> shown = new ArrayList<>();
    private JComponent targetComponent;

    public ActionToolbarImpl(@NotNull String place, @NotNull ActionGroup group, boolean horizontal) {
        this.place = place;
        this.group = group;
        this.horizontal = horizontal;
        setLayout(new BoxLayout(this, horizontal ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
        updateActionsImmediately();
    }

    @Override
    public @NotNull JComponent getComponent() {
        return this;
    }

    @Override
    public void setTargetComponent(JComponent component) {
        targetComponent = component;
    }

    public JComponent getTargetComponent() {
        return targetComponent;
    }

    /** This toolbar never folds actions into an overflow icon, so there is no place to reserve. */
    public void setReservePlaceAutoPopupIcon(boolean reserve) {
    }

    @Override
    public void updateActionsImmediately() {
        DataContext context = DataManager.getInstance().getDataContext(targetComponent != null ? targetComponent : this);
        List<AnAction> actions = new ArrayList<>();
        collect(group, context, actions);
        if (!actions.equals(shown)) {
            shown.clear();
            shown.addAll(actions);
            removeAll();
            for (AnAction action : actions) {
                add(action instanceof Separator ? new JSeparator(horizontal ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL)
                        : new ActionButton(action, null, place, new Dimension(22, 22)));
            }
            revalidate();
            repaint();
        }
        for (int i = 0; i < actions.size(); i++) {
            if (getComponent(i) instanceof ActionButton) {
                ((ActionButton) getComponent(i)).showPresentation(ActionRunner.update(actions.get(i), context, place).getPresentation());
            }
        }
    }

    private void collect(ActionGroup group, DataContext context, List<AnAction> into) {
        AnActionEvent event = new AnActionEvent(context, group.getTemplatePresentation().clone(), place);
        // Unlike the IDE, this neither runs update on a nested group nor checks isPopup, so a
        // hidden group's children and a popup group's children still appear inline; the IDE drops
        // the first and shows the second as one drop-down button.
        for (AnAction child : group.getChildren(event)) {
            if (child instanceof ActionGroup) {
                collect((ActionGroup) child, context, into);
            } else {
                into.add(child);
            }
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        timer.start();
    }

    @Override
    public void removeNotify() {
        timer.stop();
        super.removeNotify();
    }
}
