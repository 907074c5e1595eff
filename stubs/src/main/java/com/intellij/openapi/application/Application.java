package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.ThrowableComputable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the IntelliJ IDE's Application: kotlin-compiler's copy plus invokeAndWait(Runnable),
 * executeOnPooledThread(Callable) (MockApplication has it),
 * saveSettings (kotlin-compiler's MockApplication has it, with an empty body: the stand-in IDE's
 * application overrides it) and restart (saves, starts this program again with the same command
 * line, and exits).
 */
public interface Application extends ComponentManager {
    default void invokeLaterOnWriteThread(@NotNull Runnable action) {
        invokeLater(action, getDefaultModalityState());
    }

    default void invokeLaterOnWriteThread(@NotNull Runnable action, @NotNull ModalityState modal) {
        invokeLater(action, modal, getDisposed());
    }

    void runReadAction(@NotNull Runnable action);

    <T> T runReadAction(@NotNull Computable<T> computation);

    <T, E extends Throwable> T runReadAction(@NotNull ThrowableComputable<T, E> computation) throws E;

    void runWriteAction(@NotNull Runnable action);

    <T> T runWriteAction(@NotNull Computable<T> computation);

    <T, E extends Throwable> T runWriteAction(@NotNull ThrowableComputable<T, E> computation) throws E;

    boolean hasWriteAction(@NotNull Class<?> actionClass);

    /**
     * This default takes no lock: it only asserts that the write-intent lock is already held,
     * whereas the IDE's application acquires that lock itself before computing.
     */
    default <T, E extends Throwable> T runWriteIntentReadAction(@NotNull ThrowableComputable<T, E> computation) throws E {
        assertWriteIntentLockAcquired();
        return computation.compute();
    }

    void assertReadAccessAllowed();

    void assertWriteAccessAllowed();

    void assertIsDispatchThread();

    void assertWriteIntentLockAcquired();

    @Deprecated
    void addApplicationListener(@NotNull ApplicationListener listener, @NotNull Disposable parent);

    boolean holdsReadLock();

    boolean isWriteAccessAllowed();

    boolean isReadAccessAllowed();

    boolean isDispatchThread();

    boolean isWriteIntentLockAcquired();

    void invokeLater(@NotNull Runnable runnable);

    void invokeLater(@NotNull Runnable runnable, @NotNull Condition<?> expired);

    void invokeLater(@NotNull Runnable runnable, @NotNull ModalityState state);

    void invokeLater(@NotNull Runnable runnable, @NotNull ModalityState state, @NotNull Condition<?> expired);

    void invokeAndWait(@NotNull Runnable runnable, @NotNull ModalityState modalityState) throws ProcessCanceledException;

    default void invokeAndWait(@NotNull Runnable runnable) throws ProcessCanceledException {
        invokeAndWait(runnable, getDefaultModalityState());
    }

    @NotNull ModalityState getCurrentModalityState();

    @NotNull ModalityState getDefaultModalityState();

    @NotNull ModalityState getAnyModalityState();

    boolean isUnitTestMode();

    boolean isHeadlessEnvironment();

    @NotNull Future<?> executeOnPooledThread(@NotNull Runnable action);

    <T> @NotNull Future<T> executeOnPooledThread(@NotNull Callable<T> action);

    boolean isInternal();

    boolean isEAP();

    default @NotNull CoroutineContext getLockStateAsCoroutineContext(@NotNull CoroutineContext baseContext, boolean shared) {
        return EmptyCoroutineContext.INSTANCE;
    }

    default void returnPermitFromContextElement(@NotNull CoroutineContext ctx) {
    }

    default String isLockingProhibited() {
        return null;
    }

    /** Writes the state of the persistent components to their files. */
    void saveSettings();

    default void restart() {
        saveSettings();
        ProcessHandle.Info info = ProcessHandle.current().info();
        List<String> command = new ArrayList<>();
        command.add(info.command().orElseThrow());
        command.addAll(List.of(info.arguments().orElse(new String[0])));
        try {
            new ProcessBuilder(command).inheritIO().start();
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the IDE again", e);
        }
        System.exit(0);
    }
}
