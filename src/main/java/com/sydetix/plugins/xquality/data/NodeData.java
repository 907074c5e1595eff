/*
 * Holds the label, icon, tooltip text and save status shown on one tree node. Only subclasses and
 * code in the same package can create it, through the name-only constructor.
 */
package com.sydetix.plugins.xquality.data;

import java.io.Serializable;

import javax.swing.Icon;

import jdk.jfr.Description;
import lombok.Data;

/**
 * 树结点上展示的数据
 */
@Data
public class NodeData implements Serializable {

    /** 结点显示的内容 */
    @Description("结点显示的内容")
    private String nodeName;

    /** 结点显示的图标 */
    @Description("结点显示的图标")
    private Icon nodeIcon;

    /** 鼠标悬浮在结点上展示的内容 */
    @Description("鼠标悬浮在结点上展示的内容")
    private String description;

    /** 保存状态 */
    @Description("保存状态:1-已保存, 2-未保存")
    private Integer saveStatus;

    protected NodeData(String nodeName) {
        this.nodeName = nodeName;
    }

}
