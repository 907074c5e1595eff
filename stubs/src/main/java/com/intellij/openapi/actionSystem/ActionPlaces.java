package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the IntelliJ IDE's ActionPlaces: names of the places an action is shown in.
 */
public final class ActionPlaces {
    public static final String MAIN_MENU = "MainMenu";
    public static final String ACTION_SEARCH = "GoToAction";
    public static final String EDITOR_POPUP = "EditorPopup";
    public static final String PROJECT_VIEW_POPUP = "ProjectViewPopup";

    private ActionPlaces() {
    }

    /** Context menus: places named "...Popup" or "...ContextMenu", and "popup@..." places. */
    public static boolean isPopupPlace(@NotNull String place) {
        return place.endsWith("Popup") || place.endsWith("ContextMenu") || place.startsWith("popup@");
    }

    public static boolean isMainMenuOrActionSearch(String place) {
        return MAIN_MENU.equals(place) || ACTION_SEARCH.equals(place);
    }
}
