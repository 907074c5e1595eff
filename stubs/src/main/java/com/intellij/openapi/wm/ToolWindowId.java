package com.intellij.openapi.wm;

/** Stand-in for the IntelliJ IDE's ToolWindowId: ids of the IDE's own tool windows. */
public final class ToolWindowId {
    public static final String HIERARCHY = "Hierarchy";
    public static final String VCS = "Version Control";

    private ToolWindowId() {
    }
}
