/*
 * Drives AI-based unit test generation for one method: each round builds chat messages from a
 * GenerationRequest, sends them through the gateway, extracts and reshapes the returned test
 * class, then compiles and, unless disabled, runs it. Rounds repeat up to config.maxRounds and
 * stop at the first success. The ProgressIndicator is checked once for cancellation and receives
 * status text every round, and results and per-round error logs go under the configured output
 * paths.
 */
package com.sydetix.plugins.xquality.form;

import com.azure.ai.openai.models.ChatCompletionsOptions;
import com.azure.ai.openai.models.ChatRequestMessage;
import com.azure.ai.openai.models.ChatRequestSystemMessage;
import com.azure.ai.openai.models.ChatRequestUserMessage;
import com.intellij.openapi.progress.ProgressIndicator;
import com.sydetix.plugins.xquality.code.CodeTextUtils;
import com.sydetix.plugins.xquality.code.CodeUtils;
import com.sydetix.plugins.xquality.request.GenerationRequest;
import com.sydetix.plugins.xquality.data.MethodInfo;
import com.sydetix.plugins.xquality.data.TaskCanceledException;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.services.GatewayProvider;
import com.sydetix.plugins.xquality.settings.UnitTestConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestGenerationRunner {
    private static final NotificationLogger log = new NotificationLogger(TestGenerationRunner.class);
    private static Logger logger = LoggerFactory.getLogger(TestGenerationRunner.class);


    private static String separator = "_";
    /**
     * Length cap passed to CodeUtils.truncateToLength for each generated test before it is
     * compiled.
     */
    private static int maxChunkLength = 8000;
    private final ProgressIndicator progressIndicator;
    public UnitTestConfig config;
    private MethodInfo methodInfo;


    public TestGenerationRunner(UnitTestConfig config, MethodInfo methodInfo,
                                ProgressIndicator progressIndicator) {
        this.config = config;
        this.methodInfo = methodInfo;
        this.progressIndicator = progressIndicator;
    }


    private void run() throws IOException {
        // The executor path applies only when stopWhenSuccess is off and multithreading is on; the
        // pool is sized by testNumber, yet a single callable is submitted and result.get() blocks
        // until it finishes.
        if (!config.stopWhenSuccess && config.enableMultithreading) {
            ExecutorService executorService = Executors.newFixedThreadPool(config.testNumber);
            Future<String> result = executorService.submit(new GenerateTestsCallable(this));
            // The hook calls shutdownNow on the pool if the JVM exits while generation is still
            // running.
            Runtime.getRuntime().addShutdownHook(new TestServiceShutdownHook(executorService));
            try {
                System.out.println(result.get());
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
            executorService.shutdown();
        } else {
            generateTest();
        }
    }


    public final boolean generateTest() throws IOException {
        // Cancellation is checked only here, before any round starts, by throwing
        // TaskCanceledException.
        if (progressIndicator.isCanceled()) {
            throw new TaskCanceledException("Task canceled");
        }
        String simpleTestName = methodInfo.ownerClass.simpleClassName + separator + methodInfo.methodName + "_ai_Test";
        // For owner class com.a.Foo and method bar this gives the class name Foo_bar_ai_Test and
        // the qualified name com.a.Foo_bar_ai_Test, later mapped to com/a/Foo_bar_ai_Test.java
        // under testOutput with the platform separator.
        String testName = methodInfo.ownerClass.className + separator + methodInfo.methodName + "_ai_Test";


        // init request object
        GenerationRequest req = GenerationRequest.fromMethod(methodInfo);

        for (int i = 1; i <= config.maxRounds; i++) {

            // request gpt
            List<ChatRequestMessage> messages =
                    buildMessages(req);
            // Status text shows the request label and the round number, and after the call the
            // elapsed milliseconds.
            progressIndicator.setText("【" + req.label + "】" + "第" + i + "轮请求AI");
            long start = System.currentTimeMillis();
            String chatResult = requestCompletion(messages);
            progressIndicator.setText("【" + req.label + "】" + "第" + i + "轮AI请求结束，共花费" + (System.currentTimeMillis() - start) + "ms");

            String testCode = CodeUtils.extractResult(chatResult).getExtractedCode();
            if (testCode == null || testCode.isEmpty()) {
                log.warnIn(config.project, "Test for method  " + methodInfo.methodName + "  extract code failed");
                // A reply with no extractable code uses up the round but does not end the loop.
                continue;
            }

            // Renaming the class to simpleTestName lets the compiled class match the file written
            // later; generatedCode is stored before imports are added, so the request holds the
            // code without them.
            testCode = CodeUtils.replaceClassName(testCode, methodInfo.ownerClass.simpleClassName, simpleTestName);
            testCode = CodeUtils.ensurePackageDeclaration(testCode, methodInfo.ownerClass.packageName);
            testCode = CodeUtils.truncateToLength(testCode, maxChunkLength);
            req.generatedCode = testCode;
            String targetTestCode = CodeUtils.addImports(testCode, methodInfo.ownerClass.importsList);

            // Compile test code
            TestExecutor validator = new TestExecutor(targetTestCode);
            Path testOutputPath = config
                    .testOutput
                    .resolve(testName
                            .replace(".", File.separator) + ".java");
            // Error file names carry the round number, so each failed round leaves its own log
            // instead of overwriting the previous one.
            Path testErrorOutputPath = config
                    .errorOutput
                    .resolve(simpleTestName + "_CompilationError_" + i + ".txt");
            boolean compileSuccess = validator.compile(config, simpleTestName, testErrorOutputPath, req);
            if (!compileSuccess) {
                // A test that fails to compile is still written to testOutputPath and the next
                // round begins; every round overwrites that same file.
                exportTest(targetTestCode, testOutputPath);
            } else {
                // Compilation succeeded, skip execution if configured
                if (config.noExecution) {
                    exportTest(targetTestCode, testOutputPath);
                    log.showProjectInfo(config.project, "Test for method  " + methodInfo.methodName + " generated successfully");
                    return true;
                }
                // Execute test code
                testErrorOutputPath = config
                        .errorOutput
                        .resolve(simpleTestName + "_ExecutionError_" + i + ".txt");
                // Execution is given the fully qualified testName, whereas compilation was given
                // simpleTestName.
                boolean executeSuccess = validator.execute(config, testName, testErrorOutputPath, req);
                if (executeSuccess) {

                    exportTest(targetTestCode, testOutputPath);
                    log.showProjectInfo(config.project, "[Success]Test for method  " + methodInfo.methodName + "  generated successfully");
                    return true;
                } else {
                    log.showProjectInfo(config.project, "Test for method  " + methodInfo.methodName + "  execution failed");
                    if (i == config.maxRounds) {
                        log.warn("Test for method  " + methodInfo.methodName + "  generate failed");
                    }
                }
            }
        }
        // Reached when every round failed at extraction, compilation or execution.
        return false;
    }

    private static String requestCompletion(List<ChatRequestMessage> messages) {
        ChatCompletionsOptions options = new ChatCompletionsOptions(messages);
        // An IOException from the gateway is rethrown unchecked, so a network failure ends
        // generateTest instead of moving on to the next round.
        try {
            return GatewayProvider.createDefault().query(options.toJsonString());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * The system instruction asking for JDK 8, JUnit 5 and Mockito 3 tests is added only when
     * req.conversation is null; the user prompt from TestGeneratorPanel.buildChinesePrompt is
     * always appended last.
     */
    private static List<ChatRequestMessage> buildMessages(GenerationRequest req) throws IOException {

        List<ChatRequestMessage> requestMessages = new ArrayList<>();
        if (req.conversation == null) {
            requestMessages.add(new ChatRequestSystemMessage(
                    "请使用jdk8、JUnit5、Mockito3技术为下面代码生成完整的单元测试代码，不需要再引入其它技术框架，使用反射调用私有方法；\n" +
                            "通过一行一行的代码分析为每一个条件分支生成单元测试用例，同时检查所有异常情况、可能的边界值及代码缺陷并生成相应的测试用例；\n" +
                            "生成的测试用例应覆盖到方法内调用的同类方法逻辑,对外部类的方法调用使用Mockito3进行Mock；\n" +
                            "每个测试用例有详细完整的实现；生成的单元测试代码是无编译错误可执行且不需要进行额外解释的。"));
        }


        requestMessages.add(new ChatRequestUserMessage(
                TestGeneratorPanel.buildChinesePrompt(req)
        ));
        return requestMessages;
    }

    private static void exportTest(String testCode, Path path) {
        try {
            // A write failure becomes a RuntimeException, which ends the current generateTest
            // call.
            CodeTextUtils.writeFile(testCode, path);
        } catch (IOException e) {
            throw new RuntimeException("In AbstractRunner.exportTest: " + e);
        }
    }
}
