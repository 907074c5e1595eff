/*
 * Keeps the data sources as rows of a four-column table model and converts between rows and
 * DBConfig objects. setDataSources rebuilds the rows from a list, and getDataSources reads every
 * row back in table order. row() alone maps the column order: name, URL, username, password. The
 * test button turns the selected row into a DBConfig, hands its URL and credentials to
 * CodeLocationPanel.testConnection, and reports the outcome in a message dialog.
 */
package com.sydetix.plugins.xquality.settings;

import com.intellij.ui.table.JBTable;
import com.sydetix.plugins.xquality.services.CodeLocationPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;

/**
 * The code generator's data sources on the settings page, one row each (name, url, username,
 * password): rows are added, and the selected one removed or tried, with the buttons.
 */
public final class DataSourcesPanel {
    public final JPanel panel = new JPanel(new BorderLayout());
    private final DefaultTableModel model = new DefaultTableModel(new String[]{"名称", "URL", "用户名", "密码"}, 0);
    private final JBTable table = new JBTable(model);

    public DataSourcesPanel() {
        // Ends cell editing when focus leaves the table, so a value still being typed reaches the
        // model before getDataSources reads it on Apply.
        table.putClientProperty("terminateEditOnFocusLost", true);
        JButton add = new JButton("添加数据源");
        // A new row starts with an empty name and a MySQL URL for the local port 3306, to be
        // completed with a database name.
        add.addActionListener(e -> model.addRow(new Object[]{"", "jdbc:mysql://127.0.0.1:3306/", "", ""}));
        JButton remove = new JButton("删除数据源");
        remove.addActionListener(e -> {
            // getSelectedRow gives -1 when nothing is selected, so the remove and test buttons
            // then do nothing.
            if (table.getSelectedRow() >= 0) {
                model.removeRow(table.getSelectedRow());
            }
        });
        JButton test = new JButton("测试连接");
        test.addActionListener(e -> {
            if (table.getSelectedRow() >= 0) {
                DBConfig c = row(table.getSelectedRow());
                boolean ok = CodeLocationPanel.testConnection(c.getUrl(), c.getUsername(), c.getPassword());
                JOptionPane.showMessageDialog(panel, ok ? "连接成功" : "连接失败：" + c.getUrl());
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(add);
        buttons.add(remove);
        buttons.add(test);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(560, 120));
        panel.add(scroll, BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
    }

    private DBConfig row(int r) {
        // The casts expect every cell to hold a String, which holds for the rows that add and
        // setDataSources put in.
        return new DBConfig((String) model.getValueAt(r, 0), (String) model.getValueAt(r, 1), (String) model.getValueAt(r, 2),
                (String) model.getValueAt(r, 3));
    }

    public List<DBConfig> getDataSources() {
        List<DBConfig> list = new ArrayList<>();
        for (int r = 0; r < model.getRowCount(); r++) {
            list.add(row(r));
        }
        return list;
    }

    public void setDataSources(List<DBConfig> dataSources) {
        // Dropping all rows first keeps repeated resets from piling up duplicate entries.
        model.setRowCount(0);
        dataSources.forEach(c -> model.addRow(new Object[]{c.getName(), c.getUrl(), c.getUsername(), c.getPassword()}));
    }
}
