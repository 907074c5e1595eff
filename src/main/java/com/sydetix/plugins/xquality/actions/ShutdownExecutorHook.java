/*
 * Shutdown hook thread that calls shutdownNow on the executor given to its constructor,
 * interrupting its running tasks as the JVM exits.
 */
package com.sydetix.plugins.xquality.actions;

import java.util.concurrent.ExecutorService;

final class ShutdownExecutorHook extends Thread {
    @Override
    public final void run() {
        executor.shutdownNow();
    }

    ShutdownExecutorHook(ExecutorService service) {
        this.executor = service;
    }

    private ExecutorService executor;
}
