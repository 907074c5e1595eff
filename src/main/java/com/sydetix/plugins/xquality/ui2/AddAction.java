/*
 * Sets up add mode on the owning panel: it clicks the cancel button programmatically, clears the
 * editing flag and makes the name field focusable again.
 */
package com.sydetix.plugins.xquality.ui2;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

// 新增按钮
final class AddAction extends AbstractAction {
    private PromptConfigPanel owner;

    AddAction(PromptConfigPanel owner, String name, Icon icon) {
        super(name, icon);
        this.owner = owner;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        owner.cancelButton.doClick();
        owner.editing = false;
        owner.nameField.setFocusable(true);
    }
}
