/*
 * Runs a command through cmd /c on Windows or /bin/sh -c elsewhere, in the project folder, and
 * appends its output to a plain-text document. Unlike the IDE's console, print ignores the content
 * type, so error and system lines look the same as normal output. Every change to the document is
 * posted with SwingUtilities.invokeLater, so clear and the prints keep the order of their calls.
 */
package standin;

import com.intellij.execution.ExecutionManager;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessOutputType;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.impl.EditorFactoryImpl;
import com.intellij.openapi.fileTypes.FileTypes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

/**
 * Part of the stand-in IDE (not an IDE class): the Run console. A command typed in its field runs
 * in the project folder (through the shell) under an OSProcessHandler, announced on the project's
 * ExecutionManager.EXECUTION_TOPIC before its output is read; the output streams into the console,
 * a read-only editor. Its data context gives CONSOLE_VIEW and the console's EDITOR.
 */
final class RunConsole extends JPanel implements ConsoleView, DataProvider {
    private final Project project;
    private final Document document = ((EditorFactoryImpl) EditorFactory.getInstance()).createDocument(true);
    final Editor editor;

    RunConsole(Project project) {
        super(new BorderLayout());
        this.project = project;
        editor = EditorFactory.getInstance().createEditor(document, project, FileTypes.PLAIN_TEXT, true);
        JTextField command = new JTextField();
        command.addActionListener(e -> run(command.getText()));
        JButton run = new JButton("Run");
        run.addActionListener(e -> run(command.getText()));
        JPanel top = new JPanel(new BorderLayout());
        top.add(command, BorderLayout.CENTER);
        top.add(run, BorderLayout.EAST);
        add(top, BorderLayout.NORTH);
        add(editor.getComponent(), BorderLayout.CENTER);
    }

    /** Starts the command; the future ends with its exit code once all of its output is in the console. */
    CompletableFuture<Integer> run(String command) {
        clear();
        print("$ " + command + "\n", ConsoleViewContentType.SYSTEM_OUTPUT);
        boolean windows = System.getProperty("os.name").startsWith("Windows");
        Process process;
        try {
            process = new ProcessBuilder(windows ? "cmd" : "/bin/sh", windows ? "/c" : "-c", command)
                    .directory(new File(project.getBasePath())).start();
        } catch (IOException e) {
            throw new IllegalStateException("cannot run " + command, e);
        }
        CompletableFuture<Integer> done = new CompletableFuture<>();
        OSProcessHandler handler = new OSProcessHandler(process, command);
        handler.addProcessListener(new ProcessAdapter() {
            @Override
            public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
                print(event.getText(), outputType == ProcessOutputType.STDERR ? ConsoleViewContentType.ERROR_OUTPUT
                        : outputType == ProcessOutputType.SYSTEM ? ConsoleViewContentType.SYSTEM_OUTPUT : ConsoleViewContentType.NORMAL_OUTPUT);
            }

            @Override
            public void processTerminated(@NotNull ProcessEvent event) {
                print("\nProcess finished with exit code " + event.getExitCode() + "\n", ConsoleViewContentType.SYSTEM_OUTPUT);
                SwingUtilities.invokeLater(() -> done.complete(event.getExitCode()));
            }
        });
        project.getMessageBus().syncPublisher(ExecutionManager.EXECUTION_TOPIC)
                .processStarted("Run", new ExecutionEnvironment(project, command), handler);
        handler.startNotify();
        return done;
    }

    String getText() {
        return document.getText();
    }

    /** Appends the text on the EDT, in the order printed. */
    @Override
    public void print(@NotNull String text, @NotNull ConsoleViewContentType contentType) {
        String lines = StringUtil.convertLineSeparators(text);
        SwingUtilities.invokeLater(() -> document.replaceString(document.getTextLength(), document.getTextLength(), lines));
    }

    @Override
    public void clear() {
        SwingUtilities.invokeLater(() -> document.setText(""));
    }

    @Override
    public @NotNull JComponent getComponent() {
        return this;
    }

    @Override
    public Object getData(@NotNull String dataId) {
        return LangDataKeys.CONSOLE_VIEW.getName().equals(dataId) ? this : CommonDataKeys.EDITOR.getName().equals(dataId) ? editor : null;
    }
}
