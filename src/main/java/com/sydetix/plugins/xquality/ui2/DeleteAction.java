/*
 * Removes the prompt selected in the owner's list from the settings' common prompt collection, by
 * its name, then asks the panel to refresh the list; with no selection it does nothing.
 */
package com.sydetix.plugins.xquality.ui2;

import com.sydetix.plugins.xquality.data.PromptData;
import com.sydetix.plugins.xquality.settings.AppSettingsState;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

// 删除按钮
final class DeleteAction extends AbstractAction {
    private PromptConfigPanel owner;

    DeleteAction(PromptConfigPanel owner, String name, Icon icon) {
        super(name, icon);
        this.owner = owner;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // 获取选中的项
        Object selectedValue = owner.promptList.getSelectedValue();
        if (selectedValue != null) {
            // The cast assumes every list element is a PromptData; any other type would throw
            // ClassCastException.
            PromptData promptData = (PromptData) selectedValue;
            // 删除选中项
            AppSettingsState.getInstance().commonPromptConfigs.remove(promptData.name);
            // refreshList runs later on the event thread.
            owner.refreshList();
        }
    }
}
