/*
 * Builds an "Add" menu action on CustomMenuAction, either from caller text with the inline add
 * icon or from an ActionTypeEnum's Chinese name, English name and icon.
 */
package com.sydetix.plugins.xquality.action;

import com.intellij.icons.AllIcons;
import com.sydetix.plugins.xquality.actions.CustomMenuAction;
import com.sydetix.plugins.xquality.data.ActionTypeEnum;

/**
 * 添加环境操作
 *
 */
public final class AddEnvAction extends CustomMenuAction {

    public AddEnvAction(String text) {
        super(text, "Add", AllIcons.General.InlineAddHover);
    }

    public AddEnvAction(ActionTypeEnum actionTypeEnum) {
        super(actionTypeEnum.getNameCn(), actionTypeEnum.getNameEn(), actionTypeEnum.getIcon());
    }
}
