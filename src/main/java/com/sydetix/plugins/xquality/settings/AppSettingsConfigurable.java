/*
 * Mirrors the AppSettingsState singleton in widgets. reset() copies its values into the
 * checkboxes, the regex field and the data-source table. isModified() compares the widgets with
 * it, and apply() writes them back. createComponent stacks the switches, a new PromptConfigPanel
 * and the data-source table, then calls reset() so the page opens on the stored values. The widget
 * fields live as long as this object, so every method works on the same components that
 * createComponent placed.
 */
package com.sydetix.plugins.xquality.settings;

import com.intellij.openapi.options.Configurable;
import com.sydetix.plugins.xquality.ui2.PromptConfigPanel;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The "XP Dev Assistant" settings page: the saved prompts (PromptConfigPanel saves them itself), and
 * the AppSettingsState switches and the code generator's data sources, which apply() saves and
 * reset() loads.
 */
public class AppSettingsConfigurable implements Configurable {
    /**
     * Each switch matches the AppSettingsState field of the same name. Each one must appear in
     * isModified, apply and reset, or its change would go undetected, unsaved or not shown.
     */
    private final JCheckBox onlySerious = new JCheckBox("代码评审只报告严重缺陷");
    private final JCheckBox reviewBackground = new JCheckBox("空闲时在后台评审修改过的代码");
    private final JCheckBox autoUpgrade = new JCheckBox("发现新版本时自动升级");
    private final JCheckBox callOfAPI = new JCheckBox("调用分析：列出受影响的接口");
    private final JCheckBox callOfAPIWithDetail = new JCheckBox("接口附带描述");
    private final JCheckBox callOfMQ = new JCheckBox("调用分析：列出受影响的消息队列监听");
    private final JCheckBox callOfTimer = new JCheckBox("调用分析：列出受影响的定时任务");
    private final JCheckBox callOfX = new JCheckBox("调用分析：列出代码匹配下面正则表达式的方法");
    /**
     * Holds the regular expression used when callOfX is ticked. It is stored as typed, with no
     * check here.
     */
    private final JTextField callOfXText = new JTextField();
    /**
     * Its rows are compared, saved and loaded as a list of DBConfig.
     */
    private final DataSourcesPanel dataSources = new DataSourcesPanel();

    @Override
    public String getDisplayName() {
        return "XP Dev Assistant";
    }

    @Override
    public JComponent createComponent() {
        // Zero rows with one column means any number of rows, so each component below gets a
        // full-width row in the order listed.
        JPanel options = new JPanel(new GridLayout(0, 1));
        for (JComponent c : new JComponent[]{onlySerious, reviewBackground, autoUpgrade, callOfAPI,
                callOfAPIWithDetail, callOfMQ, callOfTimer, callOfX, callOfXText}) {
            options.add(c);
        }
        JPanel panel = new JPanel(new BorderLayout(0, 10));
        panel.add(options, BorderLayout.NORTH);
        // Created fresh on each call and left out of isModified, apply and reset.
        panel.add(new PromptConfigPanel().panel, BorderLayout.CENTER);
        panel.add(dataSources.panel, BorderLayout.SOUTH);
        // Without this, the checkboxes would show their unselected defaults and isModified would
        // report changes before the user touched anything.
        reset();
        return panel;
    }

    @Override
    public boolean isModified() {
        AppSettingsState s = AppSettingsState.getInstance();
        // The data-source check builds a new list from the table and uses List.equals. That relies
        // on the equals Lombok generates for DBConfig over all four fields, so an edited cell, a
        // reordering, or an added or removed row all count as modified.
        return onlySerious.isSelected() != s.onlySerious || reviewBackground.isSelected() != s.reviewBackground
                || autoUpgrade.isSelected() != s.autoUpgrade || callOfAPI.isSelected() != s.callOfAPI
                || callOfAPIWithDetail.isSelected() != s.callOfAPIWithDetail || callOfMQ.isSelected() != s.callOfMQ
                || callOfTimer.isSelected() != s.callOfTimer || callOfX.isSelected() != s.callOfX
                || !callOfXText.getText().equals(s.callOfXText) || !dataSources.getDataSources().equals(s.dataSources);
    }

    @Override
    public void apply() {
        AppSettingsState s = AppSettingsState.getInstance();
        s.onlySerious = onlySerious.isSelected();
        s.reviewBackground = reviewBackground.isSelected();
        s.autoUpgrade = autoUpgrade.isSelected();
        s.callOfAPI = callOfAPI.isSelected();
        s.callOfAPIWithDetail = callOfAPIWithDetail.isSelected();
        s.callOfMQ = callOfMQ.isSelected();
        s.callOfTimer = callOfTimer.isSelected();
        s.callOfX = callOfX.isSelected();
        s.callOfXText = callOfXText.getText();
        // Stores a new list built from the table, so later edits in the table reach the state only
        // at the next apply.
        s.dataSources = dataSources.getDataSources();
    }

    @Override
    public void reset() {
        AppSettingsState s = AppSettingsState.getInstance();
        onlySerious.setSelected(s.onlySerious);
        reviewBackground.setSelected(s.reviewBackground);
        autoUpgrade.setSelected(s.autoUpgrade);
        callOfAPI.setSelected(s.callOfAPI);
        callOfAPIWithDetail.setSelected(s.callOfAPIWithDetail);
        callOfMQ.setSelected(s.callOfMQ);
        callOfTimer.setSelected(s.callOfTimer);
        callOfX.setSelected(s.callOfX);
        callOfXText.setText(s.callOfXText);
        // The table is rebuilt from the stored list, which must not be null.
        dataSources.setDataSources(s.dataSources);
    }
}
