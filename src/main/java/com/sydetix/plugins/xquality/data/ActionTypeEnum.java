/*
 * Each constant pairs a stable code, a Chinese display label and an icon. getCode exposes nameEn
 * as the key that identifies an action, and getDisplayText exposes nameCn as its label.
 */
package com.sydetix.plugins.xquality.data;

import com.intellij.icons.AllIcons;
import com.sydetix.plugins.xquality.code.Icons;

import javax.swing.Icon;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Toolbar actions of the API tool. Their code is what the actions publish on RemovalListener's
 * topic and what getActionTypeEnum maps back.
 */
@Getter
@AllArgsConstructor
public enum ActionTypeEnum {
    /**
     * Codes must stay unique: getActionTypeEnum returns the first constant whose code matches, so
     * a duplicate would hide every later one.
     */
    XAPI_ENVIRONMENT_ADD("addEnvironment", "新增环境", AllIcons.General.InlineAddHover),
    XAPI_ENVIRONMENT_ADD_FROM_COPY("addEnvironmentFromCopy", "复制新增环境", Icons.addFromCopy),
    XAPI_ENVIRONMENT_DELETE("deleteEnvironment", "删除环境", AllIcons.General.Remove),
    XAPI_ENVIRONMENT_EDIT("editEnvironment", "编辑环境", Icons.inlineEdit),
    XAPI_RESULT_EDIT_DIALOG("editResult", "展开编辑框", Icons.expand),
    XAPI_RESULT_LOAD_TO_CELL("loadToCell", "保存到单元格", Icons.loadToCell),
    XAPI_REQUEST_RESPONSE_DIALOG("editResponse", "展开响应", Icons.expand),
    XAPI_REQUEST_REFRESH("refresh", "清空数据", Icons.reset),
    XAPI_REQUEST_NORMAL_COPY("normalCopy", "复制真实链接", Icons.copy),
    XAPI_REQUEST_HAVOK_COPY("havokCopy", "复制havok链接", Icons.copyAll),
    XAPI_REQUEST_SHOW_DETAIL("showDetail", "显示curl命令", Icons.showDetail),
    XAPI_REQUEST_IMPORT("import", "导入curl命令", Icons.runOne),
    XAPI_REQUEST_SAVE("save", "保存curl", Icons.saveAll);

    private final String nameEn;
    private final String nameCn;
    private final Icon icon;

    public String getCode() {
        return nameEn;
    }

    public String getDisplayText() {
        return nameCn;
    }

    /**
     * The constant with this code, or null.
     */
    public static ActionTypeEnum getActionTypeEnum(String code) {
        // A linear scan over values() in declaration order. A null or unknown code matches no
        // constant, because equals against null is false, and falls through to null.
        for (ActionTypeEnum type : values()) {
            if (type.getCode().equals(code)) {
                return type;
            }
        }
        return null;
    }
}
