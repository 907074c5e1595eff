package com.sydetix.plugins.xquality.hierarchy;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.wm.ToolWindowManager;

import java.nio.file.Path;

import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Test;

import standin.Sample;
import standin.StandInIde;

public class TransactionCallersTest {

    @Test
    public void transactionCallers() throws Exception {
        Path dir = Sample.project();
        Sample.write(dir, "src/main/java/org/springframework/transaction/support/TransactionSynchronizationManager.java",
                "package org.springframework.transaction.support;\npublic class TransactionSynchronizationManager { public static void registerSynchronization(Object s) {} }\n");
        Sample.write(dir, "src/main/java/com/example/shop/service/PayService.java", """
                package com.example.shop.service;

                import org.springframework.transaction.support.TransactionSynchronizationManager;

                public class PayService {
                    private OrderService orderService = new OrderService();

                    public void pay(Long id) {
                        orderService.find(id);
                        TransactionSynchronizationManager.registerSynchronization(id);
                    }
                }
                """);
        Sample.write(dir, "src/main/java/com/example/shop/service/Refunds.java", """
                package com.example.shop.service;

                import org.springframework.transaction.annotation.Transactional;

                public interface Refunds {
                    /** Looks the order up with {@link OrderService#find(Long)} first. */
                    @Transactional
                    void refund(Long id);
                }
                """);
        StandInIde ide = Sample.open(dir);
        Editor editor = ide.openFile("src/main/java/com/example/shop/service/OrderService.java");
        SwingUtilities.invokeAndWait(() -> editor.getCaretModel().moveToOffset(editor.getDocument().getText().indexOf("OrderVO find") + 9));
        System.out.println("performed: " + ide.perform("XpDev.BrowseCallTransactionHierarchy"));
        var tw = Sample.waitFor("tw", () -> ToolWindowManager.getInstance(ide.project()).getToolWindow("Translation"));
        JTree tree = Sample.find(tw.getContentManager().getSelectedContent().getComponent(), JTree.class, t -> true);
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < tree.getRowCount(); i++) System.out.println("ROW " + tree.getPathForRow(i) + " " + ((javax.swing.JLabel) null == null ? "" : ""));
        });
        System.out.println("title " + tw.getTitle() + " tab " + tw.getContentManager().getSelectedContent().getDisplayName());
        System.out.println("notes " + ide.notifications().stream().map(n -> n.getContent()).toList());
        ide.close();
    }
}
