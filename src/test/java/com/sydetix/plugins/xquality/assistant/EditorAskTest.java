/*
 * Tests the editor popup's fast-ask action and its saved-prompt menu, reusing ChatTest's helpers
 * to read the bubbles. Fast ask with no selection only brings the chat window forward, and with a
 * selection it sends a fixed question plus the selected text. The prompt test checks what the
 * confirmation dialog fills in for a selection, the enclosing method, the whole file, or a prompt
 * without code. It then checks that the edited prefix is what reaches the chat.
 */
package com.sydetix.plugins.xquality.assistant;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.sydetix.plugins.xquality.settings.AppSettingsState;
import com.sydetix.plugins.xquality.ui2.RichChatWindow;

import java.awt.Dialog;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

import standin.ActionRunner;
import standin.Sample;
import standin.StandInIde;
import standin.server.VersionConfigServer;

import static com.sydetix.plugins.xquality.assistant.ChatTest.all;
import static com.sydetix.plugins.xquality.assistant.ChatTest.bubbles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The editor popup's fast ask and saved prompts. */
public class EditorAskTest {
    /**
     * Both tests open this file; the searched snippets such as "return load(id);" and "save(" must
     * exist in it.
     */
    private static final String FILE = "src/main/java/com/example/shop/service/OrderService.java";

    @Test
    public void fastAskSendsSelectionElseActivatesChat() {
        StandInIde ide = Sample.open(Sample.project());
        Editor editor = ide.openFile(FILE);
        RichChatWindow chat = ChatTest.chat(ide);
        ToolWindowManager windows = ToolWindowManager.getInstance(ide.project());
        // Showing another tool window hides the chat, so the next step can show that fast ask
        // brings it back.
        SwingUtilities.invokeLater(() -> windows.getToolWindow("XP-Dev-API-Tools").show());
        Sample.waitFor("other window", () -> !windows.getToolWindow("XP-Dev-Assistant").isVisible());
        ide.perform("XpDev.FastAsk");
        Sample.waitFor("chat shown", () -> windows.getToolWindow("XP-Dev-Assistant").isVisible());
        // Without a selection, fast ask shows the chat but sends nothing.
        assertTrue(bubbles(chat).isEmpty());

        select(editor, "return load(id);");
        ide.perform("XpDev.FastAsk");
        // Two bubbles, the question and then the answer, which starts by quoting the question.
        Sample.waitFor("answer", () -> bubbles(chat).size() == 2 && bubbles(chat).get(1).startsWith("关于“怎么解决如下问题，请用中文回复"));
        assertEquals("怎么解决如下问题，请用中文回复 return load(id);", bubbles(chat).get(0));
        ide.close();
    }

    @Test
    public void promptMenuShowsEditablePromptWithSelectionMethodOrFileAndSendsIt() {
        // Added before the IDE opens so it is among the prompts loaded at startup; withCode false
        // means no code goes with it.
        VersionConfigServer.COMMONS.add(Map.of("name", "随便问", "prompt", "随便问问", "withCode", false));
        StandInIde ide = Sample.open(Sample.project());
        Editor editor = ide.openFile(FILE);
        RichChatWindow chat = ChatTest.chat(ide);
        // Three saved prompts: the one added above plus "解释代码" and "优化建议".
        Sample.waitFor("saved prompts", () -> AppSettingsState.getInstance().commonPromptConfigs.size() == 3);
        assertTrue(ide.visibleActions("EditorPopupMenu").containsAll(List.of("AI提示语", "解释代码", "优化建议", "随便问")));

        String text = editor.getDocument().getText();
        SwingUtilities.invokeLater(() -> editor.getCaretModel().moveToOffset(text.indexOf("save(")));
        // With the caret inside save(, the content is the enclosing method, from its annotation to
        // the brace closing the block after load(1L), and the hint reads "(当前方法)".
        assertEquals(List.of("给出下面代码的优化建议", text.substring(text.indexOf("@Transactional"), text.indexOf("}", text.indexOf("load(1L)")) + 1),
                "(当前方法)"), prompt(ide, "优化建议", false));
        SwingUtilities.invokeLater(() -> editor.getCaretModel().moveToOffset(0));
        // At offset 0 there is no enclosing method, so the whole file is used.
        assertEquals(List.of("解释下面代码的作用", text, "(当前文件)"), prompt(ide, "解释代码", false));
        // A prompt without code gets an empty content and an empty hint.
        assertEquals(List.of("随便问问", "", ""), prompt(ide, "随便问", false));
        select(editor, "return load(id);");
        // A selection is used even for a prompt saved without code.
        assertEquals(List.of("随便问问", "return load(id);", "(选中的内容)"), prompt(ide, "随便问", false));

        // the edited prompt is what goes to the chat
        prompt(ide, "解释代码", true);
        Sample.waitFor("sent", () -> bubbles(chat).size() == 2);
        assertEquals("请解释 return load(id);", bubbles(chat).get(0));
        ide.close();
    }

    /** Runs the saved prompt's menu item; returns the dialog's prefix, content and hint, then edits and sends or cancels. */
    private static List<String> prompt(StandInIde ide, String name, boolean send) {
        // Finds the menu item by its text; orElseThrow fails the test if the prompt is missing.
        AnAction item = Arrays.stream(((ActionGroup) ActionManager.getInstance().getAction("XpDev.Prompts")).getChildren(null))
                .filter(a -> name.equals(a.getTemplatePresentation().getText())).findFirst().orElseThrow();
        DataContext context = ide.context("EditorPopupMenu");
        // Run on the event thread with the editor popup's data context, as a real menu click would
        // be.
        SwingUtilities.invokeLater(() -> ActionRunner.perform(item, context, ActionPlaces.EDITOR_POPUP));
        Dialog dialog = Sample.dialog("Prompt确认-" + name);
        List<JTextArea> areas = all(dialog, JTextArea.class);
        // Area 0 is the editable prefix, area 1 the code content, and label 2 the hint naming
        // where the code came from.
        List<String> shown = Sample.waitFor("dialog", () -> List.of(areas.get(0).getText(), areas.get(1).getText(),
                all(dialog, JLabel.class).get(2).getText()));
        if (send) {
            SwingUtilities.invokeLater(() -> areas.get(0).setText("请解释"));
        }
        // OK sends the dialog's text to the chat; Cancel closes the dialog without sending.
        Sample.click(dialog, send ? "OK" : "Cancel");
        Sample.waitFor("closed", () -> !dialog.isShowing());
        return shown;
    }

    private static void select(Editor editor, String text) {
        Sample.waitFor("selection", () -> {
            // Selects the first occurrence of the text in the document.
            int at = editor.getDocument().getText().indexOf(text);
            editor.getSelectionModel().setSelection(at, at + text.length());
            return true;
        });
    }
}
