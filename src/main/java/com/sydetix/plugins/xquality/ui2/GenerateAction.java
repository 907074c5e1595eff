/*
 * The dialog's OK action checks that a base package is set and that a table name or existing
 * entity is given, collects the selected templates, and loads CREATE statements for the listed
 * tables over one short-lived connection. It then hands everything to a GenerateTask and disposes
 * the dialog. The database work happens on the calling thread before the task starts, and a failed
 * lookup is reported while the task still starts with whatever statements were loaded.
 */
package com.sydetix.plugins.xquality.ui2;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.ui.DialogWrapper;
import com.sydetix.plugins.xquality.services.CodeLocationPanel;
import com.sydetix.plugins.xquality.settings.DBConfig;

import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;

final class GenerateAction extends DialogWrapper.DialogWrapperAction {
    final CodeGenerateDialog owner;

    GenerateAction(CodeGenerateDialog dialog, String label) {
        // DialogWrapperAction is an inner class of DialogWrapper, so the enclosing dialog instance
        // is supplied through the qualified super call.
        dialog.super(label);
        this.owner = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        if (StringUtils.isBlank(owner.getBasePackage())) {
            JOptionPane.showMessageDialog(this.owner.form.rootPanel, "请选择基础目录package", "错误", JOptionPane.ERROR_MESSAGE);
            return;
        }

        Map<String, String> templates = this.owner.collectTemplates();
        String tableName;
        // The assignment inside the condition keeps the field text for later use; a blank table
        // field passes only when existingEntity is non-blank.
        if (StringUtils.isBlank(tableName = this.owner.form.tablesField.getText()) && StringUtils.isBlank(this.owner.existingEntity)) {
            JOptionPane.showMessageDialog(this.owner.form.rootPanel, "请输入表名", "错误", JOptionPane.ERROR_MESSAGE);
            return;
        }

        Map<String, String> ddls = new HashMap<>();
        // Names are split on "," without trimming, so "user,order" gives two names while "user,
        // order" gives " order" with its leading space.
        if (StringUtils.isNotBlank(tableName)) {
            DBConfig dbConfig = (DBConfig) this.owner.form.dbComboBox.getSelectedItem();
            Connection connection = null;

            try {
                connection = CodeLocationPanel.openConnection(dbConfig);
                ddls.putAll(CodeLocationPanel.loadCreateStatements(connection, tableName.split(",")));
            } catch (SQLException ex) {
                JOptionPane.showMessageDialog(this.owner.form.rootPanel, ex.getMessage(), "数据库查询出错", JOptionPane.ERROR_MESSAGE);
            } catch (Exception ex) {
                // SQL errors appear in a dialog and other failures in a notification showing the
                // configured URL; in either case ddls may be empty and the task still runs.
                CodeGenerateDialog.notifier.warn("查询数据库表失败：" + ex.getMessage() + "，确认下配置是否正确: " + dbConfig.getUrl());
            } finally {
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (SQLException ex) {
                        CodeGenerateDialog.notifier.warn("关闭数据库连接失败：" + ex.getMessage());
                    }
                }

            }
        }

        // ddls is a HashMap, so the task sees the tables in hash order rather than the order they
        // were typed.
        ProgressManager.getInstance().run(new GenerateTask(this, this.owner.project, "XP Dev Assistant generating code...", ddls, templates, tableName));
        this.owner.dispose();
    }

    @Override
    protected final void doAction(ActionEvent actionEvent) {
        // Sends DialogWrapper's action dispatch through the same checks as a direct
        // actionPerformed call.
        this.actionPerformed(actionEvent);
    }
}
