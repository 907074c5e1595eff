/*
 * Sends source files to a language-model gateway for code review and collects the replies per
 * file. reviewFiles hands each file to a fixed thread pool. Each task runs reviewFile, which looks
 * up the PSI file and document under read actions, then runs reviewToReference under a fresh
 * DaemonProgressIndicator that is cancelled along with the caller's indicator. reviewToReference
 * builds a prompt from the document text and passes the reply back through an AtomicReference. The
 * prompt is the line-numbered code behind an instruction text taken from settings or a built-in
 * fallback. Blank replies, and replies containing the no-serious-defects phrase, are discarded.
 */
package com.sydetix.plugins.xquality.services;

import com.alibaba.dashscope.exception.ApiException;
import com.azure.core.exception.HttpResponseException;
import com.intellij.codeInsight.daemon.ProblemHighlightFilter;
import com.intellij.codeInsight.daemon.impl.DaemonProgressIndicator;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ex.ProgressIndicatorEx;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.sydetix.plugins.xquality.code.CodeTextUtils;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.settings.AppSettingsState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class CodeReviewService {

    private static final NotificationLogger logger = new NotificationLogger(CodeReviewService.class);
    private static String defaultPrompt = "你是一个专业的代码评审AI助手，你的主要任务是找出代码中的具体缺陷，并给出专业的修复建议，目标是帮助开发者提高代码的质量。请遵循以下规则：\n" +
            "1. `代码评审信息`应包含3个关键信息：\n" +
            "   - 提供的代码每一行开始位置用`[number] `标注了原始代码的行号，评审时注明问题代码所在`原始代码的行号区间m-n`\n" +
            "   - `具体问题描述`\n" +
            "   - `专业修复建议`\n" +
            "2. 输出格式应如下：\n" +
            "   `[m-n] 具体问题描述, 修复建议：专业修复建议`。\n\n" +
            "3. 在评审过程中，应该专注于直接影响代码质量的问题，忽略次要问题如‘命名规范’，‘多余引用’，’代码注释‘，‘代码格式’，‘初始化不明确’等。\n\n"
            + "特别要求：\n" +
            "- 请使用中文回答。\n" +
            "- 不要变更或格式化提供的代码，评审须准确返回提供代码原来的行号，不用把全部代码原有代码在回复中原样返回一遍。\n" +
            "- 忽略没有明确上下文判断依据且准确概率没有超过80%的潜在缺陷，如潜在的空指针异常、未捕获异常等\n" +
            "- 不要报出多线程安全问题，除非有明确的上下文依据说明确实有并发控制的需要\n" +
            "- 自定义的工具类(package与当前代码的package类似的)没有提供详细的代码，不用胡乱猜测，按方法名能判断则判断，无法判断就忽略\n" +
            "- 忽略基于假设的数据量或使用场景下的潜在性能问题，除非能够通过代码内容直接推断出问题";

    /**
     * Fallback for getSeriousPrompt. It asks for findings as "[m-n] description" lines, and for
     * the exact phrase that reviewFiles and reviewToReference test for when nothing serious is
     * found.
     */
    private static String seriousPrompt = "你是一个专业的代码评审AI助手，你的主要任务是找出代码中的**严重缺陷**，并给出专业的修复建议，目标是帮助开发者提高代码的质量。请遵循以下规则：\n" +
            "1. `代码评审信息`应包含3个关键信息：\n" +
            "   - 提供的代码每一行开始位置用`[number] `标注了原始代码的行号，评审时注明问题代码所在`原始代码的行号区间m-n`\n" +
            "   - `具体问题描述`\n" +
            "   - `专业修复建议`，包括不限于文字描述，修复代码\n" +
            "2. 评审结果要提高准确率，不能出现一些错误或似是而非的信息误导开发者，要求如下：\n" +
            "   - 请使用中文回答\n" +
            "   - 不要变更或格式化提供的代码，评审须准确返回提供代码原来的行号，不用把全部代码原有代码在回复中原样返回一遍\n" +
            "   - 专注于当前代码里**直接影响质量的严重缺陷**：确定的逻辑错误、性能问题、安全漏洞等严重缺陷，忽略**次要问题**如‘命名规范’，‘多余引用’，’代码注释‘，‘代码格式’，‘初始化不明确’等\n" +
            "   - `外部传入数据`、`数据传递给外部`、`外部依赖注入对象`这些在没有明确上下文能确定的情况，不要随意猜测null或增加无关的空指针异常、未捕获异常等检查\n" +
            "   - 除非当前代码初始化的对象，不要假设任何对象为null\n" +
            "   - 不要假设为null时试图修改方法返回类型，返回结构，抛异常\n" +
            "   - `捕获所有类型的Exception而不区分具体异常类型`，`异常简单处理`，`捕获RuntimeException但没有任何处理`等这些属于一般缺陷，不属于严重缺陷\n" +
            "   - 不要假设可能存在多线程安全问题，忽略`外部依赖注入对象`、`没有明确依据说明需要并发控制`的多线程安全问题\n" +
            "   - 请检查`未在获取锁后进行有效的锁状态检查而直接执行后续操作`、`锁没有正确释放`等问题"+
            "   - 如果无法通过实际代码内容直接推断出存在大量数据，请勿做出假设性大数据量性能问题结论\n" +
            "3. 找到的所有缺陷内容里，判断是否确定的**严重缺陷**，如果没有，则回答`没有明显严重缺陷`；如果存在一个或多个确定的严重缺陷，只输出这些缺陷。返回格式只使用普通文本(非markdown)，代码部分使用Markdown标注，格式如下：\n" +
            "[m-n] `具体问题描述`。修复建议：`专业修复建议`\n";


    /**
     * Fallback for getAllPrompt; asks the model to split findings into a serious section and a
     * general section, each line prefixed by the [m-n] range of the numbered code.
     */
    private static String formatPrompt = "你是一个专业的代码评审AI助手，你的主要任务是找出代码中的具体缺陷，并给出专业的修复建议，目标是帮助开发者提高代码的质量。请遵循以下规则：\n" +
            "1. `代码评审信息`应包含3个关键信息：\n" +
            "   - 提供的代码每一行开始位置用`[number] `标注了原始代码的行号，评审时注明问题代码所在`原始代码的行号区间m-n`\n" +
            "   - `具体问题描述`\n" +
            "   - `专业修复建议`，包括不限于文字描述，修复代码\n" +
            "2. 评审结果要求如下：\n" +
            "   - 请使用中文回答。\n" +
            "   - 不要变更或格式化提供的代码，评审须准确返回提供代码原来的行号，不用把全部代码原有代码在回复中原样返回一遍。\n" +
            "   - 专注于当前代码里直接影响代码质量的问题，忽略次要问题如‘命名规范’，‘多余引用’，’代码注释‘，‘代码格式’，‘初始化不明确’等\n" +
            "   - `外部传入数据`、`数据传递给外部`、`外部依赖注入对象`这些在没有明确上下文能确定的情况，不要随意猜测null或增加无关的空指针异常、未捕获异常等检查。\n" +
            "   - 不要假设可能存在多线程安全问题，忽略`外部依赖注入对象`、`没有明确依据说明需要并发控制`的多线程安全问题\n" +
            "   - 请检查`未在获取锁后进行有效的锁状态检查而直接执行后续操作`、`锁没有正确释放`等问题" +
            "   - `捕获所有类型的Exception而不区分具体异常类型`，`异常简单处理`，`捕获RuntimeException但没有任何处理`等这些属于一般缺陷，不属于严重缺陷\n" +
            "   - 如果无法通过实际代码内容直接推断出存在大量数据，请勿做出假设性大数据量性能问题结论\n" +
            "   - 评审返回结果严格区分`严重缺陷`与`一般潜在缺陷`2类；如果没有`严重缺陷`，则保留分类，内容则留空白\n" +
            "   - `严重缺陷`部分须专注于代码中的**严重缺陷**、逻辑错误、性能问题、安全漏洞等;\n" +
            "3. 整体返回格式只使用普通文本，代码部分使用Markdown格式。格式如下：\n" +
            "严重缺陷:\n" +
            "[m-n] `具体问题描述`。修复建议：`专业修复建议`\n" +
            "...\n\n" +
            "一般潜在缺陷:\n" +
            "[m-n] `具体问题描述`。修复建议：`专业修复建议`\n" +
            "...\n" +
            "4. 如果没有`严重缺陷`，返回格式需要在`严重缺陷`与`一般潜在缺陷`保留一个空行。返回格式如下：\n" +
            "严重缺陷:\n\n" +
            "一般潜在缺陷:\n" +
            "[m-n] `具体问题描述`。修复建议：`专业修复建议`\n" +
            "...\n";


    /**
     * Created on the first getInstance call and returned to every later caller.
     */
    private static CodeReviewService instance;

    private Pattern linePattern;

    public CodeReviewService() {
        // Captures the start and end numbers of a leading range, e.g. "[12-15] text" gives group 1
        // = 12 and group 2 = 15.
        linePattern = Pattern.compile("\\[(\\d+)\\-(\\d+)\\][\\s\\S]+(\\[\\d+\\-\\d+\\])*");
    }

    public static CodeReviewService getInstance() {
        if (instance == null) {
            instance = new CodeReviewService();
        }

        return instance;
    }

    /**
     * Blocks until every file's review has finished. Files that reviewFile skips yield null and
     * are left out, as are replies that are blank or contain the no-serious-defects phrase.
     */
    public final Map<VirtualFile, String> reviewFiles(@NotNull Project project, List<VirtualFile> files, ProgressIndicator progress) {
        // One worker per processor, e.g. 8 cores review 8 files at once while the rest wait in the
        // pool's queue.
        int workerNumber = Runtime.getRuntime().availableProcessors();
        ExecutorService executor = Executors.newFixedThreadPool(workerNumber);
        Map<VirtualFile, CompletableFuture<String>> futures = new HashMap<>();

        for (int i = 0; i < files.size(); i++) {
            VirtualFile file = files.get(i);
            CompletableFuture<String> future = CompletableFuture.supplyAsync(() -> {
                // The label is computed under a read action; a disposed project or any exception
                // only skips the label, and the review below still runs.
                ApplicationManager.getApplication().runReadAction(() -> {

                    try {
                        if (project.isDisposed()) return;
                        progress.setText(ProjectUtil.calcRelativeToProjectPath(file, project));
                    } catch (Exception e) {
                        // ignore
                    }

                });
                return this.reviewFile(project, file, progress);
            }, executor);

            futures.put(file, future);
        }

        Map<VirtualFile, String> results = new HashMap<>();
        futures.forEach((file, future) -> {
            // join waits for this file's task; an exception thrown inside reviewFile surfaces here
            // wrapped in a CompletionException.
            String review = future.join();
            if (StringUtils.isNotBlank(review) && !review.contains("没有明显严重缺陷")) {
                results.put(file, review);
            }
        });
        // Reached only after all futures have been joined, so no queued review is still pending.
        executor.shutdown();
        return results;
    }

    /**
     * Returns null when the project is gone, the file no longer exists, has no PSI file or
     * document, or is excluded from batch processing by ProblemHighlightFilter; otherwise returns
     * whatever reviewToReference stored.
     */
    private String reviewFile(@NotNull Project project, @NotNull VirtualFile file, @NotNull ProgressIndicator progress) {
        DaemonProgressIndicator indicator = new DaemonProgressIndicator();

        // Registering the delegate makes a cancel on the caller's indicator also cancel the
        // per-file indicator passed to runProcess below.
        if (progress instanceof ProgressIndicatorEx) {
            ((ProgressIndicatorEx) progress).addStateDelegate(new DelegatingProgressIndicator(indicator));
        }

        if (project == null || project.isDisposed()) return null;
        if (!file.exists()) return null;

        // Each lookup runs in its own read action because this method executes on a pool thread.
        PsiFile psiFile = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(file));
        Document document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(file));
        if (psiFile == null || document == null || !ReadAction.compute(() -> ProblemHighlightFilter.shouldProcessFileInBatch(psiFile)))
            return null;

        AtomicReference<String> result = new AtomicReference<>();
        // runProcess makes indicator the current one while reviewToReference runs; the lambda
        // cannot assign a local, so the reply comes back through the AtomicReference.
        ProgressManager.getInstance().runProcess(() -> reviewToReference(progress, file, document, result, project), indicator);
        return result.get();
    }

    /**
     * 从可能存在的Markdown语法中剥离出具体代码
     */
    private static String stripCodeFence(String code) {
        // Removes only the three backticks at each end, e.g. "```java\nx\n```" becomes
        // "java\nx\n", so a language tag stays.
        if (code.startsWith("```") && code.endsWith("```")) {
            return code.substring(3, code.length() - 3);
        }
        return code;
    }

    /**
     * Synchronous call: builds the prompt and returns the gateway's full reply.
     */
    public static String review(String code, boolean onlySerious) {
        String prompt = buildPrompt(code, onlySerious);
        GatewayProvider gateway = GatewayProvider.createDefault();
        return gateway.query(prompt);
    }


    /**
     * Always uses the general prompt and passes reply text to textConsumer as the gateway streams
     * it.
     */
    private static void reviewStreaming(String code, Consumer<String> textConsumer, ProgressIndicator progress) {
        String prompt = buildPrompt(code, false);
        GatewayProvider gateway = GatewayProvider.createDefault();
        gateway.streamText(prompt, textConsumer, progress);
    }

    public static String buildPrompt(String code, boolean onlySerious) {
        // Text that already starts with "[" is taken as numbered and passed unchanged, so the
        // [m-n] ranges in the reply match the caller's numbering.
        if (!code.startsWith("[")) {
            // 需要给提供的代码添加行号让其返回问题所在行
            code = CodeTextUtils.addLineNumbers(code);
        }

        return onlySerious ? buildSeriousPrompt(code) : buildGeneralPrompt(code);
    }


    /**
     * 构建语法代码审查提示词，包括代码行号在提示词里，方便GPT定位问题代码所在的行号
     */
    private static String buildGeneralPrompt(String code) {
        return getAllPrompt() + "\n\n" + "评审代码找出代码中潜在明显严重缺陷与一般潜在缺陷。代码: \n```code\n" + code + "\n```";
    }

    private static String getAllPrompt() {
        // A non-empty "all" entry in the settings map wins; an empty map, a missing key or an
        // empty string falls back to formatPrompt.
        return Optional.of(AppSettingsState.getInstance().prompts)
                .filter(m -> !m.isEmpty()).map(m -> m.get("all"))
                .filter(StringUtils::isNotEmpty).orElse(formatPrompt);
    }

    /**
     * 构建只评审影响当前代码的严重缺陷代码的提示词，包括代码行号在提示词里，方便GPT定位问题代码所在的行号
     */
    private static String buildSeriousPrompt(String code) {
        return getSeriousPrompt() + "\n请严格根据以上规则找出代码中明显严重缺陷。代码: \n```code\n" + code + "\n```";
    }

    private static String getSeriousPrompt() {
        // Same lookup as getAllPrompt, keyed by "serious" with seriousPrompt as the fallback.
        return Optional.of(AppSettingsState.getInstance().prompts)
                .filter(m -> !m.isEmpty()).map(m -> m.get("serious"))
                .filter(StringUtils::isNotEmpty).orElse(seriousPrompt);
    }

    /**
     * Stores the reply in result only when it is non-blank and reports a defect; on every other
     * path result stays null.
     */
    private void reviewToReference(ProgressIndicator progress, VirtualFile file, Document document, AtomicReference result, Project project) {
        String text = "";
        progress.setText("analyzing " + file.getPresentableUrl() + "...");

        try {
            // The onlySerious setting chooses between the serious prompt and the two-section
            // prompt.
            text = review(document.getText(), AppSettingsState.getInstance().onlySerious);

            if (!StringUtils.isNotBlank(text) || text.contains("没有明显严重缺陷")) return;

        } catch (HttpResponseException httpResponseException) {
            String msg = "Azure API超时/出错，可能是因为网络问题，可以尝试重试。" + httpResponseException.getMessage();
            // A 400 response mentioning context_length_exceeded gets a dedicated message instead
            // of the generic network one.
            if (httpResponseException.getResponse().getStatusCode() == 400 && httpResponseException.getMessage().contains("context_length_exceeded")) {
                msg = "代码文件太大导致GPT API超过了处理能力，请使用‘对话’功能，选择部分关心的代码进行评审";
            }
            // Both handlers show a notice and return without setting result; any other exception
            // type propagates out of runProcess.
            logger.showInfo(msg);
            return;
        } catch (ApiException apiException) {
            logger.showProjectInfo(project, "Ali超时/出错，可能是因为网络问题，可以尝试重试。" + apiException.getMessage());
            return;
        }
        result.set(text);

    }
}
