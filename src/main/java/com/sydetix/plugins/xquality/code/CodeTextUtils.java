/*
 * Text helpers for an IntelliJ plugin that read source text, reshape it and pull names out of it.
 * Source text comes from PSI files, virtual files or the selected editor, and it is returned only
 * when the file extension is on a fixed list. Editor reads run on the event thread through
 * invokeAndWait, and the result is carried back to the caller in a Ref. Other string helpers pull
 * package names, type names and fenced code blocks out of text with regular expressions. A
 * recursive scan starts from a method's parameter and return types and walks into field and
 * inner-class types. It gathers the source text of each project class it reaches, and the calls
 * share one result list and one set of visited qualified names.
 */
package com.sydetix.plugins.xquality.code;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiPackageStatement;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiPrimitiveType;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.impl.source.PsiClassReferenceType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeTextUtils {
    private static final Logger LOG = LoggerFactory.getLogger(CodeTextUtils.class);


    /**
     * Every entry is lowercase, so each lookup lowercases the extension first.
     */
    private static final List<String> CODE_EXTENSIONS = Arrays.asList(
            "java", "kt", "kts",        // Kotlin/Java
            "sql", "jsp",                  // SQL, JSP
            "py", "go", "rb", "php",   // Python, Go, Ruby, PHP
            "c", "cpp", "h", "hpp",    // C/C++
            "swift",                     // Swift
            "scala", "groovy",            // Scala, Groovy
            "pl", "perl", "lua",          // Perl/Lua
            "r", "rust", "dart"           // R/Rust/Dart
    );

    /**
     * Captures the dotted name before the semicolon, so "package a.b;" gives "a.b". Whitespace
     * before the semicolon stops the match.
     */
    private static Pattern PACKAGE_PATTERN = Pattern.compile("package\\s+([\\w\\.]+);");
    /**
     * Finds the first "class" followed by whitespace anywhere in the text, comments and strings
     * included. There is no word boundary before "class".
     */
    private static Pattern CLASS_PATTERN = Pattern.compile("class\\s+(\\w+)");
    /**
     * Group 1 is the body after the "```java" fence and any whitespace, up to the nearest closing
     * fence. For example, "```java\nint x;\n```" gives "int x;\n".
     */
    private static Pattern JAVA_BLOCK_PATTERN = Pattern.compile("```java\\s*([\\s\\S]*?)```");
    /**
     * The dot does not match a newline, so ".*?\n" skips the fence's info string up to the first
     * line break, and then leading whitespace is skipped. For example, "```py\n  x=1\n```" gives
     * "x=1\n". A fence with no line break after it does not match.
     */
    private static Pattern ANY_BLOCK_PATTERN = Pattern.compile("```.*?\n\\s*([\\s\\S]*?)```");

    private static String getFileText(PsiFile psiFile) {
        return getFileCodeText(psiFile, false);
    }


    /**
     * A null extension lowercases to null, and the list does not contain null, so the result is
     * false.
     */
    public static boolean isCodeExtension(String ext) {
        return CODE_EXTENSIONS.contains(StringUtils.lowerCase(ext));
    }

    /**
     * 文件存在时读取其内容，否则返回null
     */
    public static String readFileIfExists(String path) throws IOException {
        // Null means the path does not exist. An IOException from reading an existing file still
        // propagates to the caller.
        if (FileUtil.exists(path)) {
            return FileUtil.loadFile(new File(path));
        }
        return null;
    }


    /**
     * Returns null for extensions not on the list. With includeCodeOnly, only the file's top-level
     * children are filtered, so comments inside a class body remain. The kept parts are joined
     * with no separator.
     */
    public static String getFileCodeText(PsiFile psiFile, boolean includeCodeOnly) {
        // 检查文件类型是否支持
        String ext = psiFile.getVirtualFile().getExtension();
        if (!isCodeExtension(ext)) {
            return null;
        }
        if (includeCodeOnly) {
            StringBuilder codeBuilder = new StringBuilder();
            for (PsiElement element : psiFile.getChildren()) {
                if (!(element instanceof PsiImportList) &&
                        !(element instanceof PsiComment) &&
                        !(element instanceof PsiPackageStatement)
                        && !(element instanceof PsiWhiteSpace)) {
                    codeBuilder.append(element.getText());
                }
            }
            return codeBuilder.toString();
        } else {
            return psiFile.getText();
        }


    }


    @Nullable
    public static String readSourceCode(VirtualFile virtualFile) {
        String path = virtualFile.getPath();
        String ext = virtualFile.getExtension();
        // Applies the same extension filter as isCodeExtension, with an explicit null check.
        if (ext == null || !CODE_EXTENSIONS.contains(ext.toLowerCase())) return null;
        String code = null;
        try {
            // The bytes are decoded as UTF-8 whatever charset the file itself is set to.
            code = new String(virtualFile.contentsToByteArray(false), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A read failure returns null, the same as an unsupported extension, so callers cannot
            // tell the two apart.
            LOG.error("getSourceCode error", e);
            return null;
        }
        LOG.debug("code: " + code);
        return code;
    }


    /**
     * Returns the whole text of the file in the selected editor, not the selection. invokeAndWait
     * blocks the caller until the lambda has run on the event thread. ModalityState.any() lets it
     * run even while a modal dialog is open. The result is null when there is no editor, no PSI
     * file or an unsupported extension.
     */
    public static String getSelectedEditorText(Project project) {
        Ref<String> result = new Ref<>();
        ApplicationManager.getApplication().invokeAndWait(() -> {

            Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
            if (editor == null) return;
            Document document = editor.getDocument();

            PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(document);
            if (psiFile == null) {
                return;
            }
            String text = getFileCodeText(psiFile, false);
            result.set(text);
        }, ModalityState.any());

        return result.get();
    }


    private static String getSelectionOrFileText(Project project) {
        Ref<String> result = new Ref<>();
        ApplicationManager.getApplication().invokeAndWait(() -> {

            Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
            if (editor == null) return;
            String selectedText = editor.getSelectionModel().getSelectedText();
            // A selection of only whitespace counts as blank and falls through to the whole-file
            // text.
            if (StringUtils.isNotBlank(selectedText)) {
                result.set(selectedText);
                return;
            }
            Document document = editor.getDocument();

            PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(document);
            if (psiFile == null) {
                return;
            }
            String text = getFileCodeText(psiFile, false);
            result.set(text);
        }, ModalityState.any());

        return result.get();
    }

    public static String addLineNumbers(String sourceCode) {
        return addLineNumbers(sourceCode, 1);
    }

    /**
     * split("\n") drops trailing empty strings, so trailing blank lines get no number, and every
     * output line ends with "\n". For example, ("a\nb", 5) gives "[5] a\n[6] b\n". An empty string
     * gives "[lineNumber] \n". sourceCode must not be null.
     */
    public static String addLineNumbers(String sourceCode, int lineNumber) {
        String[] lines = sourceCode.split("\n");
        StringBuilder rs = new StringBuilder();
        for (String line : lines) {
            rs.append("[").append(lineNumber++).append("] ").append(line).append("\n");
        }
        return rs.toString();
    }


    /**
     * Same steps as getSelectionOrFileText: a non-blank selection wins, otherwise the file text is
     * used, and the result is null when there is no editor or no PSI file.
     */
    private static String getSelectionOrCurrentFileText(Project project) {
        Ref<String> result = new Ref<>();
        ApplicationManager.getApplication().invokeAndWait(() -> {

            Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
            if (editor == null) return;
            String selectedText = editor.getSelectionModel().getSelectedText();
            if (StringUtils.isNotBlank(selectedText)) {
                result.set(selectedText);
                return;
            }
            Document document = editor.getDocument();

            PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(document);
            if (psiFile == null) {
                return;
            }
            String text = getFileCodeText(psiFile, false);
            result.set(text);
        }, ModalityState.any());

        return result.get();
    }

    /**
     * Runs the command in the given directory and returns its standard output, with lines joined
     * by "\n" and no trailing newline. For example, output lines "a" and "b" give "a\nb". The exit
     * code is not examined. An IOException or InterruptedException is logged and the method
     * returns null.
     */
    public static String runCommand(File directory, String[] command) {
        BufferedReader reader = null;
        Process process = null;

        try {
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            processBuilder.directory(directory);
            process = processBuilder.start();
            // No charset is passed, so output is decoded with the platform default charset.
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder output = new StringBuilder();
            String line;
            boolean first = true;
            while ((line = reader.readLine()) != null) {
                // The flag puts a separator between lines only, never before the first one.
                if (first) {
                    first = false;
                } else {
                    output.append("\n");
                }
                output.append(line);
            }
            // Called after standard output reaches end of stream, so the process has closed its
            // output before the wait.
            process.waitFor();
            return output.toString();
        } catch (IOException | InterruptedException e) {
            LOG.error("runCommand error", e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                LOG.error("runCommand error", e);
            }
            // Runs on every path, including when an exception is thrown before waitFor.
            if (process != null) {
                process.destroy();
            }
        }
        return null;
    }


    /**
     * Creates any missing parent directories, then writes the content as UTF-8, replacing any
     * existing file. It returns true on success and rethrows any IOException.
     */
    public static boolean writeFile(String content, Path outputFilePath) throws IOException {
        // create parent directory
        if (!outputFilePath.toAbsolutePath().getParent().toFile().exists()) {
            outputFilePath.toAbsolutePath().getParent().toFile().mkdirs();
        }

        // write content to file
        try (OutputStreamWriter fileWriter = new OutputStreamWriter(new FileOutputStream(outputFilePath.toFile()), StandardCharsets.UTF_8);) {
            fileWriter.write(content);
            return true;
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * 格式化打开的java文件
     *
     * @param project
     */
    public static void reformatFile(Project project, PsiFile mainClass) {
        // A null PSI file is a no-op.
        if (mainClass == null) {
            return;
        }

        // invokeLater returns at once, and the reformat runs later on the event thread. It is
        // wrapped in a write command because PSI changes need write access, and this also makes
        // the change undoable.
        ApplicationManager.getApplication().invokeLater(() ->
                WriteCommandAction.runWriteCommandAction(project, () ->
                        CodeStyleManager.getInstance(project).reformat(mainClass)));
    }


    /**
     * Returns the first match, or null when the text has no package statement.
     */
    public static String getPackageName(String code) {
        String rs = null;
        // Extract package name
        Matcher packageMatcher = PACKAGE_PATTERN.matcher(code);
        if (packageMatcher.find()) {
            rs = packageMatcher.group(1);
        }
        return rs;
    }

    private static String getClassName(String code) {
        String className = null;
        Matcher matcher = CLASS_PATTERN.matcher(code);
        if (matcher.find()) {
            className = matcher.group(1);
        }
        return className;
    }

    private static String getInterfaceName(String code) {
        String interfacePattern = "interface\\s+(\\w+)";
        String interfaceName = null;
        Matcher m = Pattern.compile(interfacePattern).matcher(code);
        if (m.find()) interfaceName = m.group(1);
        return interfaceName;
    }

    private static String getEnumName(String code) {
        String enumPattern = "enum\\s+(\\w+)";
        String enumName = null;
        Matcher m = Pattern.compile(enumPattern).matcher(code);
        if (m.find()) enumName = m.group(1);
        return enumName;
    }

    private static String getAnnotationName(String code) {
        String annotationPattern = "@interface\\s+(\\w+)";
        String annotationName = null;
        Matcher m = Pattern.compile(annotationPattern).matcher(code);
        if (m.find()) annotationName = m.group(1);
        return annotationName;
    }

    private static String getRecordName(String code) {
        String recordPattern = "record\\s+(\\w+)";
        String recordName = null;
        Matcher m = Pattern.compile(recordPattern).matcher(code);
        if (m.find()) recordName = m.group(1);
        return recordName;
    }

    /**
     * 获取java类型名称，包括类、接口、枚举、注解、记录等
     *
     * @param code
     * @return
     */
    public static String getTypeName(String code) {
        // Tries class, interface, enum, annotation and record in that order and returns the first
        // name found. Each helper that finds a name is called twice. For example, "public enum
        // Color {}" gives "Color" from getEnumName. An annotation declaration such as "@interface
        // Tag" is already matched by the interface pattern, which gives "Tag".
        String className = null;
        Matcher matcher = CLASS_PATTERN.matcher(code);
        if (matcher.find()) {
            className = matcher.group(1);
        }
        return className != null ? className : getInterfaceName(code) != null ? getInterfaceName(code) :
                getEnumName(code) != null ? getEnumName(code) :
                        getAnnotationName(code) != null ? getAnnotationName(code) :
                                getRecordName(code) != null ? getRecordName(code) : null;
    }


    /**
     * Returns the body of the first fenced block, or the input unchanged when there is none, so
     * callers cannot tell whether a block was found.
     */
    public static String extractAnyCodeBlock(String content) {
        Matcher m = ANY_BLOCK_PATTERN.matcher(content);
        if (m.find()) {
            return m.group(1);
        }
        return content;
    }

    public static String extractJavaBlock(String content) {
        Matcher m = JAVA_BLOCK_PATTERN.matcher(content);
        if (m.find()) {
            return m.group(1);
        }
        return content;
    }

    /**
     * Returns every Java block body in order of appearance, or an empty list when there are none.
     */
    public static List<String> extractAllJavaBlocks(String content) {
        List<String> list = new ArrayList<>();
        Matcher m = JAVA_BLOCK_PATTERN.matcher(content);
        while (m.find()) {
            list.add(m.group(1));
        }
        return list;
    }


    public static boolean hasInterface(String javaCode) {
        return StringUtils.isNotBlank(getInterfaceName(javaCode));
    }

    public static String extractXmlBlock(String content) {
        // Uses the same lazy, first-block rule and the same fallback to the whole input as
        // extractJavaBlock.
        String xmlPattern = "```xml\\s*([\\s\\S]*?)```";
        Matcher m = Pattern.compile(xmlPattern).matcher(content);
        if (m.find()) {
            return m.group(1);
        }
        return content;
    }


    /***
     * //添加换行
     * @param result
     * @return
     */
    public static String fixAnnotationNewlines(String result) {
        // Puts back the line break only for these eight exact annotation-and-"public" pairs that
        // were joined together.
        result = result.replace("@Mapperpublic", "@Mapper\npublic")
                .replace("@Servicepublic", "@Service\npublic")
                .replace("@Controllerpublic", "@Controller\npublic")
                .replace("@Entitypublic", "@Entity\npublic")
                .replace("@Repositorypublic", "@Repository\npublic")
                .replace("@Componentpublic", "@Component\npublic")
                .replace("@Slf4jpublic", "@Slf4j\npublic")
                .replace("@Datapublic", "@Data\npublic");

        // Drops everything after the last "}" and ends the text with "\n}". For example, "class A
        // {}\n```" gives "class A {\n}". The text must contain a "}", or lastIndexOf returns -1
        // and substring throws.
        return result.substring(0, result.lastIndexOf("}")) + "\n" + "}";
    }


    /**
     * 收集Mapper方法中的类，包括参数和返回值
     *
     * @param mapperMethod
     * @return
     */
    public static List<String> collectReferencedClassSources(PsiMethod mapperMethod) {
        List<String> referencedClassesCodes = new ArrayList<>();
        // This set keeps a class's source from being added, and its dependencies from being
        // scanned, twice.
        Set<String> visitedClasses = new HashSet<>();  // Track visited classes to avoid duplicates

        // A null method gives an empty list.
        if (mapperMethod != null) {

            PsiParameter[] parameters = mapperMethod.getParameterList().getParameters();
            // PSI reads are wrapped in a read action. Parameters are scanned before the return
            // type, and the list follows that order. The return type is null for constructors.
            ReadAction.run(() -> {
                // Scan parameter types
                for (PsiParameter param : parameters) {
                    PsiType paramType = param.getType();
                    collectTypeClasses(referencedClassesCodes, visitedClasses, paramType);
                }
                // Scan return type
                PsiType returnType = mapperMethod.getReturnType();
                if (returnType != null) {
                    collectTypeClasses(referencedClassesCodes, visitedClasses, returnType);
                }
            });

        }
        return referencedClassesCodes;
    }

    private static void collectTypeClasses(List<String> sourceCodes, Set<String> visitedClasses, PsiType type) {
        // Primitive types are skipped. Types that are neither primitive nor class references, such
        // as arrays, match neither branch and add nothing.
        if (type instanceof PsiPrimitiveType) {
            // Skip primitive types
            return;
        } else if (type instanceof PsiClassReferenceType) {
            PsiClassReferenceType classType = (PsiClassReferenceType) type;
            // Resolution runs in its own read action. An unresolved type is printed and skipped.
            PsiClass resolvedClass = ReadAction.compute(() -> classType.resolve());
            if (resolvedClass == null) {
                System.out.println("resolvedClass is null, " + type);
                return;
            }
            String qualifiedName = resolvedClass.getQualifiedName();
            // Classes under java. and javax. are not collected, but their type arguments are, so
            // List<User> still collects User.
            if (qualifiedName != null && (qualifiedName.startsWith("java.") || qualifiedName.startsWith("javax."))) {
                // Skip standard library classes, but check generics
                if (classType.getParameterCount() > 0) {
                    for (PsiType genericType : classType.getParameters()) {
                        collectTypeClasses(sourceCodes, visitedClasses, genericType);
                    }
                }
                return;
            }
            String text = resolvedClass.getText();
            // Only the first sighting adds the source and scans the class's fields and inner
            // classes. Type arguments are scanned on every sighting.
            if (!visitedClasses.contains(qualifiedName)) {
                sourceCodes.add(text);
                visitedClasses.add(qualifiedName);
                collectClassDependencies(sourceCodes, visitedClasses, resolvedClass);
            }
            // Handle generics
            if (classType.getParameterCount() > 0) {
                for (PsiType genericType : classType.getParameters()) {
                    collectTypeClasses(sourceCodes, visitedClasses, genericType);
                }
            }
        }
    }

    /**
     * Only fields whose type is a class reference are followed, and arrays and primitives are
     * passed over. Inner classes are then added and scanned one by one. The shared visited set
     * stops cycles, such as two classes holding fields of each other's type.
     */
    private static void collectClassDependencies(List<String> sourceCodes, Set<String> visitedClasses, PsiClass currentClass) {
        // Scan field types
        for (PsiField field : currentClass.getFields()) {
            PsiType fieldType = field.getType();
            if (fieldType instanceof PsiClassReferenceType) {
                PsiClassReferenceType fieldClassType = (PsiClassReferenceType) fieldType;
                PsiClass fieldClass = ReadAction.compute(() -> fieldClassType.resolve());
                if (fieldClass == null) {
                    System.out.println("fieldClass is null, " + fieldClassType);
                    continue;
                }
                String fieldQualifiedName = fieldClass.getQualifiedName();
                // Classes with no qualified name, or an empty one, are skipped.
                if (StringUtils.isEmpty(fieldQualifiedName)) continue;
                // A standard-library field type contributes only its type arguments, which go
                // through collectTypeClasses.
                if (fieldQualifiedName.startsWith("java.") || fieldQualifiedName.startsWith("javax.")) {
                    // Skip standard library classes
                    if (fieldClassType.getParameterCount() > 0) {
                        // Handle generics
                        for (PsiType genericType : fieldClassType.getParameters()) {
                            collectTypeClasses(sourceCodes, visitedClasses, genericType);
                        }
                    }
                    continue;
                }
                String text = fieldClass.getText();
                if (!visitedClasses.contains(fieldQualifiedName)) {
                    sourceCodes.add(text);
                    visitedClasses.add(fieldQualifiedName);
                    // Scan nested dependencies
                    collectClassDependencies(sourceCodes, visitedClasses, fieldClass);
                }
            }
        }
        // Scan inner class dependencies
        for (PsiClass innerClass : currentClass.getInnerClasses()) {
            String innerQualifiedName = innerClass.getQualifiedName();
            if (StringUtils.isEmpty(innerQualifiedName)) continue;
            if (innerQualifiedName != null && !innerQualifiedName.startsWith("java.") &&
                    !innerQualifiedName.startsWith("javax.")) {
                String text = innerClass.getText();
                if (!visitedClasses.contains(innerQualifiedName)) {
                    sourceCodes.add(text);
                    visitedClasses.add(innerQualifiedName);
                    // Scan nested inner class dependencies
                    collectClassDependencies(sourceCodes, visitedClasses, innerClass);
                }
            }
        }
    }

    /**
     * Strips the quotes (and array braces) around an annotation value, e.g. "\"/user\"" gives "/user".
     */
    public static String stripQuotesAndBraces(String text) {
        // Removes any run of {, } and " characters from both ends. For example, {"a", "b"} gives
        // a", "b.
        return StringUtils.strip(text, "{}\"");
    }
}
