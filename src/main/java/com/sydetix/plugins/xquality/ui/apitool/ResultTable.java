/*
 * Lists curl cases in a table and runs them against the selected environment. setCases copies the
 * non-null entries into cases, so index i of cases matches table row i, and column 0 shows i + 1.
 * runAll sends a copy of each case through CurlUtils and writes the result into that row on the
 * Swing thread when its future completes. One listener on both the row and the column selection
 * models keeps selectedRow and selectedColumn in step with the chosen cell, and both are -1 when
 * no cell is selected.
 */
package com.sydetix.plugins.xquality.ui.apitool;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.Project;
import com.sydetix.plugins.xquality.actions.CustomMenuAction;
import com.sydetix.plugins.xquality.code.Icons;
import com.sydetix.plugins.xquality.data.CurlEntity;
import com.sydetix.plugins.xquality.data.CurlRequest;
import com.sydetix.plugins.xquality.data.EnvState;
import com.sydetix.plugins.xquality.data.ExecuteStatusEnum;
import com.sydetix.plugins.xquality.services.CurlUtils;
import com.sydetix.plugins.xquality.settings.XAPIConfig;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.lang3.StringUtils;

/**
 * Grid of curl cases with the result of their last run: status, HTTP code, time and response.
 * The toolbar runs them all; the selected cell is kept in selectedRow and selectedColumn.
 */
public class ResultTable extends JPanel {
    /**
     * Index of "响应", the eighth entry of COLUMN_NAMES, where the response body or error text is
     * written.
     */
    static final int RESPONSE_COLUMN = 7;
    private static final String[] COLUMN_NAMES = {"#", "用例", "方法", "URL", "状态", "状态码", "耗时(ms)", "响应"};
    private final DefaultTableModel model = new DefaultTableModel(COLUMN_NAMES, 0);
    /**
     * Runs parallel to the model's rows: cases.get(i) is the case shown in row i.
     */
    private final List<CurlEntity> cases = new ArrayList<>();
    final JTable table = new JTable(model);
    final ActionToolbar toolbar;
    int selectedRow = -1;
    int selectedColumn = -1;

    public ResultTable(Project project) {
        super(new BorderLayout());
        table.setCellSelectionEnabled(true);
        ListSelectionListener selection = event -> {
            selectedRow = table.getSelectedRow();
            selectedColumn = table.getSelectedColumn();
        };
        // Listening on both models catches a move within a row, where only the column changes, as
        // well as a move within a column, where only the row changes.
        table.getSelectionModel().addListSelectionListener(selection);
        table.getColumnModel().getSelectionModel().addListSelectionListener(selection);
        DefaultActionGroup group = new DefaultActionGroup();
        CustomMenuAction runAction = new CustomMenuAction("全部执行", "", Icons.runAll);
        runAction.handler = event -> runAll();
        group.add(runAction);
        toolbar = ActionManager.getInstance().createActionToolbar("toolbar", group, true);
        toolbar.setTargetComponent(this);
        add(toolbar.getComponent(), BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    /**
     * One row per case, each waiting to run; null entries (folders) are left out.
     */
    void setCases(List<CurlEntity> list) {
        cases.clear();
        // Rows and cases are cleared together so their indices stay aligned.
        model.setRowCount(0);
        for (CurlEntity entity : list) {
            if (entity != null) {
                cases.add(entity);
                // cases.size() right after the add gives a 1-based number that counts only kept
                // entries: for [a, null, b], b is shown as 2.
                model.addRow(new Object[]{cases.size(), entity.getComment(), entity.getMethod(), entity.getUrl(),
                        ExecuteStatusEnum.TODO.getDesc(), "", "", ""});
            }
        }
    }

    void updateCell(int row, int column, String value) {
        model.setValueAt(value, row, column);
    }

    /**
     * Sends every case at once. A relative URL goes to the selected environment's host, whose
     * headers are added; the cases themselves stay unchanged. Each row is filled in when its
     * answer arrives: success needs a 2xx code and no error.
     */
    void runAll() {
        EnvState env = XAPIConfig.getInstance().getSelectedEnvState();
        for (int i = 0; i < cases.size(); i++) {
            CurlEntity source = cases.get(i);
            CurlEntity entity = new CurlEntity();
            entity.setMethod(source.getMethod());
            entity.setUrl(source.getUrl());
            // The header map is copied, so environment headers added by applyEnvState go into the
            // copy and leave the stored case's map untouched.
            entity.setHeaders(source.getHeaders() == null ? new HashMap<>() : new HashMap<>(source.getHeaders()));
            entity.setGetParams(source.getGetParams());
            entity.setBody(source.getBody());
            CurlUtils.applyEnvState(entity, env);
            CurlRequest request = new CurlRequest();
            request.setCurlEntity(entity);
            request.setRowIndex(i + 1);
            request.setRowCount(cases.size());
            // A final copy of i for the lambda, which runs after the loop has moved on.
            int row = i;
            updateCell(row, 4, "执行中");
            // The future may complete off the Swing thread, so invokeLater moves the table writes
            // onto it.
            CurlUtils.sendCurlRequest(request).thenAccept(response -> SwingUtilities.invokeLater(() -> {
                // A missing code counts as 0, which is below 200 and so marks the row as failed.
                int code = response.getCode() == null ? 0 : response.getCode();
                boolean error = StringUtils.isNotEmpty(response.getErrorMsg());
                // For example, 204 with no error message is a success, while 302, 500, or 200 with
                // an error message are failures.
                boolean failed = error || code < 200 || code >= 300;
                updateCell(row, 4, (failed ? ExecuteStatusEnum.FAIL : ExecuteStatusEnum.SUCCESS).getDesc());
                updateCell(row, 5, String.valueOf(code));
                updateCell(row, 6, Objects.toString(response.getCostTime(), ""));
                // On error the message replaces the body, so the response column shows why the
                // call failed.
                updateCell(row, RESPONSE_COLUMN, error ? response.getErrorMsg() : response.getResponseBody());
            }));
        }
    }
}
