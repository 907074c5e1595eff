package com.intellij.openapi.ui;

/** Stand-in for the IntelliJ IDE's DoNotAskOption: the "do not ask again" box of a message dialog. */
public interface DoNotAskOption {
    boolean isToBeShown();

    void setToBeShown(boolean toBeShown, int exitCode);

    boolean canBeHidden();

    boolean shouldSaveOptionsOnCancel();

    String getDoNotShowMessage();
}
