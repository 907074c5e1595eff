/*
 * Tests the transaction-callers action, which lists in the Translation tool window the
 * transaction-related callers of the method at the caret, each with the call inside it. The first
 * test adds minimal Spring types and callers that register a transaction synchronization, publish
 * an event, or are @Transactional. It checks the rows and that a double click on a call row opens
 * that call in the editor. The second test checks that when no caller qualifies, only a
 * notification appears and the window is never created.
 */
package com.sydetix.plugins.xquality.hierarchy;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Test;

import standin.Sample;
import standin.StandInIde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TransactionCallersTest {

    @Test
    public void transactionalCallersWithTheirCallSitesAndDoubleClickOpensTheCall() throws Exception {
        Path dir = Sample.project();
        // Minimal Spring types are written into the project's own sources, so the calls to them
        // resolve.
        String spring = "src/main/java/org/springframework/";
        Sample.write(dir, spring + "transaction/support/TransactionSynchronizationManager.java", "package org.springframework.transaction.support;\n"
                + "public class TransactionSynchronizationManager { public static void registerSynchronization(Object s) {} }\n");
        Sample.write(dir, spring + "context/ApplicationEventPublisher.java",
                "package org.springframework.context;\npublic interface ApplicationEventPublisher { void publishEvent(Object event); }\n");
        // pay calls find and then registerSynchronization, and notify passes find's result to
        // publishEvent; each caller is expected with that call as its child row.
        Sample.write(dir, "src/main/java/com/example/shop/service/PayService.java", """
                package com.example.shop.service;

                import org.springframework.context.ApplicationEventPublisher;
                import org.springframework.transaction.support.TransactionSynchronizationManager;

                public class PayService {
                    private OrderService orderService = new OrderService();
                    private ApplicationEventPublisher publisher;

                    public void pay(Long id) {
                        orderService.find(id);
                        TransactionSynchronizationManager.registerSynchronization(id);
                    }

                    public void notify(Long id) {
                        publisher.publishEvent(orderService.find(id));
                    }
                }
                """);
        // a caller without a body: the interface method's Javadoc refers to find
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
        CallHierarchyTest.caretOn(ide, CallHierarchyTest.SERVICE, "OrderVO find", 9);
        assertTrue(ide.perform("XpDev.BrowseCallTransactionHierarchy"));
        // Waits for the Translation window's selected content, then takes the tree inside it.
        JTree tree = Sample.find(Sample.waitFor("Translation", () -> CallHierarchyTest.selected(ide, "Translation")), JTree.class, t -> true);
        // OrderController.get and OrderTimer.refresh call find outside a transaction
        List<String> rows = CallHierarchyTest.rows(tree);
        // The root row names the method whose callers are listed.
        assertEquals("Callers of find", rows.get(0));
        // A caller row is followed at once by its call row, so the two rows starting at the caller
        // are compared.
        assertEquals(List.of("PayService:notify", "publisher.publishEvent"), rows.subList(rows.indexOf("PayService:notify"), rows.indexOf("PayService:notify") + 2));
        assertEquals(List.of("PayService:pay", "TransactionSynchronizationManager.registerSynchronization"),
                rows.subList(rows.indexOf("PayService:pay"), rows.indexOf("PayService:pay") + 2));
        assertTrue(rows.contains("Refunds:refund"));
        // Root, notify and its call, pay and its call, and refund: six rows, so refund, which has
        // no body, has no call row.
        assertEquals(6, rows.size());

        int row = rows.indexOf("TransactionSynchronizationManager.registerSynchronization");
        SwingUtilities.invokeAndWait(() -> {
            Rectangle at = tree.getRowBounds(row);
            // A click count of 2 makes this a double click, 2 pixels inside the row's bounds,
            // dispatched on the event thread.
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, at.x + 2, at.y + 2, 2, false));
        });
        // Polls until the selected editor shows PayService.
        Editor editor = Sample.waitFor("PayService opened", () -> {
            Editor e = FileEditorManager.getInstance(ide.project()).getSelectedTextEditor();
            return e.getDocument().getText().contains("class PayService") ? e : null;
        });
        String text = editor.getDocument().getText();
        // The caret lands at the method name of the call and not at the class qualifier in front
        // of it.
        assertEquals(text.indexOf("registerSynchronization(id)"), editor.getCaretModel().getOffset());
        ide.close();
    }

    @Test
    public void noTransactionalCallerIsReported() throws Exception {
        StandInIde ide = Sample.open(Sample.project());
        // OrderController.get and OrderTimer.refresh call find, neither in a transaction
        CallHierarchyTest.caretOn(ide, CallHierarchyTest.SERVICE, "OrderVO find", 9);
        assertTrue(ide.perform("XpDev.BrowseCallTransactionHierarchy"));
        // Polls for a notification with exactly this text.
        Sample.waitFor("notice", () -> ide.notifications().stream().anyMatch(n -> n.getContent().equals("调用链中没有与事务相关的方法")));
        // The window is never registered, so looking it up gives null.
        assertEquals(null, com.intellij.openapi.wm.ToolWindowManager.getInstance(ide.project()).getToolWindow("Translation"));
        // a file selected in the project view has no target, and there is no editor
        ide.select(CallHierarchyTest.SERVICE);
        assertFalse(ide.perform("ProjectViewPopupMenu", "XpDev.BrowseCallTransactionHierarchy"));
        ide.close();
    }
}
