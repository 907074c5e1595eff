/*
 * Declares an application service, fetched from ServiceManager, whose contract returns an optional
 * JavaParser node, accepts an updated node and has an apply step for an editor.
 */
package com.sydetix.plugins.xquality.services;

import com.github.javaparser.ast.Node;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.editor.Editor;

import java.util.Optional;

public interface AstEditorService {
    static AstEditorService getInstance() {
        return ServiceManager.getService(AstEditorService.class);
    }

    Optional<Node> findNode();

    void updateNode(Node node);

    void applyToEditor(Editor editor);
}
