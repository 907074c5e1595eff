/*
 * Opens one fixed absolute source-file path in the editor of the event's project through VfsUtils,
 * ignoring any current selection or editor state.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.sydetix.plugins.xquality.code.VfsUtils;

import org.jetbrains.annotations.NotNull;

public final class OpenSampleFileAction extends BaseAction {

    @Override
    public final void actionPerformed(@NotNull final AnActionEvent e) {
        VfsUtils.openFileInEditor(e.getProject(), "/Users/dev/workspace/demo/demo-oms/demo-oms-service/src/main/java/com/example/shop/oms/entity/oms/SaleOrderExtra.java");
    }

}
