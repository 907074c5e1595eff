/*
 * Copies the selected prompt's name, text and with-code flag into the owner's form and switches
 * the panel into editing mode. While editing, the list and the add, delete and edit controls are
 * disabled, so the selection cannot change mid-edit; with no selection nothing happens.
 */
package com.sydetix.plugins.xquality.ui2;

import com.sydetix.plugins.xquality.data.PromptData;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

// 编辑按钮
final class EditAction extends AbstractAction {
    private PromptConfigPanel owner;

    EditAction(PromptConfigPanel owner, String name, Icon icon) {
        super(name, icon);
        this.owner = owner;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // 获取选中的项
        Object selectedValue = owner.promptList.getSelectedValue();
        if (selectedValue != null) {
            PromptData promptData = (PromptData) selectedValue;
            owner.nameField.setText(promptData.name);
            owner.promptArea.setText(promptData.prompt);
            owner.autoLinkCheckBox.setSelected(promptData.withCode);
            owner.editing = true;
            owner.promptList.setEnabled(false);
            owner.addButton.setEnabled(false);
            owner.deleteButton.setEnabled(false);
            owner.editButton.setEnabled(false);
        }
    }
}
