/*
 * compile must succeed before execute can load the test, because compile writes class files into
 * config.classOutput and execute looks there first. Both methods report failure through fail,
 * which stores the errors on the request and writes them to errorOut. The compile step and the
 * JUnit run each hold the class-wide lock.
 */
package com.sydetix.plugins.xquality.form;

import com.sydetix.plugins.xquality.data.TestMessage;
import com.sydetix.plugins.xquality.request.GenerationRequest;
import com.sydetix.plugins.xquality.settings.UnitTestConfig;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Compiles a generated test with the JDK's compiler against the module (its sources and build
 * output) and JUnit, and runs it with JUnit. A failure puts its errors into the request, for the
 * repair prompt, and into the error file.
 */
public class TestExecutor {
    /**
     * The in-memory test source. Every compile call sends this same text.
     */
    private final String code;

    public TestExecutor(String code) {
        this.code = code;
    }

    public boolean compile(UnitTestConfig config, String simpleName, Path errorOut, GenerationRequest req) throws IOException {
        Files.createDirectories(config.classOutput);
        // The URI path must end in simpleName plus ".java", or javac rejects a public class whose
        // name does not match the file.
        JavaFileObject source = new SimpleJavaFileObject(URI.create("string:///" + simpleName + ".java"), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return code;
            }
        };
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        // -sourcepath lets javac compile referenced module sources that are missing from the
        // classpath. -nowarn suppresses warnings, and only ERROR diagnostics are kept below.
        List<String> options = List.of("-d", config.classOutput.toString(), "-cp", config.classPath,
                "-sourcepath", config.sourcePath.toString(), "-encoding", "UTF-8", "-nowarn");
        // methods generated at the same time share the class output: one compile or run at a time
        synchronized (TestExecutor.class) {
            if (ToolProvider.getSystemJavaCompiler().getTask(null, null, diagnostics, options, null, List.of(source)).call()) {
                return true;
            }
        }
        List<String> errors = new ArrayList<>();
        for (Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics()) {
            if (d.getKind() == Diagnostic.Kind.ERROR) {
                errors.add("line " + d.getLineNumber() + ": " + d.getMessage(null));
            }
        }
        return fail(errors, errorOut, req);
    }

    public boolean execute(UnitTestConfig config, String qualifiedName, Path errorOut, GenerationRequest req) throws IOException {
        // The class output comes before the classpath entries, so the freshly compiled test wins
        // over a same-named class further down the list.
        List<URL> urls = new ArrayList<>(List.of(config.classOutput.toUri().toURL()));
        for (String entry : config.classPath.split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        List<String> errors = new ArrayList<>();
        // The plugin's loader is the parent, so JUnit types resolve to the ones JUnitCore uses
        // here. try-with-resources closes the loader and its opened jars after the run.
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader())) {
            Result result;
            synchronized (TestExecutor.class) {
                // With initialize true, static initializers run now, and their failures surface as
                // a LinkageError caught below.
                result = new JUnitCore().run(Class.forName(qualifiedName, true, loader));
            }
            if (result.wasSuccessful()) {
                return true;
            }
            // Each failure becomes "test header: exception", e.g. "testAdd(FooTest):
            // java.lang.AssertionError".
            for (Failure f : result.getFailures()) {
                errors.add(f.getTestHeader() + ": " + f.getException());
            }
        } catch (ClassNotFoundException | LinkageError e) {
            errors.add(e.toString());
        }
        return fail(errors, errorOut, req);
    }

    private boolean fail(List<String> errors, Path errorOut, GenerationRequest req) throws IOException {
        req.message = new TestMessage(errors);
        // The failed code is kept so the repair prompt can show it together with message.
        req.testCode = req.generatedCode;
        // Files.write creates or truncates errorOut, one line per error, so the file always holds
        // only the latest failure.
        Files.createDirectories(errorOut.getParent());
        Files.write(errorOut, errors);
        return false;
    }
}
