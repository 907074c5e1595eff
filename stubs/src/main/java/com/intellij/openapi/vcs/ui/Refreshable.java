package com.intellij.openapi.vcs.ui;

import com.intellij.openapi.actionSystem.DataKey;

/**
 * Stand-in for the IntelliJ IDE's Refreshable: a VCS panel that reads its state again on refresh;
 * the commit panel is given under {@link #PANEL_KEY}.
 */
public interface Refreshable {
    DataKey<Refreshable> PANEL_KEY = DataKey.create("Panel");

    void refresh();
}
