/*
 * Builds an "Edit" menu action on CustomMenuAction, either from caller text with the inline edit
 * icon or from an ActionTypeEnum's Chinese name, English name and icon, which replaces the fixed
 * "Edit" label.
 */
package com.sydetix.plugins.xquality.action;

import com.intellij.icons.AllIcons;
import com.sydetix.plugins.xquality.actions.CustomMenuAction;
import com.sydetix.plugins.xquality.data.ActionTypeEnum;

/**
 * 编辑环境操作
 *
 */
public final class SelectedEnvAction extends CustomMenuAction {


    public SelectedEnvAction(String text) {
        super(text, "Edit", AllIcons.General.Inline_edit_hovered);
    }

    public SelectedEnvAction(ActionTypeEnum actionTypeEnum) {
        super(actionTypeEnum.getNameCn(), actionTypeEnum.getNameEn(), actionTypeEnum.getIcon());
    }
}
