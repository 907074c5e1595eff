package com.sydetix.plugins.xquality.data;

import com.intellij.ui.table.JBTable;

import java.awt.Dimension;
import java.util.Arrays;

import javax.swing.table.DefaultTableModel;

import org.apache.commons.lang3.StringUtils;

/**
 * The permission config rows of the API endpoints a scan found, as
 * {@link ReferenceResult#getAPIPermissionConfigFormat()} writes them: its header line gives the
 * columns and every further line a row (an empty result shows its not-found notice).
 */
public class APIPermissionConfigTable {
    private final JBTable table;

    /**
     * hGap and vGap are the space between cells.
     */
    public APIPermissionConfigTable(ReferenceResult result, int hGap, int vGap) {
        String[] lines = result.getAPIPermissionConfigFormat().split("\n");
        DefaultTableModel model = new DefaultTableModel(cells(lines[0]), 0);
        for (int i = 1; i < lines.length; i++) {
            model.addRow(cells(lines[i]));
        }
        table = new JBTable(model);
        table.setIntercellSpacing(new Dimension(hGap, vGap));
        table.setRowHeight(table.getRowHeight() + vGap);
    }

    private static Object[] cells(String line) {
        return Arrays.stream(StringUtils.strip(line, "|").split("\\|", -1)).map(String::trim).toArray();
    }

    public JBTable getTable() {
        return table;
    }
}
