package com.sydetix.plugins.xquality.data;

import com.intellij.ui.table.JBTable;

import java.awt.event.HierarchyEvent;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JViewport;
import javax.swing.table.AbstractTableModel;

/**
 * The rows of a query, read a page at a time. Columns are named by their labels (the query's
 * aliases).
 */
public class ResultSetTableModel extends AbstractTableModel {
    private final Connection connection;
    private final String sql;
    /** Read the next page when the table is scrolled to its end. */
    private final boolean fetchOnScroll;
    private final int pageSize;
    private final int start;
    private final List<String> columns = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();
    private ResultSet resultSet;
    private boolean exhausted;

    public ResultSetTableModel(Connection connection, String sql, boolean fetchOnScroll, int pageSize, int start) {
        this.connection = connection;
        this.sql = sql;
        this.fetchOnScroll = fetchOnScroll;
        this.pageSize = pageSize;
        this.start = start;
    }

    /**
     * Runs the query and skips the first start rows. A SQLException is rethrown unchecked.
     */
    public void execute() {
        try {
            resultSet = connection.createStatement().executeQuery(sql);
            ResultSetMetaData meta = resultSet.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                columns.add(meta.getColumnLabel(i));
            }
            for (int i = 0; i < start && resultSet.next(); i++) {
            }
            fireTableStructureChanged();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the next page of rows, if any are left.
     */
    public void fetch() {
        try {
            int first = rows.size();
            while (!exhausted && rows.size() - first < pageSize) {
                if (!resultSet.next()) {
                    exhausted = true;
                    break;
                }
                Object[] row = new Object[columns.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = resultSet.getObject(i + 1);
                }
                rows.add(row);
            }
            if (rows.size() > first) {
                fireTableRowsInserted(first, rows.size() - 1);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A table on this model; with fetchOnScroll, scrolling it to the end reads the next page.
     */
    public JBTable getTable() {
        JBTable table = new JBTable(this);
        if (fetchOnScroll) {
            table.addHierarchyListener(e -> {
                if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0 && e.getChanged() == table && table.getParent() instanceof JViewport) {
                    JViewport viewport = (JViewport) table.getParent();
                    viewport.addChangeListener(c -> {
                        if (viewport.getViewRect().getMaxY() >= table.getHeight() && !exhausted) {
                            fetch();
                        }
                    });
                }
            });
        }
        return table;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public String getColumnName(int column) {
        return columns.get(column);
    }

    /**
     * Null for a row outside the table, e.g. -1 when nothing is selected.
     */
    @Override
    public Object getValueAt(int row, int column) {
        return row < 0 || row >= rows.size() ? null : rows.get(row)[column];
    }
}
