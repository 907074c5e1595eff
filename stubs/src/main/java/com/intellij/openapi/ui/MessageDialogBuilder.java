package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

/** Stand-in for the IntelliJ IDE's MessageDialogBuilder: an OK/Cancel question on JOptionPane. */
public final class MessageDialogBuilder {
    private final String title;
    private final String message;
    private String yesText = "OK";
    private String noText = "Cancel";
    private Icon icon;
    private DoNotAskOption doNotAsk;

    private MessageDialogBuilder(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public static MessageDialogBuilder okCancel(String title, String message) {
        return new MessageDialogBuilder(title, message);
    }

    public MessageDialogBuilder yesText(String yesText) {
        this.yesText = yesText;
        return this;
    }

    public MessageDialogBuilder noText(String noText) {
        this.noText = noText;
        return this;
    }

    public MessageDialogBuilder icon(Icon icon) {
        this.icon = icon;
        return this;
    }

    public MessageDialogBuilder doNotAsk(DoNotAskOption doNotAsk) {
        this.doNotAsk = doNotAsk;
        return this;
    }

    /** Shows the question unless the user asked not to see it again; true for OK. */
    public boolean ask(Project project) {
        if (doNotAsk != null && !doNotAsk.isToBeShown()) {
            return true;
        }
        JCheckBox box = doNotAsk != null && doNotAsk.canBeHidden() ? new JCheckBox(doNotAsk.getDoNotShowMessage()) : null;
        // The project is unused: the option pane gets a null parent, whereas the IDE's builder
        // shows the question over that project's window.
        int choice = JOptionPane.showOptionDialog(null, box == null ? message : new Object[]{message, box}, title,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, icon, new Object[]{yesText, noText}, yesText);
        int exitCode = choice == 0 ? Messages.OK : Messages.CANCEL;
        if (box != null && (exitCode == Messages.OK || doNotAsk.shouldSaveOptionsOnCancel())) {
            doNotAsk.setToBeShown(!box.isSelected(), exitCode);
        }
        return exitCode == Messages.OK;
    }
}
