/*
 * Drives the printable call hierarchy action end to end. caretOn places the caret inside a method
 * name, the action runs, and selected and rows read the tree that the Hierarchy tool window shows.
 * The one test covers, in order, the caller tree of load and its print dialog with find and copy,
 * the callee view of find, an override inside a local class, and the project-view case, which has
 * no editor. caretOn, selected, rows and SERVICE are shared with the other tests of this package.
 */
package com.sydetix.plugins.xquality.hierarchy;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;

import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Test;

import standin.Sample;
import standin.StandInIde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CallHierarchyTest {
    /**
     * Path relative to the project root, as both Sample and the IDE expect.
     */
    static final String SERVICE = "src/main/java/com/example/shop/service/OrderService.java";
    static final String LOCAL = "src/main/java/com/example/shop/job/Locals.java";

    @Test
    public void callersExpandToTheirCallersAndPrintWithFindAndCopy() throws Exception {
        Path dir = Sample.project();
        // Impl.go overrides Base.go, and both classes are local to run(); the last part of the
        // test browses from Impl.go.
        Sample.write(dir, LOCAL, """
                package com.example.shop.job;

                public class Locals {
                    void run() {
                        class Base { void go() {} }
                        class Impl extends Base { void go() {} }
                        new Impl().go();
                    }
                }
                """);
        StandInIde ide = Sample.open(dir);
        caretOn(ide, SERVICE, "OrderVO load", 9);
        assertTrue(ide.perform("XpDev.BrowseCallHierarchy"));
        // Polls until the Hierarchy window has selected content, and returns that content's
        // component.
        JComponent browser = Sample.waitFor("hierarchy", () -> selected(ide, "Hierarchy"));
        JTree tree = Sample.find(browser, JTree.class, t -> true);
        // Compared as sets, so the order of sibling callers doesn't matter; rows expands every
        // node, so the seven entries include the root load and callers two levels down, such as
        // OrderTimer.refresh.
        assertEquals(Set.of("OrderService.load(Long)  (com.example.shop.service)", "OrderService.find(Long)  (com.example.shop.service)",
                "OrderController.get(Long)  (com.example.shop.controller)", "OrderTimer.refresh()  (com.example.shop.job)",
                "OrderService.save(OrderVO)  (com.example.shop.service)", "OrderController.save(OrderVO)  (com.example.shop.controller)",
                "OrderListener.onOrder(OrderVO)  (com.example.shop.mq)"), Set.copyOf(rows(tree)));

        AbstractButton print = Sample.find(browser, AbstractButton.class, b -> "将结果输出日志".equals(b.getToolTipText()));
        // invokeLater rather than invokeAndWait: the click opens a modal dialog, which would block
        // invokeAndWait until the dialog closed.
        SwingUtilities.invokeLater(print::doClick);
        // Takes the first showing modal dialog, which is the print dialog just opened.
        Dialog dialog = Sample.waitFor("print dialog", () -> Arrays.stream(Window.getWindows())
                .filter(w -> w.isShowing() && w instanceof Dialog d && d.isModal()).map(Dialog.class::cast).findFirst().orElse(null));
        JTextArea text = Sample.find(dialog, JTextArea.class, t -> true);
        String printed = text.getText();
        // The printout puts the root unindented, its callers after "|__ ", and each deeper level
        // behind one more tab; the check of seven lines matches the seven tree rows.
        assertTrue(printed, printed.startsWith("OrderService.load(Long)  (com.example.shop.service)\n"));
        assertTrue(printed, printed.contains("|__ OrderService.find(Long)  (com.example.shop.service)\n"));
        assertTrue(printed, printed.contains("\t|__ OrderTimer.refresh()  (com.example.shop.job)"));
        assertEquals(7, printed.split("\n").length);
        JTextField find = Sample.find(dialog, JTextField.class, f -> true);
        SwingUtilities.invokeAndWait(() -> {
            find.setText("OrderTimer");
            find.postActionEvent();
        });
        // Finding "OrderTimer" leaves the caret just after the first match: its index plus the 10
        // characters of the word.
        assertEquals(printed.indexOf("OrderTimer") + "OrderTimer".length(), text.getCaretPosition());
        Sample.click(dialog, "Copy");
        // Reading the clipboard can throw while it is busy or empty; returning false keeps
        // polling.
        Sample.waitFor("copied", () -> {
            try {
                return printed.equals(Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
            } catch (Exception e) {
                return false;
            }
        });
        Sample.click(dialog, "Cancel");

        // the callee view of find
        caretOn(ide, SERVICE, "OrderVO find", 9);
        assertTrue(ide.perform("XpDev.BrowseCallHierarchy"));
        // Waits for content that differs from the earlier browser, so the old tree isn't read by
        // mistake.
        JComponent findBrowser = Sample.waitFor("find's hierarchy", () -> selected(ide, "Hierarchy") != browser ? selected(ide, "Hierarchy") : null);
        SwingUtilities.invokeAndWait(Sample.find(findBrowser, AbstractButton.class, b -> "Callee Methods".equals(b.getText()))::doClick);
        // A List, so order counts: the root find comes first, then its one callee load.
        assertEquals(List.of("OrderService.find(Long)  (com.example.shop.service)", "OrderService.load(Long)  (com.example.shop.service)"),
                rows(Sample.find(findBrowser, JTree.class, t -> true)));

        // a method of a local class that overrides one of another local class
        caretOn(ide, LOCAL, "Impl extends Base { void go", 26);
        assertTrue(ide.perform("XpDev.BrowseCallHierarchy"));
        JComponent goBrowser = Sample.waitFor("go's hierarchy", () -> selected(ide, "Hierarchy") != findBrowser ? selected(ide, "Hierarchy") : null);
        assertTrue(rows(Sample.find(goBrowser, JTree.class, t -> true)).contains("Locals.run()  (com.example.shop.job)"));

        // a file selected in the project view has no call hierarchy, and there is no editor
        ide.select(SERVICE);
        // With only a file selected in the project view, the action reports that it did not run.
        assertFalse(ide.perform("ProjectViewPopupMenu", "XpDev.BrowseCallHierarchy"));
        ide.close();
    }

    static void caretOn(StandInIde ide, String file, String text, int shift) throws Exception {
        Editor editor = ide.openFile(file);
        // The caret goes to the first match of text plus shift; it moves on the event thread via
        // invokeAndWait.
        SwingUtilities.invokeAndWait(() -> editor.getCaretModel().moveToOffset(editor.getDocument().getText().indexOf(text) + shift));
    }

    static JComponent selected(StandInIde ide, String toolWindow) {
        Content content = ToolWindowManager.getInstance(ide.project()).getToolWindow(toolWindow).getContentManager().getSelectedContent();
        // Null when nothing is selected, which lets Sample.waitFor keep polling.
        return content == null ? null : content.getComponent();
    }

    /** The texts the tree shows, every row expanded. */
    static List<String> rows(JTree tree) throws Exception {
        List<String> rows = new ArrayList<>();
        // Expanding and rendering touch Swing state, so both loops run on the event thread.
        SwingUtilities.invokeAndWait(() -> {
            // getRowCount is read again on each pass; children appear below their parent's row, so
            // one pass reaches and expands every level.
            for (int i = 0; i < tree.getRowCount(); i++) {
                tree.expandRow(i);
            }
            for (int i = 0; i < tree.getRowCount(); i++) {
                // Each row is drawn through the tree's own renderer, so the text is what the user
                // sees and not the node's toString.
                rows.add(((JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree,
                        tree.getPathForRow(i).getLastPathComponent(), false, true, false, i, false)).getText());
            }
        });
        return rows;
    }
}
