package com.intellij.openapi.wm;

/** Stand-in for the IntelliJ IDE's ToolWindowAnchor: the side of the IDE frame a tool window sits on. */
public enum ToolWindowAnchor {
    TOP, LEFT, BOTTOM, RIGHT
}
