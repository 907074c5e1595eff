/*
 * Subclass of the build server's CompilationFinished service message whose private constructor
 * only forwards the compiler name.
 */
package com.sydetix.plugins.xquality.listeners;

import jetbrains.buildServer.messages.serviceMessages.CompilationFinished;

import org.jetbrains.annotations.NotNull;

public final class CompilationFinishedHandler extends CompilationFinished {
    private CompilationFinishedHandler(@NotNull String compiler) {
        super(compiler);
    }
}
