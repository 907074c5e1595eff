/*
 * Wraps a single JavaParser built on one ParserConfiguration and serves it through
 * JavaParserService. parse reads a whole compilation unit from a provider. The two root helpers
 * turn IntelliJ virtual files into JavaParser SourceRoot objects or into one joined path string.
 */
package com.sydetix.plugins.xquality.source;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParseStart;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.Provider;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.utils.SourceRoot;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.sydetix.plugins.xquality.services.JavaParserService;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class SourceParser implements JavaParserService {
    private final ParserConfiguration config;
    private final JavaParser parser;
    private Project project;

    /**
     * Private, so no code outside this class can construct it with new; the parser is built on the
     * same config object that getParserConfiguration returns.
     */
    private SourceParser() {
        this.config = new ParserConfiguration();
        this.parser = new JavaParser(this.config);
    }

    @Override
    public final ParserConfiguration getParserConfiguration() {
        return this.config;
    }

    @Override
    public final ParserConfiguration getLexicalConfiguration() {
        // A fresh default configuration on each call, separate from the parser's own, so changes
        // to it never reach the parser.
        return new ParserConfiguration();
    }

    @Override
    public final JavaParser getJavaParser() {
        return this.parser;
    }

    @Override
    public final ParseResult<CompilationUnit> parse(final Provider provider) {
        // Parsing starts at the compilation-unit rule, so the provider must supply a whole source
        // file; syntax problems come back inside the ParseResult.
        return this.parser.parse(ParseStart.COMPILATION_UNIT, provider);
    }

    @Override
    public final List<SourceRoot> createSourceRoots(final VirtualFile[] roots) {
        // One SourceRoot per virtual file, in array order; an empty array yields an empty list.
        return Arrays.stream(roots)
                .map(VirtualFile::getPath)
                .map(Paths::get)
                .map(SourceRoot::new)
                .collect(Collectors.toList());
    }

    // Joins the paths of the given roots with the given separator.
    @Override
    public final String findSourceRootFor(final VirtualFile[] roots, final String separator) {
        // Example: roots at /a/src and /b/src with separator ":" give "/a/src:/b/src".
        return Arrays.stream(roots)
                .map(VirtualFile::getPath)
                .map(Paths::get)
                .map(SourceRoot::new)
                .collect(Collectors.toList())
                .stream()
                .map(sourceRoot -> sourceRoot.getRoot().toString())
                .collect(Collectors.joining(separator));
    }
}
