package com.sydetix.plugins.xquality.ui.apitool;

import com.intellij.openapi.project.Project;
import com.intellij.ui.tabs.TabInfo;
import com.sydetix.plugins.xquality.data.HeaderState;
import com.sydetix.plugins.xquality.settings.XAPIConfig;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Request half of the requester: tabs for headers, query parameters, body and the example the AI
 * generates a request from; below them the case alias and the response status.
 */
public class RequestParamsPanel extends JPanel {
    final KeyValueEditor headerEditor;
    final KeyValueEditor paramEditor;
    final CellEditorPanel bodyEditor;
    final JComboBox<ResponseFileType> bodyTypeBox = new JComboBox<>(ResponseFileType.values());
    final JTextArea exampleField = new JTextArea();
    final JTextField aliasField = new JTextField(20);
    final JLabel statusLabel = new JLabel();
    final FooterPanel footerPanel = new FooterPanel();
    final TabInfo headerTab;
    final TabInfo paramTab;
    final TabInfo bodyTab;

    public RequestParamsPanel(Project project) {
        super(new BorderLayout());
        headerEditor = new KeyValueEditor(project);
        paramEditor = new KeyValueEditor(project);
        bodyEditor = new CellEditorPanel(project);
        bodyTypeBox.addItemListener(event -> bodyEditor.setFileType((ResponseFileType) bodyTypeBox.getSelectedItem()));
        JPanel body = new JPanel(new BorderLayout());
        body.add(bodyTypeBox, BorderLayout.NORTH);
        body.add(bodyEditor, BorderLayout.CENTER);
        headerTab = new TabInfo(headerEditor);
        paramTab = new TabInfo(paramEditor);
        bodyTab = new TabInfo(body);
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Headers", headerTab.getComponent());
        tabs.addTab("Params", paramTab.getComponent());
        tabs.addTab("Body", bodyTab.getComponent());
        tabs.addTab("AI示例", new JScrollPane(exampleField));
        add(tabs, BorderLayout.CENTER);
        add(footerPanel, BorderLayout.SOUTH);
        clear();
    }

    /**
     * Back to a fresh request: the selected environment's headers, no parameters, an empty plain
     * body, no alias and no status.
     */
    void clear() {
        headerEditor.setHeaders(XAPIConfig.getInstance().getHeaders());
        paramEditor.setParams(null);
        bodyTypeBox.setSelectedItem(ResponseFileType.PLAIN_TEXT);
        bodyEditor.setContent("", ResponseFileType.PLAIN_TEXT);
        aliasField.setText("");
        footerPanel.reset();
    }

    /**
     * Alias field and response status.
     */
    final class FooterPanel extends JPanel {
        FooterPanel() {
            super(new FlowLayout(FlowLayout.LEFT));
            add(new JLabel("别名"));
            add(aliasField);
            add(statusLabel);
        }

        /** Clears the status of the previous response. */
        void reset() {
            statusLabel.setText("");
        }
    }

    /**
     * A header table read back as a map of its enabled rows, in row order; it serves the header
     * and the parameter tab.
     */
    static final class KeyValueEditor extends JPanel {
        private final HeaderEditPanel rows;

        KeyValueEditor(Project project) {
            super(new BorderLayout());
            rows = new HeaderEditPanel(project, true, null);
            add(rows, BorderLayout.CENTER);
        }

        void setHeaders(List<HeaderState> headers) {
            rows.setHeaders(headers);
        }

        Map<String, String> getHeaders() {
            Map<String, String> map = new LinkedHashMap<>();
            for (HeaderState header : rows.getHeaders()) {
                if (header.isEnable()) {
                    map.put(header.getKey(), header.getValue());
                }
            }
            return map;
        }

        void setParams(List<HeaderState> params) {
            setHeaders(params);
        }

        Map<String, String> getParams() {
            return getHeaders();
        }
    }
}
