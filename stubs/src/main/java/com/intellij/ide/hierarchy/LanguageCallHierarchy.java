package com.intellij.ide.hierarchy;

import com.intellij.ide.hierarchy.call.JavaCallHierarchyProvider;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.java.JavaLanguage;

/**
 * Stand-in for the IntelliJ IDE's LanguageCallHierarchy: the call hierarchy providers by language;
 * the IDE's Java provider is in from the start.
 */
public final class LanguageCallHierarchy extends LanguageExtension<HierarchyProvider> {
    public static final LanguageCallHierarchy INSTANCE = new LanguageCallHierarchy();

    private LanguageCallHierarchy() {
        super("com.intellij.callHierarchyProvider");
        addExplicitExtension(JavaLanguage.INSTANCE, new JavaCallHierarchyProvider());
    }
}
