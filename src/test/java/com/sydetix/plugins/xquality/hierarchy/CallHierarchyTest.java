package com.sydetix.plugins.xquality.hierarchy;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.wm.ToolWindowManager;

import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Test;

import standin.Sample;
import standin.StandInIde;

public class CallHierarchyTest {

    @Test
    public void callerTreeAndPrint() throws Exception {
        Path dir = Sample.project();
        StandInIde ide = Sample.open(dir);
        Editor editor = ide.openFile("src/main/java/com/example/shop/service/OrderService.java");
        SwingUtilities.invokeAndWait(() -> editor.getCaretModel().moveToOffset(editor.getDocument().getText().indexOf("OrderVO load") + 9));
        System.out.println("performed: " + ide.perform("XpDev.BrowseCallHierarchy"));
        JComponent browser = Sample.waitFor("browser", () -> {
            var c = ToolWindowManager.getInstance(ide.project()).getToolWindow("Hierarchy").getContentManager().getSelectedContent();
            return c == null ? null : c.getComponent();
        });
        JTree tree = Sample.find(browser, JTree.class, t -> true);
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < tree.getRowCount(); i++) tree.expandRow(i);
        });
        AbstractButton print = Sample.find(browser, AbstractButton.class, b -> "将结果输出日志".equals(b.getToolTipText())); SwingUtilities.invokeLater(print::doClick);
        Dialog d = Sample.waitFor("dialog", () -> Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w instanceof Dialog dd && dd.isModal()).map(w -> (Dialog) w).findFirst().orElse(null));
        System.out.println("TITLE [" + d.getTitle() + "]");
        JTextComponent text = Sample.find(d, JTextComponent.class, t -> !(t instanceof JTextField));
        System.out.println("TEXT\n" + text.getText());
        JTextField find = Sample.find(d, JTextField.class, t -> true);
        SwingUtilities.invokeAndWait(() -> { find.setText("OrderTimer"); find.postActionEvent(); });
        System.out.println("caret " + editor.getCaretModel() + " " + text.getCaretPosition() + " " + text.getText().indexOf("OrderTimer"));
        Sample.click(d, "Copy");
        Thread.sleep(500);
        System.out.println("CLIP " + Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        Sample.click(d, "Cancel");
        AbstractButton callee = Sample.find(browser, AbstractButton.class, b -> "Callee Methods".equals(b.getText()) || "Callee Methods".equals(b.getToolTipText())); SwingUtilities.invokeAndWait(callee::doClick);
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < tree.getRowCount(); i++) tree.expandRow(i);
            for (int i = 0; i < tree.getRowCount(); i++) System.out.println("ROW " + tree.getPathForRow(i));
        });
        for (String[] at : new String[][]{{"controller/OrderController.java", "OrderService orderService", "6"}, {"controller/OrderController.java", "class OrderController", "7"}, {"controller/OrderController.java", "package com", "12"}}) {
            Editor ed = ide.openFile("src/main/java/com/example/shop/" + at[0]);
            SwingUtilities.invokeAndWait(() -> ed.getCaretModel().moveToOffset(ed.getDocument().getText().indexOf(at[1]) + Integer.parseInt(at[2])));
            System.out.println(at[1] + " performed: " + ide.perform("XpDev.BrowseCallHierarchy"));
            Thread.sleep(500);
            var cm = ToolWindowManager.getInstance(ide.project()).getToolWindow("Hierarchy").getContentManager();
            System.out.println("contents " + cm.getContentCount());
            JTree t2 = Sample.find(cm.getSelectedContent().getComponent(), JTree.class, t -> true);
            SwingUtilities.invokeAndWait(() -> {
                for (int i = 0; i < t2.getRowCount(); i++) t2.expandRow(i);
                for (int i = 0; i < t2.getRowCount(); i++) System.out.println("ROW " + t2.getPathForRow(i));
            });
        }
        ide.close();
    }
}
