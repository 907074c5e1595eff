/*
 * Builds a JPopupMenu with a title bar, the content and an ad line, and relays its show and hide
 * events to the listeners.
 */
package com.intellij.openapi.ui.popup;

import com.intellij.ui.ActiveComponent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Stand-in for the IntelliJ IDE's JBPopup: a JPopupMenu holding a title bar (title and command
 * button), the content and an ad line; it closes on Escape and on a click outside.
 */
public class JBPopup {
    private final JPopupMenu menu = new JPopupMenu();
    private final JComponent preferredFocus;
    private final boolean requestFocus;
    private final List<JBPopupListener> listeners = new CopyOnWriteArrayList<>();
    private Point location;

    JBPopup(JComponent content, JComponent preferredFocus, String title, ActiveComponent commandButton,
            boolean requestFocus, boolean focusable) {
        this.preferredFocus = preferredFocus;
        this.requestFocus = requestFocus;
        menu.setLayout(new BorderLayout());
        menu.setFocusable(focusable);
        if (title != null || commandButton != null) {
            JPanel bar = new JPanel(new BorderLayout());
            bar.add(new JLabel(title), BorderLayout.CENTER);
            if (commandButton != null) {
                bar.add(commandButton.getComponent(), BorderLayout.EAST);
            }
            menu.add(bar, BorderLayout.NORTH);
        }
        menu.add(content, BorderLayout.CENTER);
        menu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                listeners.forEach(l -> l.beforeShown(new LightweightWindowEvent(JBPopup.this)));
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                listeners.forEach(l -> l.onClosed(new LightweightWindowEvent(JBPopup.this)));
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
    }

    public void addListener(JBPopupListener listener) {
        listeners.add(listener);
    }

    public void setAdText(String text, int alignment) {
        menu.add(new JLabel(text, alignment), BorderLayout.SOUTH);
    }

    /** Screen point the popup opens at. */
    public void setLocation(Point location) {
        this.location = location;
        if (menu.isVisible()) {
            menu.setLocation(location);
        }
    }

    /** Opens at the location set before, else in the middle of the owner. */
    public void show(Component owner) {
        if (location == null) {
            showAt(owner, (owner.getWidth() - menu.getPreferredSize().width) / 2,
                    (owner.getHeight() - menu.getPreferredSize().height) / 2);
        } else {
            Point p = new Point(location);
            SwingUtilities.convertPointFromScreen(p, owner);
            showAt(owner, p.x, p.y);
        }
    }

    public void showUnderneathOf(Component component) {
        showAt(component, 0, component.getHeight());
    }

    private void showAt(Component owner, int x, int y) {
        menu.show(owner, x, y);
        if (requestFocus && preferredFocus != null) {
            preferredFocus.requestFocusInWindow();
        }
    }

    public boolean isVisible() {
        return menu.isVisible();
    }

    public void cancel() {
        menu.setVisible(false);
    }

    /**
     * Only hides the menu, as cancel does; the IDE's dispose also releases the popup.
     */
    public void dispose() {
        cancel();
    }
}
