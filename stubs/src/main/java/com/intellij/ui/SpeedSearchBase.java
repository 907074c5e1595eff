package com.intellij.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JComponent;

/**
 * Stand-in for the IntelliJ IDE's SpeedSearchBase: typing in the component builds a pattern and
 * selects the first element, from the selected one on, whose text contains it (ignoring case);
 * Escape or a navigation key clears the pattern.
 */
public abstract class SpeedSearchBase<C extends JComponent> {
    protected final C myComponent;
    private String pattern = "";

    protected SpeedSearchBase(C component) {
        myComponent = component;
        component.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                char ch = e.getKeyChar();
                if (ch == KeyEvent.VK_BACK_SPACE && !pattern.isEmpty()) {
                    pattern = pattern.substring(0, pattern.length() - 1);
                } else if (ch >= ' ' && ch != KeyEvent.VK_DELETE && (e.getModifiersEx() & (KeyEvent.CTRL_DOWN_MASK | KeyEvent.META_DOWN_MASK | KeyEvent.ALT_DOWN_MASK)) == 0) {
                    pattern += ch;
                } else {
                    return;
                }
                e.consume();
                findAndSelectElement(pattern);
            }

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.isActionKey() || e.getKeyCode() == KeyEvent.VK_ESCAPE || e.getKeyCode() == KeyEvent.VK_ENTER) {
                    pattern = "";
                }
            }
        });
    }

    /** The elements in display order. */
    protected abstract List<Object> getAllElements();

    protected abstract int getSelectedIndex();

    protected abstract void selectElement(Object element);

    protected abstract String getElementText(Object element);

    protected boolean isMatchingElement(Object element, String pattern) {
        String text = getElementText(element);
        return text != null && compare(text, pattern);
    }

    /**
     * This is a plain case-insensitive substring test, while the IDE's default compares through
     * its speed search comparator, which also matches word starts. So "gsi" finds
     * "getSelectedIndex" there but not here, because "getselectedindex" does not contain "gsi".
     */
    protected boolean compare(String text, String pattern) {
        return text.toLowerCase().contains(pattern.toLowerCase());
    }

    public void findAndSelectElement(String query) {
        List<Object> elements = getAllElements();
        int start = Math.max(0, getSelectedIndex());
        for (int i = 0; i < elements.size(); i++) {
            Object element = elements.get((start + i) % elements.size());
            if (isMatchingElement(element, query)) {
                selectElement(element);
                return;
            }
        }
    }
}
