package com.sydetix.plugins.xquality.ui.apitool;

import com.sydetix.plugins.xquality.data.HeaderState;
import com.sydetix.plugins.xquality.data.HttpEnum;
import com.sydetix.plugins.xquality.settings.XAPIConfig;

import java.awt.Container;
import java.awt.Dialog;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import standin.Sample;
import standin.StandInIde;
import standin.server.EchoServer;

import static com.sydetix.plugins.xquality.ui.apitool.XApi.edt;
import static com.sydetix.plugins.xquality.ui.apitool.XApi.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RequesterTest {

    /** Sets host (unless null), path and a query parameter (if given), presses Send and waits for the status. */
    static String send(APIRequesterPanel r, String host, String path, String... param) {
        RequestParamsPanel body = Sample.find(r, RequestParamsPanel.class, p -> true);
        edt(() -> {
            if (host != null) {
                r.headerPanel.hostField.setText(host);
            }
            body.statusLabel.setText("");
            r.headerPanel.urlField.setText(path);
            if (param.length > 0) {
                body.paramEditor.setParams(List.of(new HeaderState(true, param[0], param[1])));
            }
        });
        edt(r.headerPanel.sendButton::doClick);
        return Sample.waitFor("status", () -> body.statusLabel.getText().isEmpty() ? null : body.statusLabel.getText());
    }

    @Test
    public void requestIsSentCopiedShownImportedAndSaved() {
        StandInIde ide = XApi.open();
        ApiListPanel tab = XApi.tab(ide);
        APIRequesterPanel r = tab.requesterPanel;
        press(r, "选择环境");
        JList<?> envs = XApi.showing(JList.class, l -> l.getModel().getSize() == 3);
        edt(() -> {
            envs.setSelectedIndex(2);
            envs.getActionMap().get("choose").actionPerformed(null);
        });
        assertEquals("http://gateway-pre.example/", r.headerPanel.hostField.getText());
        edt(() -> r.headerPanel.methodBox.setSelectedItem(HttpEnum.HttpMethod.GET));
        assertEquals("STATUS: 200", send(r, null, "/order/get", "id", "7"));
        assertTrue(r.resultLabel.getText().matches("\\d+ms"));
        assertEquals(ResponseFileType.JSON, r.responsePanel.getFileType());
        assertTrue(r.responsePanel.getText().contains("\"path\":\"/order/get\""));
        assertEquals("319", EchoServer.RECEIVED.get(EchoServer.RECEIVED.size() - 1).headers().getFirst("record-role-id"));

        press(r, "复制真实链接");
        String copied = "curl -X GET 'http://gateway-pre.example/order/get?id=7' \\\n -H 'Content-Type: application/json'";
        String curl = Sample.waitFor("copy", () -> XApi.clipboard().startsWith(copied) ? XApi.clipboard() : null);
        press(r, "复制havok链接");
        XApi.message("当前环境不支持复制havok命令, 请切换到logan环境");
        press(r, "显示curl命令");
        Dialog shown = Sample.dialog("当前数据对应的Curl命令");
        assertEquals(curl, Sample.find(shown, JTextArea.class, a -> true).getText());
        Sample.click(shown, "OK");

        // a PUT command on the test environment's host: that environment is chosen and its host shown
        press(r, "导入curl命令");
        XApi.submit("输入Curl命令", "curl -X PUT 'http://gateway-test.example/order/save' -H 'token: abc' -d '{\"id\":1}' # 改订单");
        Sample.waitFor("import", () -> r.headerPanel.urlField.getText().equals("order/save"));
        assertEquals("http://gateway-test.example/", r.headerPanel.hostField.getText());
        assertEquals(HttpEnum.HttpMethod.PUT, r.headerPanel.methodBox.getSelectedItem());
        assertEquals("test", XAPIConfig.getInstance().getSelectedEnv());
        assertEquals("STATUS: 200", send(r, null, "order/save"));
        assertTrue(r.responsePanel.getText().contains("\"method\":\"PUT\""));
        assertTrue(r.responsePanel.getText().contains("\"body\":\"{\\\"id\\\":1}\""));
        press(r, "保存curl");
        Dialog save = Sample.dialog("保存确认");
        assertEquals("改订单", Sample.find(save, JTextField.class, f -> true).getText());
        edt(() -> Sample.find(save, JTextField.class, f -> f.getText().isEmpty()).setText("shop"));
        Sample.click(save, "OK");
        Sample.waitFor("saved", () -> XApi.names(tab).contains("  改订单"));

        press(r, "清空数据");
        Sample.waitFor("cleared", () -> r.headerPanel.urlField.getText().isEmpty() && r.responsePanel.getText().isEmpty());

        // an environment's host inside the path is no match: the host that starts the URL is
        press(r, "导入curl命令");
        XApi.submit("输入Curl命令", "curl -X GET 'http://gateway-pre.example/to/http://localhost:8080/order/get'");
        assertEquals("to/http://localhost:8080/order/get", Sample.waitFor("import", () -> r.headerPanel.urlField.getText().isEmpty() ? null : r.headerPanel.urlField.getText()));
        assertEquals("http://gateway-pre.example/", r.headerPanel.hostField.getText());
        ide.close();
    }

    @Test
    public void requestSettingsAreSavedAndUsed() {
        StandInIde ide = XApi.open();
        APIRequesterPanel r = XApi.tab(ide).requesterPanel;
        assertEquals("STATUS: 200", send(r, null, "/a", "redirectTo", "/b"));
        assertTrue(r.responsePanel.getText(), r.responsePanel.getText().contains("\"path\":\"/b\""));
        // while a slow server is still answering, the IDE goes on: the status is not shown yet
        RequestParamsPanel body = Sample.find(r, RequestParamsPanel.class, p -> true);
        int sent = EchoServer.RECEIVED.size();
        edt(() -> {
            body.paramEditor.setParams(List.of(new HeaderState(true, "delayMs", "3000")));
            body.statusLabel.setText("");
        });
        SwingUtilities.invokeLater(r.headerPanel.sendButton::doClick);
        Sample.waitFor("sent", () -> EchoServer.RECEIVED.size() > sent);
        assertEquals("", Sample.waitFor("status", () -> body.statusLabel.getText()));
        Sample.waitFor("answered", () -> body.statusLabel.getText().equals("STATUS: 200"));

        Container settings = XApi.tab(ide, "设置");
        JCheckBox follow = Sample.find(settings, JCheckBox.class, JCheckBox::isSelected);
        JCheckBox verbose = Sample.find(settings, JCheckBox.class, c -> !c.isSelected());
        edt(() -> {
            Sample.find(settings, JSpinner.class, s -> s.getValue().equals(15)).setValue(16);
            Sample.find(settings, JSpinner.class, s -> s.getValue().equals(15)).setValue(1);
            follow.setSelected(false);
            verbose.setSelected(true);
        });
        Sample.click(settings, "保存");
        Path file = Path.of(System.getProperty("idea.config.path"), "options", "X-API-Settings.xml");
        Sample.waitFor("saved", () -> Files.exists(file) && read(file).contains("name=\"addCurlVerbose\" value=\"true\""));
        assertTrue(read(file).contains("name=\"followRedirects\" value=\"false\""));

        assertEquals("STATUS: 302", send(r, null, "/a", "redirectTo", "/b"));
        assertEquals("STATUS: 0", send(r, null, "/a", "delayMs", "2500"));
        assertTrue(r.responsePanel.getText(), r.responsePanel.getText().contains("SocketTimeoutException"));
        press(r, "复制真实链接");
        Sample.waitFor("verbose copy", () -> XApi.clipboard().startsWith("curl -v -X POST"));
        ide.close();
    }

    @Test
    public void missingPathHtmlAnswerAndGatewayCopy() {
        StandInIde ide = XApi.open();
        APIRequesterPanel r = XApi.tab(ide).requesterPanel;
        edt(r.headerPanel.sendButton::doClick);
        XApi.message("请输入host和path");
        // a body that is not JSON is refused, not sent without it; a JSON array is sent
        RequestParamsPanel body = Sample.find(r, RequestParamsPanel.class, p -> true);
        int sent = EchoServer.RECEIVED.size();
        edt(() -> {
            r.headerPanel.hostField.setText("http://localhost:8080");
            r.headerPanel.urlField.setText("/form");
            body.bodyEditor.setText("a=1&b=2");
        });
        edt(r.headerPanel.sendButton::doClick);
        XApi.message("body不是json格式");
        assertEquals(sent, EchoServer.RECEIVED.size());
        edt(() -> body.bodyEditor.setText("[1,2]"));
        assertEquals("STATUS: 200", send(r, null, "/form"));
        assertTrue(r.responsePanel.getText().contains("\"body\":\"[1,2]\""));
        // copied with headers and a body, the command goes on from the last header to the data
        press(r, "复制真实链接");
        assertTrue(Sample.waitFor("copy", () -> XApi.clipboard().contains("/form") ? XApi.clipboard() : null).contains("' \\\n -d '"));
        edt(() -> body.bodyEditor.setText(""));
        // a page instead of data is an error, shown as plain text
        send(r, "https://accounts.feishu.cn", "/open-apis/authen/v1/authorize", "state", "s1");
        assertEquals(ResponseFileType.PLAIN_TEXT, r.responsePanel.getFileType());
        assertTrue(r.responsePanel.getText().contains("<html>"));
        edt(() -> {
            r.headerPanel.hostField.setText("http://logan-gateway-test.example/oms-boot");
            r.headerPanel.urlField.setText("/order/get");
        });
        press(r, "复制havok链接");
        Sample.waitFor("havok", () -> XApi.clipboard().startsWith("curl -X POST 'http://internal-router.example/oms-boot/order/get?state=s1'"));
        ide.close();
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
