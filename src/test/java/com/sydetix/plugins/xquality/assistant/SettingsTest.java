/*
 * Drives the settings dialog through adding, editing and deleting prompts, then checks that two
 * option check boxes persist across an IDE restart. The dialog is opened from the Tools menu, and
 * its rows are changed through toolbar buttons that are found by action name. Two boxes are
 * toggled and OK is pressed. A second IDE on the same folder must read the saved flags from
 * AppSettingsState and show them again in the dialog opened from the chat toolbar. The helpers
 * read the list rows as strings and make every UI change on the event thread.
 */
package com.sydetix.plugins.xquality.assistant;

import com.sydetix.plugins.xquality.settings.AppSettingsState;

import java.awt.Dialog;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import standin.Sample;
import standin.StandInIde;

import static com.sydetix.plugins.xquality.assistant.ChatTest.all;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingsTest {
    private static final String TITLE = "Settings - XP Dev Assistant";

    @Test
    public void promptsAreAddedEditedDeletedAndAppliedOptionsSaved() {
        Path dir = Sample.project();
        StandInIde ide = Sample.open(dir);
        // Two saved prompts must already exist at start-up, before the list is compared row by
        // row.
        Sample.waitFor("saved prompts", () -> AppSettingsState.getInstance().commonPromptConfigs.size() == 2);
        ide.perform("ToolsMenu", "XpDev.PromptsManage");
        Dialog settings = Sample.dialog(TITLE);
        JList<?> list = Sample.find(settings, JList.class, l -> true);
        Sample.waitFor("listed", () -> items(list).equals(List.of("解释代码, 解释下面代码的作用, 关联代码", "优化建议, 给出下面代码的优化建议, 关联代码")));

        toolbar(settings, "新增");
        type(settings, "总结", "用三句话总结下面的代码");
        Sample.click(settings, "保存");
        Sample.waitFor("added", () -> items(list).size() == 3 && items(list).get(2).equals("总结, 用三句话总结下面的代码"));
        SwingUtilities.invokeLater(() -> list.setSelectedIndex(0));
        toolbar(settings, "编辑");
        // Editing copies the selected row into the form and disables the list, and the name is
        // read from the second text field, the same one type() writes.
        Sample.waitFor("editing", () -> all(settings, JTextField.class).get(1).getText().equals("解释代码") && !list.isEnabled());
        type(settings, "解释", "解释这段代码");
        Sample.click(settings, "保存");
        // The edited row leaves first place and goes to the end, so after the edit the order is
        // the two untouched rows followed by the edited one.
        Sample.waitFor("edited", () -> items(list).equals(List.of("优化建议, 给出下面代码的优化建议, 关联代码", "总结, 用三句话总结下面的代码",
                "解释, 解释这段代码, 关联代码")));
        // Deletes the first row three times. size is copied into a local because the lambda cannot
        // capture the changing loop variable, so the waits expect 2, 1 and then 0 rows, and the
        // selection is awaited before each delete because it is queued.
        for (int left = 2; left >= 0; left--) {
            int size = left;
            SwingUtilities.invokeLater(() -> list.setSelectedIndex(0));
            Sample.waitFor("selected", () -> list.getSelectedIndex() == 0);
            toolbar(settings, "删除");
            Sample.waitFor("deleted", () -> items(list).size() == size);
        }
        assertTrue(AppSettingsState.getInstance().commonPromptConfigs.isEmpty());

        // doClick toggles each box. Reading onlySerious true and callOfMQ false after the restart
        // means they started false and true, and callOfTimer is untouched, so it must still be
        // true.
        box(settings, "代码评审只报告严重缺陷").doClick();
        box(settings, "调用分析：列出受影响的消息队列监听").doClick();
        Sample.click(settings, "OK");
        Sample.waitFor("closed", () -> !settings.isShowing());
        ide.close();

        StandInIde again = Sample.open(dir);
        AppSettingsState state = AppSettingsState.getInstance();
        assertTrue(state.onlySerious);
        assertFalse(state.callOfMQ);
        assertTrue(state.callOfTimer);
        // the chat toolbar's settings button shows what was saved
        ChatTest.click(ChatTest.chat(again), "设置");
        Dialog shown = Sample.dialog(TITLE);
        assertTrue(box(shown, "代码评审只报告严重缺陷").isSelected());
        assertFalse(box(shown, "调用分析：列出受影响的消息队列监听").isSelected());
        Sample.click(shown, "Cancel");
        again.close();
    }

    /**
     * Each row's text is the element's String.valueOf, which gives name, prompt and an optional
     * third part joined by commas in the expected lists.
     */
    private static List<String> items(JList<?> list) {
        ListModel<?> model = list.getModel();
        return java.util.stream.IntStream.range(0, model.getSize()).mapToObj(i -> String.valueOf(model.getElementAt(i))).toList();
    }

    /**
     * Matches on the button Action's NAME value rather than on its visible text. The click is only
     * queued and never awaited, so callers wait on an effect afterwards.
     */
    private static void toolbar(Dialog settings, String name) {
        AbstractButton button = Sample.find(settings, AbstractButton.class, b -> b.getAction() != null && name.equals(b.getAction().getValue(Action.NAME)));
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * Writes the name into the second text field and the prompt into the first text area in one
     * queued task, so both are set together before the save click.
     */
    private static void type(Dialog settings, String name, String prompt) {
        SwingUtilities.invokeLater(() -> {
            all(settings, JTextField.class).get(1).setText(name);
            all(settings, JTextArea.class).get(0).setText(prompt);
        });
    }

    /**
     * Matches a check box whose label equals the given text exactly.
     */
    private static JCheckBox box(Dialog settings, String text) {
        return Sample.find(settings, JCheckBox.class, b -> text.equals(b.getText()));
    }
}
