package com.intellij.diagnostic;

/**
 * Stand-in for the IntelliJ IDE's AbstractMessage: an entry of the IDE's error list, with the
 * details the user added.
 */
public abstract class AbstractMessage {
    private String additionalInfo;

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }
}
