package com.intellij.openapi.actionSystem.impl;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.Presentation;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

import standin.ActionRunner;

/**
 * Stand-in for the IntelliJ IDE's ActionButton: a flat button showing an action's presentation, named by its text;
 * a click runs the action with the data context of its toolbar's target component, or of the
 * button itself.
 */
public class ActionButton extends JButton {
    public ActionButton(@NotNull AnAction action, Presentation presentation, @NotNull String place, @NotNull Dimension minimumSize) {
        setMinimumSize(minimumSize);
        setFocusable(false);
        setContentAreaFilled(false);
        setBorderPainted(false);
        showPresentation(presentation == null ? action.getTemplatePresentation() : presentation);
        addActionListener(e -> ActionRunner.perform(action, DataManager.getInstance().getDataContext(getContextComponent()), place));
    }

    final void showPresentation(Presentation presentation) {
        setIcon(presentation.getIcon());
        setText(presentation.getIcon() == null ? presentation.getText() : null);
        setToolTipText(presentation.getDescription() == null ? presentation.getText() : presentation.getDescription());
        setName(presentation.getText());
        setEnabled(presentation.isEnabled());
        setVisible(presentation.isVisible());
    }

    private Component getContextComponent() {
        ActionToolbarImpl toolbar = (ActionToolbarImpl) SwingUtilities.getAncestorOfClass(ActionToolbarImpl.class, this);
        return toolbar != null && toolbar.getTargetComponent() != null ? toolbar.getTargetComponent() : this;
    }
}
