/*
 * Checks sign-in while the server enforces it. Before sign-in, the user tab and the chat both show
 * a prompt to sign in and the editor popup lacks the quick-ask action. Pressing the chat's user
 * button signs in, writes the user to an XML file under the config path and brings up the chat
 * input. Signing out through the user-info dialog restores the prompts. A second IDE, started
 * after the stored md5 value is blanked, must stay signed out. userTab and has are also used by
 * the guest sign-in test.
 */
package com.sydetix.plugins.xquality.assistant;

import com.intellij.openapi.wm.ToolWindowManager;
import com.sydetix.plugins.xquality.ui2.DevAssistantFactory;
import com.sydetix.plugins.xquality.ui2.RichChatWindow;

import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.Test;

import standin.Sample;
import standin.StandInIde;
import standin.server.SignInServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SignInTest {

    @Test
    public void chatUserButtonSignsInThroughBrowserAndOutWhileEnforced() throws Exception {
        SignInServer.enforced = true;
        StandInIde ide = Sample.open(Sample.project());
        ide.openFile("src/main/java/com/example/shop/service/OrderService.java");
        Container user = userTab(ide);
        RichChatWindow chat = DevAssistantFactory.getChatPanel(ide.project());
        Sample.waitFor("sign-in prompts", () -> has(user, "同学你还未登录，请点击下方按钮登录") && has(chat, "同学你还未登录，请点击开发助手左上角【用户】按钮登录"));
        assertFalse(ide.visibleActions("EditorPopupMenu").contains("AI快速提问"));

        // the first poll times out (slow gateway); polling goes on
        SignInServer.SLOW_POLLS.set(1);
        ChatTest.click(chat, "用户");
        Sample.waitFor("user shown", () -> has(user, "姓名：张三"));
        Sample.waitFor("chat view", () -> !ChatTest.all(chat, JTextArea.class).isEmpty());
        assertTrue(ide.visibleActions("EditorPopupMenu").contains("AI快速提问"));
        // Reads the storage file straight from disk, so the check covers what was actually
        // written.
        Path storage = Path.of(System.getProperty("idea.config.path"), "options", "X-User-Storage.xml");
        String stored = Files.readString(storage);
        assertTrue(stored.contains("张三"));
        // The user-info request must not appear among the plain-HTTP requests.
        assertTrue(SignInServer.PLAIN.stream().noneMatch(r -> r.path().equals("/feishu/auth/getUserInfo")));

        ChatTest.click(chat, "用户");
        Sample.click(Sample.dialog("用户信息"), "登出");
        Sample.waitFor("signed out", () -> has(user, "同学你还未登录，请点击下方按钮登录") && has(chat, "同学你还未登录，请点击开发助手左上角【用户】按钮登录"));
        assertFalse(ide.visibleActions("EditorPopupMenu").contains("AI快速提问"));
        ide.close();

        // a stored user whose signature does not match stays signed out, however often the session is checked
        Files.writeString(storage, stored.replaceFirst("name=\"md5\" value=\"\\w+\"", "name=\"md5\" value=\"\""));
        StandInIde again = Sample.open(Sample.project());
        again.openFile("src/main/java/com/example/shop/service/OrderService.java");
        Sample.waitFor("sign-in prompt", () -> has(userTab(again), "同学你还未登录，请点击下方按钮登录"));
        assertFalse(again.visibleActions("EditorPopupMenu").contains("AI快速提问"));
        again.close();
    }

    /**
     * Looks up the tab whose display name is 用户 in the XP-Dev-API-Tools tool window and returns
     * its component.
     */
    static Container userTab(StandInIde ide) {
        return (Container) ToolWindowManager.getInstance(ide.project()).getToolWindow("XP-Dev-API-Tools").getContentManager()
                .findContent("用户").getComponent();
    }

    /**
     * Compares a JLabel's whole text, so a label that only contains the phrase does not count.
     */
    static boolean has(Container container, String label) {
        return ChatTest.all(container, JLabel.class).stream().anyMatch(l -> label.equals(l.getText()));
    }
}
