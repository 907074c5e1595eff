/*
 * Runs the API-test actions from an OrderController editor and checks the X-API tab. Each test
 * opens through XApi.open, puts the caret in a controller method with caretOn, runs an action,
 * then polls the tab's tree, request fields, dialogs, stored settings file or clipboard.
 * lastPrompt reads the newest message AiGateway received, so a prompt check must come after the
 * request it inspects.
 */
package com.sydetix.plugins.xquality.ui.apitool;

import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.editor.Editor;
import com.sydetix.plugins.xquality.data.HttpEnum;

import java.awt.Dialog;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Test;

import standin.Sample;
import standin.StandInIde;
import standin.server.AiGateway;

import static com.sydetix.plugins.xquality.ui.apitool.XApi.edt;
import static com.sydetix.plugins.xquality.ui.apitool.XApi.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ApiTestActionsTest {
    private static final String CONTROLLER = "src/main/java/com/example/shop/controller/OrderController.java";

    static void caretOn(StandInIde ide, String text) {
        Editor editor = ide.openFile(CONTROLLER);
        // indexOf + 1 puts the caret inside the matched text. If the text is missing, indexOf
        // gives -1 and the caret goes to offset 0.
        edt(() -> editor.getCaretModel().moveToOffset(editor.getDocument().getText().indexOf(text) + 1));
    }

    static String lastPrompt() {
        // Takes the newest entry; get throws if AiGateway has received nothing yet.
        return AiGateway.RECEIVED.get(AiGateway.RECEIVED.size() - 1).params().get("message");
    }

    @Test
    public void aiCaseIsLoadedAddedUnderTheUriFolderAndRegenerated() {
        StandInIde ide = XApi.open();
        ApiListPanel tab = XApi.tab(ide);
        APIRequesterPanel r = tab.requesterPanel;
        caretOn(ide, "get(Long id)");
        ide.perform("XpDev.ApiAutoTest");
        Sample.waitFor("loaded", () -> r.headerPanel.urlField.getText().equals("/order/get"));
        assertEquals(HttpEnum.HttpMethod.GET, r.headerPanel.methodBox.getSelectedItem());
        assertEquals(Map.of("id", "1"), Sample.find(r, RequestParamsPanel.class, p -> true).paramEditor.getParams());
        // Each tree level adds two spaces of indent: root, the URI folder, then the case.
        List<String> one = List.of("X-API", "  /order/get用例集", "    测试get正常请求");
        assertEquals(one, Sample.waitFor("tree", () -> XApi.names(tab)));

        // a second run fills the same folder; after Clear only a newly loaded case can be regenerated
        press(r, "清空数据");
        // After Clear the regenerate button is disabled, because no loaded case is left.
        Sample.waitFor("disabled", () -> !XApi.enabled(r, "AI重新生成Curl"));
        ide.perform("XpDev.ApiAutoTest");
        // A second run adds another case to the same URI folder instead of a new folder.
        Sample.waitFor("two", () -> XApi.names(tab).equals(List.of("X-API", "  /order/get用例集", "    测试get正常请求", "    测试get正常请求")));
        // The count is read before pressing, so the wait below needs a new request, not an old
        // one.
        int asked = AiGateway.RECEIVED.size();
        press(r, "AI重新生成Curl");
        Sample.waitFor("regenerated", () -> AiGateway.RECEIVED.size() > asked && r.headerPanel.urlField.getText().equals("/order/get"));
        assertTrue(lastPrompt().startsWith("生成API get 的CURL"));

        // the requirement dialog's text goes into the prompt
        ide.perform("XpDev.ApiTest");
        Dialog ask = Sample.dialog("输出测试要求/需求文档/测试用例");
        edt(() -> Sample.find(ask, JTextArea.class, a -> true).setText("只测id为空"));
        Sample.click(ask, "OK");
        // The text typed in the dialog is placed after the context heading in the prompt.
        Sample.waitFor("asked", () -> lastPrompt().contains("上下文如下：\n只测id为空"));
        ide.close();
    }

    @Test
    public void savingACaseOfAFolderUpdatesTheStoredTree() {
        StandInIde ide = XApi.open();
        ApiListPanel tab = XApi.tab(ide);
        caretOn(ide, "get(Long id)");
        ide.perform("XpDev.ApiAutoTest");
        Sample.waitFor("tree", () -> XApi.names(tab).size() == 3);
        // The tree is saved first, so the stored file exists for the case update below.
        press(tab.listPanel, "保存");
        edt(() -> {
            // Row 0 is the root, row 1 the folder and row 2 the case, so the case is selected
            // before its URL is changed.
            tab.listPanel.tree.setSelectionRow(2);
            tab.requesterPanel.headerPanel.urlField.setText("/order/get2");
        });
        press(tab.requesterPanel, "保存curl");
        Sample.click(Sample.dialog("保存确认"), "OK");
        // The stored tree lives in the IDE config's options folder. read gives an empty string
        // while the file is missing, so the wait keeps polling.
        Path stored = Path.of(PathManager.getConfigPath(), "options", "X-API-List-Storage.xml");
        Sample.waitFor("stored", () -> read(stored).contains("http://gateway-test.example/order/get2"));
        // The stored case also keeps the controller method's signature.
        assertTrue(read(stored).contains("get(java.lang.Long): com.example.shop.vo.OrderVO"));

        // after Clear, a new request is saved as a new case, not over the one loaded before
        press(tab.requesterPanel, "清空数据");
        // With Clear done, there is no loaded case left to overwrite.
        edt(() -> tab.requesterPanel.headerPanel.urlField.setText("/order/new"));
        press(tab.requesterPanel, "保存curl");
        Dialog save = Sample.dialog("保存确认");
        edt(() -> {
            JTextField caseName = Sample.find(save, JTextField.class, f -> true);
            caseName.setText("新单");
            // The first text field gets the case name and any other field gets the second value.
            Sample.find(save, JTextField.class, f -> f != caseName).setText("shop");
        });
        Sample.click(save, "OK");
        // Returns the names only once the new case is there; null keeps waitFor polling.
        List<String> names = Sample.waitFor("added", () -> XApi.names(tab).stream().anyMatch(n -> n.trim().equals("新单")) ? XApi.names(tab) : null);
        assertEquals(List.of("X-API", "  /order/get用例集", "    测试get正常请求", "  新单"), names);
        // The case loaded earlier is still stored with its saved URL.
        assertTrue(read(stored).contains("http://gateway-test.example/order/get2"));
        ide.close();
    }

    @Test
    public void twoQuickRunsOnDifferentMethodsEachKeepTheirMethod() {
        StandInIde ide = XApi.open();
        ApiListPanel tab = XApi.tab(ide);
        caretOn(ide, "get(Long id)");
        ide.perform("XpDev.ApiAutoTest");
        caretOn(ide, "save(@RequestBody");
        ide.perform("XpDev.ApiAutoTest");
        // Waits for two case entries, each with four spaces of indent. The get case must sit
        // directly under the get folder, so the earlier run kept its own method.
        List<String> names = Sample.waitFor("both", () -> XApi.names(tab).stream().filter(n -> n.startsWith("    ")).count() == 2 ? XApi.names(tab) : null);
        assertTrue(names.toString(), names.contains("  /order/get用例集") && names.get(names.indexOf("  /order/get用例集") + 1).equals("    测试get正常请求"));
        ide.close();
    }

    @Test
    public void severalCurlCasesGoIntoOneFolderAndRunInABatch() {
        StandInIde ide = XApi.open();
        ApiListPanel tab = XApi.tab(ide);
        caretOn(ide, "save(@RequestBody");
        ide.perform("XpDev.MultiCurl");
        Sample.waitFor("cases", () -> XApi.names(tab).equals(List.of("X-API", "  /order/save用例集",
                "    1. 测试save正常请求", "    2. 测试save缺少id", "    3. 测试save参数为空")));
        // Row 1 is the URI folder, so its three cases run as one batch.
        edt(() -> tab.listPanel.tree.setSelectionRow(1));
        press(tab.listPanel, "批量执行");
        ResultTable results = Sample.find(Sample.dialog("批量执行"), ResultTable.class, t -> true);
        Sample.waitFor("run", () -> {
            for (int row = 0; row < 3; row++) {
                // Column 4 holds each row's run status, and all three cases must succeed.
                if (!"执行成功".equals(results.table.getValueAt(row, 4))) {
                    return false;
                }
            }
            return true;
        });
        // Row 1 is the second case. Its response cell holds the JSON body with escaped quotes.
        assertTrue(String.valueOf(results.table.getValueAt(1, ResultTable.RESPONSE_COLUMN)).contains("{\\\"name\\\":\\\"name1\\\",\\\"amount\\\":1}"));
        Sample.click(Sample.dialog("批量执行"), "Cancel");
        ide.close();
    }

    @Test
    public void gatewayCurlIsCopiedOnlyWithAGatewayEnvironment() {
        StandInIde ide = XApi.open();
        caretOn(ide, "get(Long id)");
        ide.perform("XpDev.CurlCopy");
        // Without a gateway environment, the copy is refused with a notification.
        Sample.waitFor("told", () -> ide.notifications().stream().anyMatch(n -> n.getContent().equals("请先选择logan环境")));

        EnvironmentListTable envs = Sample.find(XApi.tab(ide, "环境"), EnvironmentListTable.class, t -> true);
        press(envs, "新增环境");
        Dialog add = Sample.dialog("新建");
        // Ticks the new environment's checkbox before the shared fill helper enters its name and
        // address.
        edt(() -> Sample.find(add, JCheckBox.class, c -> true).setSelected(true));
        EnvironmentsTest.fill("新建", "logan", "http://logan-gateway-test.example/");
        caretOn(ide, "get(Long id)");
        ide.perform("XpDev.CurlCopy");
        // The copied curl must be a GET through the router address, with a word-or-dash path
        // segment, /order/get?id=1, and a trailing # comment.
        Sample.waitFor("copied", () -> XApi.clipboard().trim().matches("curl -X GET 'http://internal-router.example/[\\w-]+/order/get\\?id=1' [^\n]*# [^\n]*"));
        ide.close();
    }

    private static String read(Path file) {
        try {
            // A missing file gives an empty string, so pollers keep waiting instead of throwing.
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
