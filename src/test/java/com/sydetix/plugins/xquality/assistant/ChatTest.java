/*
 * Swing-level tests of the chat tool window. Each test opens the sample project, finds the
 * RichChatWindow, types into its first JTextArea, sends with Ctrl+Enter and waits for the streamed
 * answer bubble. It then checks the request parameters recorded in AiGateway.RECEIVED. The static
 * helpers are shared with EditorAskTest. They depend on component order: the first JTextArea is
 * the input, the first SearchTextArea shows whether input is enabled, and component 0 of a bubble
 * is its editor pane.
 */
package com.sydetix.plugins.xquality.assistant;

import com.intellij.find.SearchTextArea;
import com.sydetix.plugins.xquality.ui2.MessageBubble;
import com.sydetix.plugins.xquality.ui2.DevAssistantFactory;
import com.sydetix.plugins.xquality.ui2.RichChatWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.junit.Test;

import standin.Sample;
import standin.StandInIde;
import standin.server.AiGateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ChatTest {

    @Test
    public void ctrlEnterSendsQuestionWithEditorCodeAndAnswerStreamsIntoBubble() {
        StandInIde ide = Sample.open(Sample.project());
        ide.openFile("src/main/java/com/example/shop/service/OrderService.java");
        RichChatWindow chat = chat(ide);
        String answer = ask(chat, "这个类做什么");
        // Checked as a substring because the bubble text is read from the rendered HTML document.
        assertTrue(answer, answer.contains("定义了OrderService，包含方法 find()、save()、load()"));
        assertEquals("gpt-4o", lastChat().get("model"));
        // The Java literal "\\n" is a backslash followed by n, so the recorded message holds
        // escaped newlines; the editor's code is sent as "[n]"-numbered rows.
        assertTrue(lastChat().get("message").contains("这个类做什么\\n```code\\n[1] package com.example.shop.service;"));
        // the answer bubble's delete button removes it; Clear empties the chat
        assertEquals(List.of("这个类做什么", answer), bubbles(chat));
        // Bubble 0 is the question, so index 1 deletes the answer.
        click(all(chat, MessageBubble.class).get(1), "删除");
        // Deletion goes through the project message bus, so the test polls instead of checking at
        // once.
        Sample.waitFor("answer deleted", () -> bubbles(chat).equals(List.of("这个类做什么")));
        click(chat, "清空");
        Sample.waitFor("chat cleared", () -> bubbles(chat).isEmpty());
        ide.close();
    }

    @Test
    public void agentPicksProviderContinuousKeepsHistoryAndAiDetectDecidesContext() {
        StandInIde ide = Sample.open(Sample.project());
        ide.openFile("src/main/java/com/example/shop/service/OrderService.java");
        RichChatWindow chat = chat(ide);
        JComboBox<?> agents = all(chat, JComboBox.class).get(0);
        // The agent list fills in asynchronously; all three entries must be present before one is
        // selected.
        Sample.waitFor("agents", () -> agents.getItemCount() == 3);
        SwingUtilities.invokeLater(() -> agents.setSelectedItem("豆包128K"));
        assertTrue(ask(chat, "问题一").contains("OrderService"));
        // The selected provider decides the payload shape: a USER role here, an "input" field
        // after the next switch.
        assertTrue(lastChat().get("message").contains("\"role\":\"USER\""));
        SwingUtilities.invokeLater(() -> agents.setSelectedItem("通义千问"));
        assertTrue(ask(chat, "问题二").contains("OrderService"));
        assertTrue(lastChat().get("message").contains("\"input\""));
        SwingUtilities.invokeLater(() -> agents.setSelectedItem("gpt-4o"));
        ask(chat, "问题三");
        String message = lastChat().get("message");
        // The third request carries both earlier questions and an assistant turn, so history
        // survives the provider switches.
        assertTrue(message.contains("问题一") && message.contains("问题二") && message.contains("\"role\":\"assistant\""));

        // AI-detect asks first: no code and no history wanted for a greeting, both for "that code above"
        click(chat, "AI自动识别上下文");
        ask(chat, "你好");
        // With detection on, each question first sends a detection request; size - 2 is that
        // request, just before the chat request itself.
        assertTrue(AiGateway.RECEIVED.get(AiGateway.RECEIVED.size() - 2).params().get("message").contains("用户对话内容有没有缺失上下文"));
        message = lastChat().get("message");
        // For the greeting, detection asks for neither the code block nor the earlier question.
        assertFalse(message.contains("```code") || message.contains("问题三"));
        ask(chat, "上面这段代码有什么问题");
        assertTrue(lastChat().get("message").contains("```code") && lastChat().get("message").contains("你好"));

        // with the gateway down the detection call fails: the query ends and the input is enabled again
        AiGateway.down = true;
        try {
            // Taken before sending, so the wait below requires a new, failing request and not an
            // old one.
            int sent = AiGateway.RECEIVED.size();
            send(chat, "还有吗");
            Sample.waitFor("input enabled again", () -> AiGateway.RECEIVED.size() > sent && all(chat, SearchTextArea.class).get(0).isEnabled());
        } finally {
            // Reset in finally because the flag is static and later tests expect the gateway to
            // answer.
            AiGateway.down = false;
        }
        ide.close();
    }

    @Test
    public void atOffersSavedPromptsAndAttachedFilesAndImagesGoIntoPrompt() throws Exception {
        StandInIde ide = Sample.open(Sample.project());
        ide.openFile("src/main/java/com/example/shop/controller/OrderController.java");
        ide.openFile("src/main/java/com/example/shop/vo/OrderVO.java");
        RichChatWindow chat = chat(ide);
        JTextArea input = all(chat, JTextArea.class).get(0);
        // Typing "@" opens the saved-prompt popup.
        SwingUtilities.invokeLater(() -> input.setText("@"));
        JPopupMenu prompts = popup();
        assertEquals(List.of("解释代码", "优化建议"), all(prompts, JMenuItem.class).stream().map(JMenuItem::getText).toList());
        Sample.click(prompts, "解释代码");
        Sample.waitFor("prompt put in", () -> input.getText().equals("解释下面代码的作用"));

        click(chat, "关联代码");
        JPopupMenu files = popup();
        JList<?> list = Sample.find(files, JList.class, l -> true);
        // One entry for each of the two opened files.
        assertEquals(2, list.getModel().getSize());
        SwingUtilities.invokeLater(() -> list.setSelectedIndex(0));
        Sample.click(files, "确定");
        click(chat, "图片");
        JFileChooser chooser = Sample.find(Sample.dialog("Open"), JFileChooser.class, c -> true);
        File png = File.createTempFile("shot", ".png");
        // A 2-by-2 image is enough to check that the image arrives as a base64 data URL.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        SwingUtilities.invokeLater(() -> chooser.setSelectedFiles(new File[]{png}));
        SwingUtilities.invokeLater(chooser::approveSelection);
        ask(chat, "解释下面代码的作用");
        String message = lastChat().get("message");
        assertTrue(message.contains("解释下面代码的作用\\n```code\\n[1] package com.example.shop.vo;")
                && message.contains("[13] public class OrderController") && message.contains("data:image/png;base64,"));
        // The question bubble marks the attached image with "[图片]" and does not show the image
        // itself.
        assertEquals("解释下面代码的作用[图片]", bubbles(chat).get(0));
        ide.close();
    }

    static JPopupMenu popup() {
        // Takes the first element of the menu selection path; while no popup is selected it yields
        // null, and waitFor keeps polling.
        return Sample.waitFor("popup", () -> Arrays.stream(MenuSelectionManager.defaultManager().getSelectedPath())
                .findFirst().map(JPopupMenu.class::cast).orElse(null));
    }

    static RichChatWindow chat(StandInIde ide) {
        return Sample.waitFor("chat view", () -> {
            RichChatWindow chat = DevAssistantFactory.getChatPanel(ide.project());
            // The chat counts as ready only once its input area exists.
            return chat != null && !all(chat, JTextArea.class).isEmpty() ? chat : null;
        });
    }

    /** Types the question, sends it with Ctrl+Enter and returns the answer once it has streamed in. */
    static String ask(RichChatWindow chat, String question) {
        // Snapshot of the request count, so the answer must come from a request made after
        // sending.
        int sent = AiGateway.RECEIVED.size();
        send(chat, question);
        return Sample.waitFor("answer to " + question, () -> {
            List<String> texts = bubbles(chat);
            String last = texts.isEmpty() ? "" : texts.get(texts.size() - 1);
            // For "问题一", the last bubble must start with "关于“问题一" and end with "。", a new request
            // must be recorded, and the input must be enabled again, which marks the end of
            // streaming.
            return AiGateway.RECEIVED.size() > sent && last.startsWith("关于“" + question) && last.endsWith("。")
                    && all(chat, SearchTextArea.class).get(0).isEnabled() ? last : null;
        });
    }

    /** Types the question and sends it with Ctrl+Enter. */
    static void send(RichChatWindow chat, String question) {
        Sample.waitFor("typed", () -> {
            JTextArea input = all(chat, JTextArea.class).get(0);
            input.setText(question);
            // A KEY_PRESSED event for Enter with the Ctrl mask, sent straight to the input area.
            input.dispatchEvent(new KeyEvent(input, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), KeyEvent.CTRL_DOWN_MASK,
                    KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED));
            return true;
        });
    }

    static Map<String, String> lastChat() {
        // Parameters of the most recent request, which is the chat call in the tests above.
        return AiGateway.RECEIVED.get(AiGateway.RECEIVED.size() - 1).params();
    }

    /** The bubbles' texts as shown. */
    static List<String> bubbles(RichChatWindow chat) {
        return all(chat, MessageBubble.class).stream().map(b -> {
            // Component 0 is the bubble's editor pane, because MessageBubble adds it first;
            // strip() trims the whitespace the HTML layout leaves around the text.
            Document text = ((JEditorPane) b.getComponent(0)).getDocument();
            try {
                return text.getText(0, text.getLength()).strip();
            } catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
        }).toList();
    }

    /** Clicks the button of that name (toolbar buttons are named by their action) or tooltip. */
    static void click(Container container, String name) {
        // Matches by name or tooltip; bubble buttons have only tooltips, such as "删除".
        AbstractButton button = Sample.find(container, AbstractButton.class, b -> name.equals(b.getName()) || name.equals(b.getToolTipText()));
        // Clicked on the event thread; callers poll for the effect.
        SwingUtilities.invokeLater(button::doClick);
    }

    static <T extends Component> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            // Depth-first with each parent before its children, which fixes the order that index
            // lookups such as get(0) depend on.
            if (child instanceof Container inner) found.addAll(all(inner, type));
        }
        return found;
    }
}
