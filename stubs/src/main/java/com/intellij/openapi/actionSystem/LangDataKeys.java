package com.intellij.openapi.actionSystem;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.ide.IdeView;

/**
 * Stand-in for the IntelliJ IDE's LangDataKeys, with the IDE's key names.
 */
public class LangDataKeys extends CommonDataKeys {
    public static final DataKey<ConsoleView> CONSOLE_VIEW = DataKey.create("consoleView");
    public static final DataKey<IdeView> IDE_VIEW = DataKey.create("IDEView");
}
