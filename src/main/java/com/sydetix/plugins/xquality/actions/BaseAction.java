/*
 * Base for the plugin's actions. It extends DumbAwareAction, so the actions stay available while
 * indexes are built, and its constructors pass text, description and an optional icon through.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.project.DumbAwareAction;

import javax.swing.Icon;

public abstract class BaseAction extends DumbAwareAction {
    public BaseAction() {
    }

    private BaseAction(final String text, final String description) {
        super(text, description, null);
    }

    public BaseAction(final String text, final String description, final Icon icon) {
        super(text, description, icon);
    }

    /**
     * update runs on the UI thread when the full application name starts with "2023.", and on a
     * background thread otherwise.
     */
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        return ApplicationInfo.getInstance().getFullApplicationName().startsWith("2023.") ?
                ActionUpdateThread.EDT : ActionUpdateThread.BGT;
    }
}
