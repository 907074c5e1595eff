/*
 * Shows a caller-supplied panel in a dialog above a row with an OK and a Cancel button, and
 * reports the choice through two optional listeners. The constructor stores both listeners before
 * it builds the ButtonPanel, because that panel reads them when it attaches each one to its button
 * alongside an OkAction or CancelAction. A button press runs its action, which fires a property
 * change named after the button and disposes the dialog. The press also reaches the matching
 * caller listener when one was given. Disposal and window closing both empty the content pane.
 */
package com.sydetix.plugins.xquality.ui2;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public final class ConfirmDialog extends JDialog implements ActionListener {
    /**
     * Optional callbacks set once by the constructor; when one is null, its button only fires its
     * property change and closes the dialog.
     */
    ActionListener okListener;
    ActionListener cancelListener;

    /**
     * Builds a dialog with both listeners null, so its buttons do nothing beyond their actions.
     */
    private ConfirmDialog(Component parent, JPanel panel, String title, boolean modal) {
        this(parent, panel, title, modal, null, null);
    }

    public ConfirmDialog(Component parent, JPanel panel, String title, boolean modal, ActionListener okListener, ActionListener cancelListener) {
        // The dialog gets no owner frame; parent is used only to position it, further down.
        super((Frame) null, title, modal);
        this.okListener = okListener;
        this.cancelListener = cancelListener;
        this.setTitle(title);
        this.setModal(modal);
        Container contentPane = this.getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(panel, "Center");
        contentPane.add(new ConfirmDialog.ButtonPanel(), "South");
        // pack must run first so the dialog has its final size when setLocationRelativeTo centres
        // it over parent.
        this.pack();
        this.setLocationRelativeTo(parent);
        // Registered as both window listener and focus listener; windowClosed empties the content
        // pane, and the focused flag is set on the first focus gain and never reset.
        WindowAdapter windowListener = new WindowAdapter() {
            private boolean focused = false;

            public final void windowClosing(WindowEvent e) {
            }

            public final void windowClosed(WindowEvent e) {
                ConfirmDialog.this.getContentPane().removeAll();
            }

            public final void windowGainedFocus(WindowEvent e) {
                if (!this.focused) {
                    this.focused = true;
                }

            }
        };
        this.addWindowListener(windowListener);
        this.addWindowFocusListener(windowListener);
        this.addPropertyChangeListener(new PropertyChangeListener() {
            public final void propertyChange(PropertyChangeEvent evt) {
                if (ConfirmDialog.this.isVisible() && evt.getSource() == this && (evt.getPropertyName().equals("Cancel") || evt.getPropertyName().equals("OK"))) {
                    ConfirmDialog.this.setVisible(false);
                }

            }
        });
    }

    /**
     * Routes by action command: "ok-command" goes to okListener and "cancel-command" to
     * cancelListener, the values set as ActionCommandKey by OkAction and CancelAction. Any other
     * command, or a null listener, does nothing, and a null command throws NullPointerException.
     */
    public final void actionPerformed(ActionEvent e) {
        String actionCommand;
        if ((actionCommand = e.getActionCommand()).equals("ok-command")) {
            if (this.okListener != null) {
                this.okListener.actionPerformed(e);
            }
        } else if (actionCommand.equals("cancel-command") && this.cancelListener != null) {
            this.cancelListener.actionPerformed(e);
        }

    }

    public final void dispose() {
        // Releases the window first, then detaches the caller's panel and the button panel from
        // the content pane.
        super.dispose();
        this.getContentPane().removeAll();
    }

    private void setOkListener(Action aListener) {
        this.okListener = aListener;
    }

    @NotNull
    private Action createOkAction() {
        return new ConfirmDialog.OkAction();
    }

    @NotNull
    private Action createCancelAction() {
        return new ConfirmDialog.CancelAction();
    }

    /**
     * Minimum size of every button made here, and the preferred size given to empty or narrow
     * ones.
     */
    private static final Dimension BUTTON_SIZE = new Dimension(100, 26);

    /**
     * Binds action to a new button, then sets its text and tooltip. A button with empty text gets
     * 100x26, and so does one whose natural width is, say, 60; a wider button keeps its own
     * preferred size.
     */
    static JButton createButton(String name, String tip, Action action) {
        JButton button = new JButton(action);
        button.setText(name);
        button.setToolTipText(tip);
        String s = button.getText();
        button.setMinimumSize(BUTTON_SIZE);
        if (s.length() == 0) {
            button.setPreferredSize(BUTTON_SIZE);
        } else if (button.getPreferredSize().width < BUTTON_SIZE.width) {
            button.setPreferredSize(BUTTON_SIZE);
        }

        return button;
    }

    /**
     * Applies the same sizing rule as createButton, but with a caller-chosen dimension.
     */
    private static void sizeButton(JButton button, Dimension aDim) {
        String s = button.getText();
        button.setMinimumSize(aDim);
        if (s.length() == 0) {
            button.setPreferredSize(aDim);
        } else if (button.getPreferredSize().width < aDim.width) {
            button.setPreferredSize(aDim);
        }

    }

    private Component createCancelButton(Action action) {
        JButton button = createButton("Cancel", "Cancel", action);
        if (this.cancelListener != null) {
            button.addActionListener(this.cancelListener);
        }

        return button;
    }

    private Component createOkButton(Action action) {
        JButton button = createButton("OK", "OK", action);
        if (this.okListener != null) {
            button.addActionListener(this.okListener);
        }

        return button;
    }

    public final class ButtonPanel extends JPanel {
        private static String OK_COMMAND = "ok-command";
        private static String CANCEL_COMMAND = "cancel-command";
        private ConfirmDialog dialog;

        /**
         * Adds OK and then Cancel to the panel's default flow layout; each button gets its action
         * plus the caller's listener when one is present, so one press reaches both.
         */
        public ButtonPanel() {
            ConfirmDialog.OkAction okAction = new ConfirmDialog.OkAction();
            ConfirmDialog.CancelAction cancelAction = new ConfirmDialog.CancelAction();
            ConfirmDialog dialog = ConfirmDialog.this;
            JButton button = createButton("OK", "OK", okAction);
            if (dialog.okListener != null) {
                button.addActionListener(dialog.okListener);
            }

            this.add(button);
            button = createButton("Cancel", "Cancel", cancelAction);
            if (dialog.cancelListener != null) {
                button.addActionListener(dialog.cancelListener);
            }

            this.add(button);
        }
    }

    public final class OkAction extends AbstractAction {
        private ConfirmDialog dialog;

        public OkAction() {
            super("OK");
            this.dialog = ConfirmDialog.this;
            // This key becomes the action command of events from a button bound to the action,
            // which is how the dialog's actionPerformed tells OK from Cancel.
            this.putValue("ActionCommandKey", "ok-command");
        }

        public final void actionPerformed(ActionEvent ev) {
            // Old and new values differ, so listeners registered on this action receive an "OK"
            // event before the dialog is disposed.
            this.firePropertyChange("OK", 0, 1);
            this.dialog.dispose();
        }
    }

    public final class CancelAction extends AbstractAction {
        private ConfirmDialog dialog;

        public CancelAction() {
            super("Cancel");
            this.dialog = ConfirmDialog.this;
            this.putValue("ActionCommandKey", "cancel-command");
        }

        public final void actionPerformed(ActionEvent ev) {
            // Same as OkAction, but the event is named "Cancel".
            this.firePropertyChange("Cancel", 0, 1);
            this.dialog.dispose();
        }
    }
}
