package com.intellij.openapi.actionSystem;

import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import standin.Services;

/**
 * Stand-in for the IntelliJ IDE's ActionManager: keeps the registered actions and groups by id
 * (the stand-in IDE registers those of plugin.xml) and makes toolbars.
 */
public class ActionManager {
    private final Map<String, AnAction> actions = new ConcurrentHashMap<>();
    private final Map<AnAction, String> ids = new ConcurrentHashMap<>();

    public static ActionManager getInstance() {
        return Services.app(ActionManager.class, ActionManager::new);
    }

    /**
     * A reused id replaces the earlier action here; the IDE reports the reused id as an error.
     */
    public void registerAction(@NotNull String actionId, @NotNull AnAction action) {
        actions.put(actionId, action);
        ids.put(action, actionId);
    }

    public @Nullable AnAction getAction(@NotNull String actionId) {
        return actions.get(actionId);
    }

    public @Nullable String getId(@NotNull AnAction action) {
        return ids.get(action);
    }

    public @NotNull ActionToolbar createActionToolbar(@NotNull String place, @NotNull ActionGroup group, boolean horizontal) {
        return new ActionToolbarImpl(place, group, horizontal);
    }
}
