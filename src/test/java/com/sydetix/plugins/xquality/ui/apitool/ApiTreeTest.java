/*
 * Drives the API tree of the API tool tab through its toolbar buttons and dialogs, then reopens
 * the same project directory to check that the tree was saved and loads again. Each step depends
 * on the one before: the tree's selection decides what batch run accepts, the curl import must
 * finish before it is saved, and the save must happen before the IDE is closed.
 */
package com.sydetix.plugins.xquality.ui.apitool;

import com.intellij.ui.FilterComponent;
import com.sydetix.plugins.xquality.data.APINodeData;
import com.sydetix.plugins.xquality.data.BaseNode;

import java.awt.Dialog;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import javax.swing.JTextField;

import org.junit.Test;

import standin.Sample;
import standin.StandInIde;

import static com.sydetix.plugins.xquality.ui.apitool.XApi.edt;
import static com.sydetix.plugins.xquality.ui.apitool.XApi.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ApiTreeTest {

    @Test
    public void foldersAndApisAreAddedFilteredSavedAndLoadedAgain() {
        // The directory is kept so that a second IDE can reopen it and load what the first one
        // saved.
        Path dir = Sample.project();
        StandInIde ide = XApi.open(dir);
        ApiListPanel tab = XApi.tab(ide);
        APIListPanel list = tab.listPanel;
        press(list, "新增目录");
        Dialog dialog = Sample.dialog("编辑目录");
        edt(() -> Sample.find(dialog, JTextField.class, f -> true).setText("订单"));
        Sample.click(dialog, "OK");
        // The second folder dialog is cancelled, and the name lists checked later hold only one
        // folder.
        press(list, "新增目录");
        Sample.click(Sample.dialog("编辑目录"), "Cancel");
        // a cancelled folder is not added, and a folder's sub-folders are no cases to run
        edt(() -> list.tree.setSelectionRow(0));
        press(list, "批量执行");
        XApi.message("没有API需要执行");
        press(list, "新增API");
        // The new API adds a third name, after the root and the folder.
        Sample.waitFor("api", () -> XApi.names(tab).size() == 3);
        // The selection is no longer a folder here, so batch run refuses it.
        press(list, "批量执行");
        XApi.message("请选中一个目录节点, 当前节点不是目录节点");

        // a case with a JSON body, imported and saved into the tree
        APIRequesterPanel r = tab.requesterPanel;
        press(r, "导入curl命令");
        // The command's trailing "# 改订单" becomes the saved case's name, and the URL field is left
        // with the path without host or leading slash.
        XApi.submit("输入Curl命令", "curl -X PUT 'http://gateway-test.example/order/save' -d '{\"id\":1}' # 改订单");
        Sample.waitFor("import", () -> r.headerPanel.urlField.getText().equals("order/save"));
        press(r, "保存curl");
        Dialog save = Sample.dialog("保存确认");
        edt(() -> Sample.find(save, JTextField.class, f -> f.getText().isEmpty()).setText("shop"));
        Sample.click(save, "OK");
        // XApi.names indents each child of the root by two spaces, so "  改订单" is a direct child of
        // the root.
        Sample.waitFor("saved", () -> XApi.names(tab).contains("  改订单"));

        edt(() -> list.tree.setSelectionRow(0));
        // Typing "订" into the filter must keep the folder "订单" selected.
        edt(() -> Sample.find(list, FilterComponent.class, f -> true).getTextEditor().setText("订"));
        assertEquals("订单", Sample.waitFor("filter", () -> list.tree.getNode(list.tree.getSelectionPath()).getFragment()));
        press(list, "保存");
        // Root first, then the folder, the new API and the imported case, all at the same depth
        // under the root.
        List<String> names = List.of("X-API", "  订单", "  新API", "  改订单");
        assertEquals(names, Sample.waitFor("tree", () -> XApi.names(tab)));
        ide.close();

        // A fresh IDE on the same directory must show the tree saved before the first IDE was
        // closed.
        StandInIde again = Sample.open(dir);
        ApiListPanel loaded = XApi.tab(again);
        assertEquals(names, Sample.waitFor("tree", () -> XApi.names(loaded)));
        // A preorder walk over the whole loaded tree finds the imported case by name; its body and
        // its stored curl text, trailing comment included, must survive the reload.
        BaseNode saved = Collections.list(((BaseNode) loaded.listPanel.tree.getModel().getRoot()).preorderEnumeration()).stream()
                .map(BaseNode.class::cast).filter(n -> "改订单".equals(n.getFragment())).findFirst().orElseThrow();
        assertEquals("{\"id\":1}", ((APINodeData) saved.getValue()).getCurlEntity().getBody().toString());
        assertTrue(((APINodeData) saved.getValue()).getCurlEntity().getCurlCommandStr().endsWith(" -d '{\"id\":1}' # 改订单"));
        again.close();
    }
}
