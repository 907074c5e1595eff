/*
 * Popup action group that lists one PromptAction per entry in the application's
 * commonPromptConfigs setting. getChildren builds the list on its first call and afterwards
 * returns the cached list. Settings changed after that first build therefore do not appear in this
 * group instance.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.sydetix.plugins.xquality.data.PromptData;
import com.sydetix.plugins.xquality.settings.AppSettingsState;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Dev Assistant actions, including shortcuts of common quick questions
 *
 */
public final class PromptActionGroup extends DefaultActionGroup {
    /**
     * Stays null until the first getChildren call; after that it holds the actions returned on
     * every later call.
     */
    private List<AnAction> cachedActions = null;

    public PromptActionGroup() {
        // The second argument makes the group open as a popup submenu.
        super("AI提示语", true);
    }

    /**
     * The pattern gives the date, 24-hour time and milliseconds, separated by spaces.
     */
    private static String currentTimestamp() {
        return DateFormatUtils.format(System.currentTimeMillis(), "yyyyMMdd HH:mm:ss SSS");
    }


    @Override
    public AnAction @NotNull [] getChildren(AnActionEvent e) {
        AppSettingsState settings = AppSettingsState.getInstance();
        // 如果有缓存则直接使用
        if (cachedActions != null) {
            return cachedActions.toArray(new AnAction[0]);
        }

        // 添加命令模板
        cachedActions = new ArrayList<>();
        // A null map yields an empty list, and that empty list is cached as well.
        if (settings.commonPromptConfigs != null) {
            // Menu order follows the iteration order of the map's values.
            for (PromptData v : settings.commonPromptConfigs.values()) {
                AnAction action = createAction(v);
                cachedActions.add(action);
            }
        }
        return cachedActions.toArray(new AnAction[0]);
    }

    private static AnAction createAction(PromptData v) {
        return new PromptAction(v.name, v);
    }

}
