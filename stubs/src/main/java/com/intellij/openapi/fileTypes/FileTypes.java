package com.intellij.openapi.fileTypes;

/**
 * Stand-in for the IntelliJ IDE's FileTypes: the built-in file types.
 */
public interface FileTypes {
    LanguageFileType PLAIN_TEXT = PlainTextFileType.INSTANCE;
}
