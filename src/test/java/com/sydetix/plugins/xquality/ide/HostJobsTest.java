/*
 * Checks jobs the host IDE does for the plug-in, all against one StandInIde that is opened before
 * the first test and closed after the last. One test swaps System.out to catch what a console run
 * prints and looks for the exception block in it. One parses a method with JavaParser, passes it
 * to AstEditorService and checks the one highlighter and the caret in the open editor. One checks
 * plain-text opening, that typed edits reach disk once an action runs, and that the sample-file
 * action opens its file only after the file exists.
 */
package com.sydetix.plugins.xquality.ide;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.sydetix.plugins.xquality.services.AstEditorService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Sample;
import standin.StandInIde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The host-side jobs of the stand-in IDE issue: run output capture, the AST highlighter, opening and saving files, the sample-file action. */
public class HostJobsTest {
    /**
     * Shared by every test in the class, so open editors and project files carry over from one
     * test to the next.
     */
    private static StandInIde ide;

    @BeforeClass
    public static void open() {
        ide = Sample.open(Sample.project());
    }

    @AfterClass
    public static void close() {
        ide.close();
    }

    @Test
    public void exceptionInRunOutputIsCaptured() {
        // System.out is global, so the original stream is kept and put back in finally; otherwise
        // later output would keep going into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush is on, so each println reaches the buffer before it is read below.
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            // The shell prints plain lines before and after an exception line and its stack frame,
            // so the capture has to pick out only the block in the middle.
            ide.runInConsole("echo started; echo 'java.lang.IllegalStateException: boom'; echo '  at a.B.run(B.java:3)'; echo; echo done");
        } finally {
            System.setOut(out);
        }
        String text = captured.toString(StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Captured Exception:"));
        assertTrue(text, text.contains("java.lang.IllegalStateException: boom"));
        assertTrue(text, text.contains("at a.B.run(B.java:3)"));
        // Fails if the captured block starts with the plain line that was printed before the
        // exception.
        assertTrue(text, !text.contains("Captured Exception:\nstarted"));
    }

    @Test
    public void astNodeIsHighlightedInTheEditor() throws Exception {
        String path = "src/main/java/com/example/shop/service/OrderService.java";
        Editor editor = ide.openFile(path);
        // Parses the same file from disk so the node's range matches the editor text. get(0)
        // throws if there is no method named save.
        MethodDeclaration save = StaticJavaParser.parse(Path.of(ide.project().getBasePath(), path))
                .findAll(MethodDeclaration.class, m -> m.getNameAsString().equals("save")).get(0);
        AstEditorService service = AstEditorService.getInstance();
        // updateNode stores the node in the application service. applyToEditor then runs on the
        // Swing thread, and invokeAndWait returns only once the markup is in place.
        service.updateNode(save);
        SwingUtilities.invokeAndWait(() -> service.applyToEditor(editor));
        RangeHighlighter[] highlighters = editor.getMarkupModel().getAllHighlighters();
        // Exactly one highlighter is expected. It must span from the method's annotation to its
        // closing brace, so the node's range includes its annotations.
        assertEquals(1, highlighters.length);
        String text = editor.getDocument().getText();
        String highlighted = text.substring(highlighters[0].getStartOffset(), highlighters[0].getEndOffset());
        assertTrue(highlighted, highlighted.startsWith("@Transactional") && highlighted.endsWith("}"));
        // Applying the node also moves the caret to the start of the highlighted range.
        assertEquals(highlighters[0].getStartOffset(), editor.getCaretModel().getOffset());
    }

    @Test
    public void anyFileOpensEditsAreSavedAndSampleFileOpensOnlyWhereItExists() throws Exception {
        // a type the core does not know opens as plain text; what is typed is on disk once an action runs
        Path dir = Path.of(ide.project().getBasePath());
        // Written before the file is opened, so the editor shows this exact text even though the
        // core has no file type for it.
        Sample.write(dir, "src/main/resources/application.properties", "server.port=8080\n");
        assertEquals("server.port=8080\n", ide.openFile("src/main/resources/application.properties").getDocument().getText());
        Editor vo = ide.openFile("src/main/java/com/example/shop/vo/OrderVO.java");
        // The text is inserted at offset 0 of the editor's text area on the Swing thread. At this
        // point it exists only in memory.
        SwingUtilities.invokeAndWait(() -> ((JTextArea) vo.getContentComponent()).insert("// typed\n", 0));
        // The fixed absolute path that the sample-file action looks for. It does not exist until
        // the file is created further down.
        Path sample = Path.of("/Users/dev/workspace/demo/demo-oms/demo-oms-service/src/main/java/com/example/shop/oms/entity/oms/SaleOrderExtra.java");
        ide.perform("XpDev.OpenSampleFile");
        // The empty task runs only after the events queued before it, so the action's work on the
        // Swing thread has finished by now.
        SwingUtilities.invokeAndWait(() -> { });
        // Running an action is what wrote the typed edit to disk, ahead of the original package
        // line.
        assertTrue(Files.readString(dir.resolve("src/main/java/com/example/shop/vo/OrderVO.java")).startsWith("// typed\npackage "));
        // The sample file is missing, so the first run of the action must leave it unopened.
        assertTrue(Arrays.stream(FileEditorManager.getInstance(ide.project()).getOpenFiles()).noneMatch(f -> f.getName().equals("SaleOrderExtra.java")));
        // Creates the parent folders so writeString can create the file.
        Files.createDirectories(sample.getParent());
        Files.writeString(sample, "class SaleOrderExtra {}");
        try {
            ide.perform("XpDev.OpenSampleFile");
            // Polls until the selected editor shows the sample file, because the action opens it
            // asynchronously.
            Sample.waitFor("sample file open", () -> FileEditorManager.getInstance(ide.project()).getSelectedFiles().length > 0
                    && FileEditorManager.getInstance(ide.project()).getSelectedFiles()[0].getName().equals("SaleOrderExtra.java"));
        } finally {
            // Deleted in finally, so later runs start again with the file missing.
            Files.delete(sample);
        }
    }
}
