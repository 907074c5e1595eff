/*
 * Runs unit-test generation in the background with a cancellable progress indicator, turning each
 * MethodInfo into one Callable on a fixed pool sized by config.methodThreads. Each callable builds
 * a TestGenerationRunner and either generates on its worker thread or, when stopWhenSuccess is off
 * and enableMultithreading is on, hands the runner to a second pool and waits for its single
 * result. While these run, a write action is queued on the UI thread to update a .gitignore. The
 * background thread then waits on every future in submission order and records each outcome
 * through ActivityRecorder. It then shuts the pool down, stops the indicator and refreshes the
 * test output directory.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.sydetix.plugins.xquality.code.CodeUtils;
import com.sydetix.plugins.xquality.code.VfsUtils;
import com.sydetix.plugins.xquality.data.MethodInfo;
import com.sydetix.plugins.xquality.data.TaskCanceledException;
import com.sydetix.plugins.xquality.form.GenerateTestsCallable;
import com.sydetix.plugins.xquality.form.TestGenerationRunner;
import com.sydetix.plugins.xquality.form.TestServiceShutdownHook;
import com.sydetix.plugins.xquality.services.ActivityRecorder;
import com.sydetix.plugins.xquality.settings.UnitTestConfig;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;

final class UnitTestGenerationTask extends Task.Backgroundable {
    /**
     * Settings shared by every callable: thread counts, the multithreading switches, basePath and
     * testOutput.
     */
    final UnitTestConfig config;

    /**
     * taskProject goes to the superclass for the progress UI, while project is kept for logging,
     * activity records and the .gitignore fallback; the action passes the same project for both.
     */
    UnitTestGenerationTask(
            Project taskProject,
            String title,
            UnitTestConfig config,
            List methodInfos,
            Project project,
            Application app,
            PsiElement psiElement) {
        // The third argument makes the task cancellable from the progress UI.
        super(taskProject, title, true);
        this.config = config;
        this.methodInfos = methodInfos;
        this.project = project;
        this.application = app;
        this.element = psiElement;
    }

    public final void run(@NotNull ProgressIndicator progressIndicator) {
        // Indeterminate because no per-method fraction is reported here; the indicator is started
        // only if it is not already running.
        progressIndicator.setIndeterminate(true);
        if (!progressIndicator.isRunning()) {
            progressIndicator.start();
        }
        // One pool serves the whole run: with methodThreads = 4 and 10 methods, at most 4 are
        // generated at once and the rest wait in the queue; a value of zero or less makes
        // newFixedThreadPool throw IllegalArgumentException before anything is submitted.
        ExecutorService executorService = Executors.newFixedThreadPool(this.config.methodThreads);
        List<Future<String>> futures = new ArrayList<Future<String>>();
        // methodInfos is a raw List, so this cast is unchecked and an element that is not a
        // MethodInfo fails with ClassCastException.
        for (final MethodInfo methodInfo : (List<MethodInfo>) methodInfos) {
            // 单线程同步版本
            futures.add(
                    executorService.submit(
                            new Callable<String>() {
                                @SuppressWarnings("CallToPrintStackTrace")
                                private String generate() throws Exception {
                                    // 执行耗时任务
                                    // Perform a time-consuming task for the method
                                    try {
                                        // Any exception from building or running the runner is
                                        // caught below and logged, so the callable still returns
                                        // its text and its future completes normally.
                                        TestGenerationRunner testRunnerTask =
                                                new TestGenerationRunner(
                                                        config,
                                                        methodInfo,
                                                        progressIndicator);
                                        // 方法内多线程多次测试生成版本
                                        if (!testRunnerTask.config.stopWhenSuccess
                                                && testRunnerTask.config.enableMultithreading) {
                                            // 多线程版本实现
                                            ExecutorService testService =
                                                    Executors.newFixedThreadPool(
                                                            testRunnerTask.config.testNumber);
                                            // Only one GenerateTestsCallable is submitted, so the
                                            // testNumber-sized pool runs a single task; get blocks
                                            // this worker until it ends, and its failure is
                                            // printed rather than rethrown.
                                            Future<String> result =
                                                    testService.submit(
                                                            new GenerateTestsCallable(
                                                                    testRunnerTask));
                                            // 钩子 很重要
                                            Runtime.getRuntime()
                                                    .addShutdownHook(
                                                            new TestServiceShutdownHook(testService));
                                            try {
                                                String sResult = result.get();
                                                System.out.println(sResult);
                                            } catch (InterruptedException | ExecutionException e) {
                                                e.printStackTrace();
                                            }
                                            testService.shutdown();
                                        } else {
                                            // 单线程版本
                                            testRunnerTask.generateTest();
                                        }
                                    } catch (Exception e) {
                                        // The error is logged against the project and swallowed,
                                        // so the outer loop records this method as processed.
                                        UnitTestGeneratorAction.logger.warnProjectThrowable(
                                                project, "发生异常: " + e.getMessage(), e);
                                    }
                                    // This text names the method and is what the outer loop writes
                                    // to the activity record.
                                    return "Processed " + methodInfo.methodName;
                                }

                                @Override
                                public final String call() throws Exception {
                                    // call only delegates, so an exception escaping generate
                                    // reaches the future and surfaces from get as
                                    // ExecutionException.
                                    return generate();
                                }
                            }));
        }
        // 方法级多线程并发测试版本
        Runtime.getRuntime().addShutdownHook(new ShutdownExecutorHook(executorService));

        // Queued on the UI thread as a write action, so it runs alongside generation and this
        // method does not wait for it.
        application.invokeLater(
                () ->
                        application.runWriteAction(
                                () -> {
                                    File gitignoreFile;
                                    // config.basePath is tried first, then the project base path;
                                    // when neither holds a .gitignore, nothing is changed.
                                    gitignoreFile =
                                            Paths.get(config.basePath, ".gitignore").toFile();
                                    if (!gitignoreFile.exists()) {
                                        gitignoreFile =
                                                Paths.get(project.getBasePath(), ".gitignore")
                                                        .toFile();
                                    }
                                    if (gitignoreFile.exists()) {
                                        CodeUtils.updateGitignore(gitignoreFile);
                                    }
                                }));

        // Futures are read in submission order, so a slow early method delays the recording of
        // later ones that have already finished.
        for (Future<String> future : futures) {
            try {
                String result = future.get(); // blocks until the corresponding task is done
                ActivityRecorder.recordActivity(project, "generated ut :" + result, true);
            } catch (TaskCanceledException te) {
                progressIndicator.setText(te.getMessage());
                // 取消
                progressIndicator.cancel();
                ActivityRecorder.recordActivity(project, "generated ut " + element.toString(), true);
            } catch (InterruptedException | ExecutionException e) {
                // On interruption or a failed task the error is logged and a failed activity is
                // recorded under the selected PSI element rather than a method name.
                UnitTestGeneratorAction.logger.warnProjectThrowable(project, "发生异常: " + e.getMessage(), e);
                ActivityRecorder.recordActivity(project, "generated ut " + element.toString(), false);
            }
        }
        // shutdown rather than shutdownNow, since every future has already been read and no queued
        // work remains.
        executorService.shutdown();
        // Stopped only if still running, mirroring the conditional start above.
        if (progressIndicator.isRunning()) {
            progressIndicator.stop();
        }

        // Runs once every future has been read, that is after the generation work for all methods
        // has returned.
        VfsUtils.refreshDirectory(this.config.testOutput);
    }

    /**
     * Raw list of MethodInfo built by the action and read once in run.
     */
    private List methodInfos;
    final Project project;
    private Application application;
    private PsiElement element;
}
