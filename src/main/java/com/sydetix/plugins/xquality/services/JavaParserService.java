/*
 * Declares a per-project service for configured JavaParser parsing and source-root handling, plus
 * a static helper that turns one JGit diff entry into the changed line ranges of the file's new
 * version.
 */
package com.sydetix.plugins.xquality.services;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.Provider;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.utils.SourceRoot;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.diff.EditList;
import org.jetbrains.annotations.NotNull;

public interface JavaParserService {

    static JavaParserService getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, JavaParserService.class);
    }


    static Map<Integer, Integer> getLineEditMap(DiffFormatter df, DiffEntry diffEntry)  {
        try {

            EditList edits = df.toFileHeader(diffEntry).toEditList();
            // 此处按行编辑处理，没法处理行内的编辑
            Iterator<Edit> iterator = edits.iterator();
            HashMap<Integer, Integer> lineMap = new HashMap<>();
            while (iterator.hasNext()){
                Edit edit = iterator.next();
                // 记录新版本中变更的起止行号
                lineMap.put(edit.getBeginB(), edit.getEndB());
            }
            return lineMap;

        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    ParserConfiguration getParserConfiguration();
    ParserConfiguration getLexicalConfiguration();
    JavaParser getJavaParser();

    ParseResult<CompilationUnit> parse(Provider provider);

    List<SourceRoot> createSourceRoots(VirtualFile []contentSourceRoots);

    String findSourceRootFor(VirtualFile[] contentSourceRoots, String path);
}
