package com.sydetix.plugins.xquality.code;

import com.sydetix.plugins.xquality.settings.UnitTestConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Value;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns a model's reply into a test class ready to compile.
 */
public final class CodeUtils {
    private static final Pattern PACKAGE = Pattern.compile("(?m)^\\s*package\\s+[\\w.]+\\s*;");
    private static final Pattern CLASS = Pattern.compile("(?m)^\\s*(?:public\\s+|final\\s+|abstract\\s+)*class\\s+(\\w+)");

    @Value
    public static class ExtractResult {
        /** The Java code of the reply, or "" when it holds no class. */
        String extractedCode;
    }

    /**
     * Takes the ```java block of the reply, else its first fenced block, else the whole reply.
     */
    public static ExtractResult extractResult(String reply) {
        String code = CodeTextUtils.extractJavaBlock(reply);
        if (code.equals(reply)) {
            code = CodeTextUtils.extractAnyCodeBlock(reply);
        }
        return new ExtractResult(CLASS.matcher(code).find() ? code.trim() : "");
    }

    /**
     * Renames the test class (the first class declared) to newName. When the model named it like
     * the class under test, only the declaration is renamed, so references to that class stay.
     */
    public static String replaceClassName(String code, String testedClass, String newName) {
        Matcher m = CLASS.matcher(code);
        if (!m.find()) {
            return code;
        }
        if (m.group(1).equals(testedClass)) {
            return code.substring(0, m.start(1)) + newName + code.substring(m.end(1));
        }
        return code.replaceAll("\\b" + Pattern.quote(m.group(1)) + "\\b", newName);
    }

    /**
     * Sets the package declaration to packageName, adding one when missing.
     */
    public static String ensurePackageDeclaration(String code, String packageName) {
        String declaration = "package " + packageName + ";";
        Matcher m = PACKAGE.matcher(code);
        return m.find() ? m.replaceFirst(Matcher.quoteReplacement(declaration)) : declaration + "\n\n" + code;
    }

    public static String truncateToLength(String code, int maxLength) {
        return StringUtils.truncate(code, maxLength);
    }

    /**
     * Adds the import statements the code lacks, after its package declaration.
     */
    public static String addImports(String code, List<String> imports) {
        StringBuilder missing = new StringBuilder();
        for (String imp : imports) {
            if (!code.contains(imp)) {
                missing.append('\n').append(imp);
            }
        }
        Matcher m = PACKAGE.matcher(code);
        int at = m.find() ? m.end() : 0;
        return code.substring(0, at) + missing + "\n" + code.substring(at);
    }

    /**
     * Adds the test work folder (UnitTestConfig.WORK_DIR) to the .gitignore unless it is there.
     */
    public static void updateGitignore(File gitignore) {
        String entry = UnitTestConfig.WORK_DIR + "/";
        try {
            if (!Files.readAllLines(gitignore.toPath()).contains(entry)) {
                Files.writeString(gitignore.toPath(), "\n" + entry + "\n", StandardCharsets.UTF_8, StandardOpenOption.APPEND);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
