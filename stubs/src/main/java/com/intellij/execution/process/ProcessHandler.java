package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the IntelliJ IDE's ProcessHandler: a running process that tells its listeners of
 * its start (startNotify), each piece of output and its end (see {@link OSProcessHandler}).
 */
public abstract class ProcessHandler {
    private final List<ProcessListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean terminated;

    public void addProcessListener(@NotNull ProcessListener listener) {
        listeners.add(listener);
    }

    public void removeProcessListener(@NotNull ProcessListener listener) {
        listeners.remove(listener);
    }

    public void startNotify() {
        ProcessEvent event = new ProcessEvent(this);
        listeners.forEach(l -> l.startNotified(event));
    }

    public void notifyTextAvailable(@NotNull String text, @NotNull Key outputType) {
        ProcessEvent event = new ProcessEvent(this, text);
        listeners.forEach(l -> l.onTextAvailable(event, outputType));
    }

    protected void notifyProcessTerminated(int exitCode) {
        terminated = true;
        ProcessEvent event = new ProcessEvent(this, exitCode);
        listeners.forEach(l -> l.processTerminated(event));
    }

    public boolean isProcessTerminated() {
        return terminated;
    }

    /**
     * This stub only calls destroyProcessImpl; the IDE's class first tells listeners the process
     * will terminate (processWillTerminate), a callback ProcessListener lacks here.
     */
    public void destroyProcess() {
        destroyProcessImpl();
    }

    protected abstract void destroyProcessImpl();

    public abstract @Nullable OutputStream getProcessInput();
}
