/*
 * Behaves as a reduced IDE dialog: Escape does not cancel, no button is made the default for
 * Enter, and validation runs only when OK is pressed.
 */
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.WindowConstants;

/**
 * Stand-in for the IntelliJ IDE's DialogWrapper: a modal JDialog with the subclass's center panel
 * above an error line and a row of buttons made from createActions(); OK validates first.
 */
public abstract class DialogWrapper {
    public static final int OK_EXIT_CODE = 0;
    public static final int CANCEL_EXIT_CODE = 1;

    private final JDialog dialog = new JDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
            Dialog.ModalityType.APPLICATION_MODAL);
    private final JLabel errorLabel = new JLabel();
    private final Action okAction = new OkAction();
    private final Action cancelAction = new CancelAction();
    private int exitCode = CANCEL_EXIT_CODE;
    private boolean disposed;
    private boolean autoAdjustable;

    protected DialogWrapper(Project project) {
        this(project, true);
    }

    /**
     * project and canBeParent are ignored; the owner is whichever window had keyboard focus when
     * the dialog field was initialized, or none.
     */
    protected DialogWrapper(Project project, boolean canBeParent) {
        errorLabel.setForeground(Color.RED);
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                doCancelAction();
            }
        });
    }

    protected abstract JComponent createCenterPanel();

    /** Builds the dialog's content; may run again to rebuild it. */
    protected void init() {
        JPanel root = new JPanel(new BorderLayout());
        JComponent center = createCenterPanel();
        if (center != null) {
            root.add(center, BorderLayout.CENTER);
        }
        JPanel buttons = new JPanel();
        for (Action action : createActions()) {
            buttons.add(new JButton(action));
        }
        JPanel south = new JPanel(new BorderLayout());
        south.add(errorLabel, BorderLayout.WEST);
        south.add(buttons, BorderLayout.EAST);
        root.add(south, BorderLayout.SOUTH);
        dialog.setContentPane(root);
        dialog.pack();
    }

    protected Action[] createActions() {
        return new Action[]{getOKAction(), getCancelAction()};
    }

    protected Action getOKAction() {
        return okAction;
    }

    protected Action getCancelAction() {
        return cancelAction;
    }

    protected ValidationInfo doValidate() {
        return null;
    }

    protected void doOKAction() {
        close(OK_EXIT_CODE);
    }

    public void doCancelAction() {
        close(CANCEL_EXIT_CODE);
    }

    public final void close(int exitCode) {
        this.exitCode = exitCode;
        dispose();
    }

    protected void dispose() {
        disposed = true;
        dialog.dispose();
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void show() {
        if (autoAdjustable) {
            dialog.pack();
        }
        dialog.setLocationRelativeTo(dialog.getOwner());
        dialog.setVisible(true);
    }

    public boolean showAndGet() {
        show();
        return isOK();
    }

    public int getExitCode() {
        return exitCode;
    }

    public boolean isOK() {
        return exitCode == OK_EXIT_CODE;
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    public void setOKButtonText(String text) {
        okAction.putValue(Action.NAME, text);
    }

    public void setCancelButtonText(String text) {
        cancelAction.putValue(Action.NAME, text);
    }

    public void setOKActionEnabled(boolean enabled) {
        okAction.setEnabled(enabled);
    }

    /** Lets the dialog take its content's preferred size again when shown. */
    public void setAutoAdjustable(boolean autoAdjustable) {
        this.autoAdjustable = autoAdjustable;
    }

    /** Shows the error under the content; null clears it. */
    protected void setErrorText(String text, JComponent component) {
        errorLabel.setText(text);
        if (component != null) {
            component.requestFocusInWindow();
        }
    }

    public JRootPane getRootPane() {
        return dialog.getRootPane();
    }

    /** Key under which the IDE remembers the dialog's size; none here. */
    protected String getDimensionServiceKey() {
        return null;
    }

    /** A button action of this dialog. */
    public abstract class DialogWrapperAction extends AbstractAction {
        protected DialogWrapperAction(String name) {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            doAction(e);
        }

        protected abstract void doAction(ActionEvent e);
    }

    protected class OkAction extends DialogWrapperAction {
        protected OkAction() {
            super("OK");
        }

        @Override
        protected void doAction(ActionEvent e) {
            // Validation happens only here, on OK; the IDE's version can also validate repeatedly
            // while the user edits once initValidation is called.
            ValidationInfo info = doValidate();
            if (info != null) {
                setErrorText(info.message, info.component);
                return;
            }
            setErrorText(null, null);
            doOKAction();
        }
    }

    protected class CancelAction extends DialogWrapperAction {
        protected CancelAction() {
            super("Cancel");
        }

        @Override
        protected void doAction(ActionEvent e) {
            doCancelAction();
        }
    }
}
