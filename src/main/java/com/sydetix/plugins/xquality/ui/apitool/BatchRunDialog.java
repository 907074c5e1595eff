package com.sydetix.plugins.xquality.ui.apitool;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.JBSplitter;
import com.sydetix.plugins.xquality.data.CurlEntity;

import java.awt.Dimension;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;

/**
 * Runs the cases of a folder as soon as it opens and shows one result row each; the response of
 * the selected row is shown in full below the grid.
 */
public class BatchRunDialog extends DialogWrapper {
    private final JBSplitter splitter = new JBSplitter(true, BatchRunDialog.class.getName(), 0.6f);

    public BatchRunDialog(Project project, List<CurlEntity> cases) {
        super(project, true);
        ResultTable grid = new ResultTable(project);
        grid.setCases(cases);
        CellEditorPanel response = new CellEditorPanel(project);
        grid.table.getSelectionModel().addListSelectionListener(event -> {
            int row = grid.table.getSelectedRow();
            if (row >= 0) {
                response.setText(Objects.toString(grid.table.getValueAt(row, ResultTable.RESPONSE_COLUMN), ""));
            }
        });
        splitter.setFirstComponent(grid);
        splitter.setSecondComponent(response);
        splitter.setPreferredSize(new Dimension(900, 600));
        setTitle("批量执行");
        init();
        grid.runAll();
    }

    @Override
    protected JComponent createCenterPanel() {
        return splitter;
    }
}
