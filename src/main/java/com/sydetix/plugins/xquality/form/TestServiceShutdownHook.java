/*
 * Thread meant for registration as a JVM shutdown hook; at exit it calls shutdownNow on the given
 * executor, attempting to stop generation tasks still running.
 */
package com.sydetix.plugins.xquality.form;

import java.util.concurrent.ExecutorService;

public final class TestServiceShutdownHook
        extends Thread {
    private ExecutorService executor;
    private TestGenerationRunner runner;


    public TestServiceShutdownHook(ExecutorService executor) {
        this.executor = executor;
    }


    @Override
    public final void run() {
        executor.shutdownNow();
    }
}
