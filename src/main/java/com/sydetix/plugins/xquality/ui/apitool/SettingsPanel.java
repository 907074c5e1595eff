/*
 * Edits the RequestSettings held by XAPIConfig through spinners and checkboxes. The controls start
 * from the values read at construction, and nothing is written until the save button is pressed.
 * The button copies each control into the current settings object and asks the IDE to persist its
 * settings. HttpClientHolder.getHttpClient reads the timeouts and the redirect flag on each call,
 * so saved values apply to the next request it builds.
 */
package com.sydetix.plugins.xquality.ui.apitool;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.intellij.util.ui.FormBuilder;
import com.sydetix.plugins.xquality.data.RequestSettings;
import com.sydetix.plugins.xquality.settings.XAPIConfig;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The "设置" tab: the request settings the requester sends with (timeouts in seconds, redirects)
 * and whether copied curl commands carry -v. The save button stores them with the IDE settings.
 */
public class SettingsPanel extends SimpleToolWindowPanel {

    public SettingsPanel(Project project) {
        super(true, true);
        RequestSettings current = XAPIConfig.getInstance().getRequestSettings();
        // Both spinners run from 1 to 600 seconds in steps of 1; SpinnerNumberModel throws
        // IllegalArgumentException if the stored value lies outside that range.
        JSpinner connectTimeout = new JSpinner(new SpinnerNumberModel(current.getConnectTimeout(), 1, 600, 1));
        JSpinner readTimeout = new JSpinner(new SpinnerNumberModel(current.getReadTimeout(), 1, 600, 1));
        JCheckBox followRedirects = new JCheckBox("", current.isFollowRedirects());
        JCheckBox addCurlVerbose = new JCheckBox("", current.isAddCurlVerbose());
        JButton saveButton = new JButton("保存");
        saveButton.addActionListener(event -> {
            // The settings are fetched again at click time instead of reusing current, so the
            // values go into whatever object the config holds at that moment.
            RequestSettings settings = XAPIConfig.getInstance().getRequestSettings();
            // The cast holds because a SpinnerNumberModel built from int values yields Integer
            // values.
            settings.setConnectTimeout((Integer) connectTimeout.getValue());
            settings.setReadTimeout((Integer) readTimeout.getValue());
            settings.setFollowRedirects(followRedirects.isSelected());
            settings.setAddCurlVerbose(addCurlVerbose.isSelected());
            ApplicationManager.getApplication().saveSettings();
        });
        setContent(FormBuilder.createFormBuilder()
                .addLabeledComponent("连接超时(秒)", connectTimeout)
                .addLabeledComponent("读取超时(秒)", readTimeout)
                .addLabeledComponent("跟随重定向", followRedirects)
                .addLabeledComponent("复制curl命令时加 -v", addCurlVerbose)
                .addComponent(saveButton)
                .addComponentFillVertically(new JPanel(), 0)
                .getPanel());
    }
}
