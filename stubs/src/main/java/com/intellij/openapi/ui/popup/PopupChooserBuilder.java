/*
 * Wraps the list in a focusable component popup; a mouse release or Enter with an item selected
 * closes it and runs the callback.
 */
package com.intellij.openapi.ui.popup;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

/**
 * Stand-in for the IntelliJ IDE's PopupChooserBuilder: a popup listing a JList; a click or Enter on
 * an item closes it and runs the chosen-item callback.
 */
public class PopupChooserBuilder<T> {
    private final JList<T> list;
    private final ComponentPopupBuilder builder;
    private Runnable callback;

    PopupChooserBuilder(JList<T> list) {
        this.list = list;
        this.builder = new ComponentPopupBuilder(new JScrollPane(list), list).setFocusable(true);
    }

    public PopupChooserBuilder<T> setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    /**
     * Ignored by the builder; the IDE's popup can be dragged.
     */
    public PopupChooserBuilder<T> setMovable(boolean movable) {
        builder.setMovable(movable);
        return this;
    }

    public PopupChooserBuilder<T> setResizable(boolean resizable) {
        builder.setResizable(resizable);
        return this;
    }

    public PopupChooserBuilder<T> setRequestFocus(boolean requestFocus) {
        builder.setRequestFocus(requestFocus);
        return this;
    }

    public PopupChooserBuilder<T> setItemChoosenCallback(Runnable callback) {
        this.callback = callback;
        return this;
    }

    public JBPopup createPopup() {
        JBPopup popup = builder.createPopup();
        Runnable choose = () -> {
            if (list.getSelectedIndex() >= 0) {
                popup.dispose();
                callback.run();
            }
        };
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                choose.run();
            }
        });
        list.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "choose");
        list.getActionMap().put("choose", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                choose.run();
            }
        });
        return popup;
    }
}
