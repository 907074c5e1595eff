/*
 * Builds a "Delete" menu action on CustomMenuAction, either from caller text with the remove icon
 * or from an ActionTypeEnum's Chinese name, English name and icon.
 */
package com.sydetix.plugins.xquality.action;

import com.intellij.icons.AllIcons;
import com.sydetix.plugins.xquality.actions.CustomMenuAction;
import com.sydetix.plugins.xquality.data.ActionTypeEnum;

/**
 * 删除环境操作
 *
 */
public final class DeleteEnvAction extends CustomMenuAction {

    public DeleteEnvAction(String text) {
        super(text, "Delete", AllIcons.General.Remove);
    }


    public DeleteEnvAction(ActionTypeEnum actionTypeEnum) {
        super(actionTypeEnum.getNameCn(), actionTypeEnum.getNameEn(), actionTypeEnum.getIcon());
    }
}
