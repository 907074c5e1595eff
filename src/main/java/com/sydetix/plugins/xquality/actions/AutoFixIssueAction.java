/*
 * Adds a console popup action that sends part of a Java runtime log to a language model and shows
 * its verdict. actionPerformed takes the selected text or the lines around the caret. If that text
 * holds a stack trace that does not mention the project's Maven group id or Gradle project path,
 * it widens the text by scanning forward for lines that do. fixIssue then runs on a pooled thread:
 * it queries the gateway, and if the model asks for a source file, it looks the class up and
 * queries once more with that source attached. update and actionPerformed share isEnabled, so the
 * action is hidden and ignored anywhere but an editor's popup menu inside a console view.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.SlowOperations;

import java.io.File;
import java.io.FileReader;
import java.util.Optional;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.gradle.tooling.GradleConnector;
import org.gradle.tooling.ProjectConnection;
import org.gradle.tooling.model.GradleProject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.sydetix.plugins.xquality.code.ModuleLookup;
import com.sydetix.plugins.xquality.services.ActivityRecorder;
import com.sydetix.plugins.xquality.services.GatewayProvider;
import com.sydetix.plugins.xquality.ui2.DevAssistantFactory;

public final class AutoFixIssueAction extends BaseAction {
    @Override
    public final void actionPerformed(@NotNull final AnActionEvent event) {
        if (!isEnabled(event)) {
            return;
        }
        final Editor editor = event.getData(CommonDataKeys.EDITOR);
        final Project project = event.getProject();
        @Nullable String selectedOr5LinesText = getSelectedOr5LinesText(editor);
        if (StringUtils.isNotEmpty(selectedOr5LinesText) && isExceptionText(selectedOr5LinesText)) {
            // Only a stack trace starts the search for lines that name the project's own code:
            // either a "Caused by:" line or a frame such as "at com.example.Foo.bar(Foo.java:12)".
            if (selectedOr5LinesText.contains("Caused by:")
                    || selectedOr5LinesText.matches("[\\s\\S]*\\s+at\\s+\\w+\\.\\w+.+\\(\\S+\\.\\w+\\:\\d+\\)[\\s\\S]*")) {
                @Nullable final String moduleIdentifier = findModuleIdentifier(project);
                // A blank identifier would match every line, so widening is skipped then; it is
                // also skipped when the text already names the project.
                if (StringUtils.isNotBlank(moduleIdentifier) && !selectedOr5LinesText.contains(moduleIdentifier)) {
                    selectedOr5LinesText = findContextLines(editor, moduleIdentifier);
                }
            }
            // The lambda needs an effectively final copy, because selectedOr5LinesText may have
            // been reassigned above.
            final String finalText = selectedOr5LinesText;
            // fixIssue waits for the model, so it runs on a pooled thread; its class lookup takes
            // a read action and its dialogs go to the UI thread.
            ApplicationManager.getApplication().executeOnPooledThread(() -> {
                fixIssue(finalText, null, event);
            });
        }
    }

    /**
     * [\s\S] also matches newlines, so a keyword on any line of a multi-line excerpt counts; the
     * English and Chinese words for exception and error all match.
     */
    private static boolean isExceptionText(String text) {
        return text.matches("[\\s\\S]*(Exception|Error|异常|错误)[\\s\\S]*");
    }

    private static void fixIssue(String finalText, String providedDiff, @NotNull final AnActionEvent event) {
        String fileContent = providedDiff;
        String text = finalText;
        String queryResult = null;
        // Every pass sends the same log text and only the attached source changes. With no source
        // given up front, the loop ends after at most two queries; with source given, it ends
        // after one.
        while (true) {
            if (StringUtils.isEmpty(text)) {
                return;
            }
            StringBuilder prompt = new StringBuilder();
            // The prompt asks whether the log shows a bug that needs a code change, and to ignore
            // bad input data and already handled network, login and validation errors. It asks for
            // the fix itself, for "不需要修复" when no fix is needed, or for "需提供代码：" and a relative
            // path when source is needed.
            prompt.append("如下是Java Application runtime的部分日志，判断是否是需要修改代码修复的bug。\n")
                    .append("具体要求：\n")
                    .append("1. 忽略由于输入数据不符合预期导致的数据问题。\n")
                    .append("2. 忽略已经捕获处理的`网络错误`、`登录认证`、`参数校验`等问题\n")
                    .append("3. 如果提供的信息不足以判断，需要提供关联源代码，回答`需提供代码：{相对路径}`\n")
                    .append("4. 如果提供的信息足以判断，回答简洁，不需要分析过程，如果需要修改，只回答`解决方案的内容`；否则，回答`不需要修复`。")
                    .append("\n").append("```").append("\n").append(text).append("\n").append("```")
                    .append(StringUtils.isNotEmpty(fileContent) ? "\n```java\n" + fileContent + "\n```" : "");
            String answer = queryResult = GatewayProvider.createDefault().query(prompt.toString());
            // The no-fix marker is checked first, and any answer with neither marker is taken as
            // the fix and shown in a new editor panel. Both dialogs go through invokeLater because
            // this code runs on a pooled thread.
            if (answer.contains("不需要修复")) {
                ApplicationManager.getApplication().invokeLater(() -> JOptionPane.showMessageDialog(getConsoleView(event).getComponent(), "不需要修复"));
                break;
            } else if (!answer.contains("需提供代码")) {
                ApplicationManager.getApplication().invokeLater(() -> DevAssistantFactory.createEditorPanel(event.getProject(), "AI自动修复").showMessage(answer));
                break;
            }
            // The answer names the class by its path after the marker and its colon; findClass
            // needs the qualified name, e.g. "com/example/Foo.java" gives "com.example.Foo".
            String className = StringUtils.removeEnd(answer.substring(answer.indexOf("需提供代码") + 6).trim(), ".java")
                    .replaceFirst(".*/java/", "").replace('/', '.');
            SlowOperations.allowSlowOperations("AutoFixAction");
            PsiClass psiClass = ReadAction.compute(() -> JavaPsiFacade.getInstance(event.getProject())
                    .findClass(className, GlobalSearchScope.allScope(event.getProject())));
            // A class that cannot be resolved ends the loop, and the last answer, the code
            // request, is still recorded below.
            if (psiClass == null) {
                break;
            }
            String classText = ReadAction.compute(psiClass::getText);
            // The requested source is attached once; a second request ends the loop.
            if (StringUtils.isNotEmpty(fileContent)) {
                break;
            }
            fileContent = classText;
        }
        // Both strings are cut to at most 200 characters; StringUtils.substring returns null for a
        // null input instead of throwing.
        ActivityRecorder.record(event.getProject(),
                StringUtils.substring(finalText, 0, 200) + ", rsp: " + StringUtils.substring(queryResult, 0, 200));
    }

    @NotNull
    private static String findContextLines(final Editor editor, String moduleIdentifier) {
        final SelectionModel selectionModel = editor.getSelectionModel();
        final Document document = editor.getDocument();
        int startLineNumber = 0;
        if (!selectionModel.hasSelection()) {
            int caretOffset = editor.getCaretModel().getOffset();
            // A caret offset past the end of the text falls back to the first line.
            startLineNumber = caretOffset <= document.getTextLength()
                    ? document.getLineNumber(caretOffset) : 0;
        } else {
            startLineNumber = document.getLineNumber(selectionModel.getSelectionStart());
        }
        int printCount = 0, found = 0, limit = 5;
        while (startLineNumber + printCount < document.getLineCount() && printCount < 30 && found < limit) {
            String line = document.getText().substring(
                            document.getLineStartOffset(startLineNumber + printCount),
                            document.getLineEndOffset(startLineNumber + printCount))
                    .trim();
            if (line.contains(moduleIdentifier)) {
                found++;
            }
            printCount++;
        }
        return document.getText().substring(
                document.getLineStartOffset(startLineNumber),
                document.getLineEndOffset(startLineNumber + printCount - 1)).trim();
    }

    /**
     * A caret, or a selection within one line, is widened to the lines around that line. A
     * selection spanning several lines is returned as selected, untrimmed. The result is null when
     * the caret offset is past the text or the context is blank.
     */
    @Nullable
    private static String getSelectedOr5LinesText(@NotNull final Editor editor) {
        final SelectionModel selectionModel = editor.getSelectionModel();
        final Document document = editor.getDocument();
        if (!selectionModel.hasSelection()) {
            int caretOffset = editor.getCaretModel().getOffset();
            return caretOffset <= document.getTextLength()
                    ? getContextAroundLine(document, document.getLineNumber(caretOffset)) : null;
        } else {
            int startOffset = selectionModel.getSelectionStart();
            int endOffset = selectionModel.getSelectionEnd();
            return document.getLineNumber(startOffset) == document.getLineNumber(endOffset)
                    ? getContextAroundLine(document, document.getLineNumber(startOffset))
                    : selectionModel.getSelectedText();
        }
    }

    @Nullable
    private static String getContextAroundLine(Document document, int linePos) {
        int lineNumber = Math.max(0, linePos - 2);
        int lineEnd = Math.max(lineNumber, Math.min(document.getLineCount() - 1, linePos + 2));
        int startOffset = document.getLineStartOffset(lineNumber);
        int endOffset = document.getLineEndOffset(lineEnd);
        String content = document.getText().substring(startOffset, endOffset);
        return StringUtils.isNotEmpty(content = content.trim()) ? content : null;
    }

    /**
     * Walks the modules in ModuleLookup order and returns the first value found; in each module,
     * the pom.xml group id is tried before the Gradle project path.
     */
    @Nullable
    private static String findModuleIdentifier(Project project) {
        for (Module module : ModuleLookup.getModules(project)) {
            @Nullable String groupId = readPomGroupId(module);
            if (groupId != null) {
                return groupId;
            }
            @Nullable String projectPath = readGradleProjectPath(module);
            if (projectPath != null) {
                return projectPath;
            }
        }
        return null;
    }

    /**
     * For each content root that holds a pom.xml, returns the model's own group id, or its
     * parent's when the model has none. Any read or parse exception is printed and the next root
     * is tried.
     */
    @Nullable
    private static String readPomGroupId(Module module) {
        for (VirtualFile vf : ModuleRootManager.getInstance(module).getContentRoots()) {
            File file = new File(vf.getPath(), "pom.xml");
            if (file.exists()) {
                try (FileReader fileReader = new FileReader(file)) {
                    Model model = new MavenXpp3Reader().read(fileReader);
                    return Optional.ofNullable(model.getGroupId())
                            .orElseGet(() -> model.getParent().getGroupId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * For a content root with a build.gradle, connects through the Gradle Tooling API and returns
     * that project's path, such as ":" for a root build. Try-with-resources closes the connection,
     * and failures are printed before the next root is tried.
     */
    @Nullable
    private static String readGradleProjectPath(Module module) {
        for (VirtualFile vf : ModuleRootManager.getInstance(module).getContentRoots()) {
            File file = new File(vf.getPath(), "build.gradle");
            if (file.exists()) {
                try (ProjectConnection connection = GradleConnector.newConnector().forProjectDirectory(file.getParentFile()).connect()) {
                    return connection.model(GradleProject.class).get().getPath();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * The action stays hidden wherever isEnabled fails, so it appears only in a console's popup
     * menu.
     */
    @Override
    public final void update(@NotNull final AnActionEvent event) {
        final boolean enabled = isEnabled(event);
        event.getPresentation().setEnabledAndVisible(enabled);
    }

    /**
     * All four conditions are required: a project, an editor, a console view in the data context,
     * and a popup place.
     */
    private static boolean isEnabled(@NotNull final AnActionEvent event) {
        final Editor editor = event.getData(CommonDataKeys.EDITOR);
        if (event.getProject() == null || editor == null || getConsoleView(event) == null || !ActionPlaces.isPopupPlace(event.getPlace())) {
            return false;
        }
        return true;
    }

    /**
     * Null when the action is not invoked from a console view; fixIssue uses its component as the
     * parent of the no-fix dialog.
     */
    @Nullable
    private static ConsoleView getConsoleView(AnActionEvent event) {
        return event.getData(LangDataKeys.CONSOLE_VIEW);
    }
}
