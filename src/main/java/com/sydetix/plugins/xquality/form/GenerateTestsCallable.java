/*
 * Adapts a TestGenerationRunner to Callable so it can be submitted to an executor; call() runs one
 * generation pass and returns an empty string instead of the runner's boolean result.
 */
package com.sydetix.plugins.xquality.form;

import java.util.concurrent.Callable;

public final class GenerateTestsCallable
        implements Callable<String> {
    private TestGenerationRunner runner;


    public GenerateTestsCallable(TestGenerationRunner runner) {
        this.runner = runner;
    }


    private String generate()
            throws Exception {

        runner.generateTest();

        return "";
    }


    @Override
    public final String call()
            throws Exception {

        runner.generateTest();

        return "";
    }
}
