package com.intellij.ide.actions;

/**
 * Stand-in for the IntelliJ IDE's CreateFileFromTemplateDialog: the plug-in names only its
 * Builder type (in a method with no body), so the stand-in holds no dialog.
 */
public final class CreateFileFromTemplateDialog {
    private CreateFileFromTemplateDialog() {
    }

    /** Sets up the "new file from template" dialog; the plug-in never calls it. */
    public interface Builder {
    }
}
