/*
 * Shows a list of HeaderState rows in a JTable and reads them back as new HeaderState objects. The
 * list kept in headers feeds createTableModel, which copies it into a fresh model, so initTable
 * and reloadTable both draw from it. Edits live only in the model until getHeaders reads them out.
 * A subclass using the two-argument constructor must call initTable itself, because table and
 * toolbar stay null until then. The remove action and getHeaders first commit any cell that is
 * still being edited.
 */
package com.sydetix.plugins.xquality.ui.apitool;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.Project;
import com.sydetix.plugins.xquality.action.AddEnvAction;
import com.sydetix.plugins.xquality.action.DeleteEnvAction;
import com.sydetix.plugins.xquality.actions.CustomMenuAction;
import com.sydetix.plugins.xquality.data.HeaderState;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.lang3.StringUtils;

/**
 * Editable table of headers (enabled, key, value), with a toolbar to add and remove rows.
 * Subclasses show other rows by overriding createTableModel, isCellEditable, configureColumns and
 * createToolbar.
 */
public class HeaderEditPanel extends JPanel {
    private static final String[] COLUMN_NAMES = new String[]{"启用", "Key", "Value"};
    protected final Project project;
    private final boolean withToolbar;
    /**
     * Source of rows for createTableModel; setRows keeps it non-null, and table edits never write
     * back into it.
     */
    private List<HeaderState> headers = new ArrayList<>();
    protected JTable table;
    protected ActionToolbar toolbar;

    /**
     * Builds nothing yet: the subclass calls initTable once it is ready. withToolbar puts the
     * toolbar above the table.
     */
    public HeaderEditPanel(Project project, boolean withToolbar) {
        super(new BorderLayout());
        this.project = project;
        this.withToolbar = withToolbar;
    }

    /**
     * The given list is only read; getHeaders hands back new objects.
     */
    public HeaderEditPanel(Project project, boolean withToolbar, List<HeaderState> headers) {
        this(project, withToolbar);
        setRows(headers);
        initTable();
    }

    protected final void initTable() {
        // The anonymous JTable sends editability through the one-argument hook and ignores the
        // column index, so a subclass can only lock whole rows.
        table = new JTable(createTableModel()) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return HeaderEditPanel.this.isCellEditable(row);
            }
        };
        configureColumns();
        add(new JScrollPane(table), BorderLayout.CENTER);
        if (withToolbar) {
            toolbar = createToolbar();
            // The panel is given to the toolbar as the target component its actions are updated
            // against.
            toolbar.setTargetComponent(this);
            add(toolbar.getComponent(), BorderLayout.NORTH);
        }
    }

    protected boolean isCellEditable(int row) {
        return true;
    }

    protected void configureColumns() {
        setColumnWidth(0, 50);
    }

    protected final void setColumnWidth(int column, int width) {
        table.getColumnModel().getColumn(column).setPreferredWidth(width);
    }

    protected DefaultTableModel createTableModel() {
        DefaultTableModel model = new DefaultTableModel(COLUMN_NAMES, 0) {
            @Override
            public Class<?> getColumnClass(int column) {
                // Column 0 reports Boolean so JTable draws and edits it as a checkbox; the other
                // columns are plain text.
                return column == 0 ? Boolean.class : String.class;
            }
        };
        for (HeaderState header : headers) {
            model.addRow(new Object[]{header.isEnable(), header.getKey(), header.getValue()});
        }
        return model;
    }

    protected ActionToolbar createToolbar() {
        DefaultActionGroup group = new DefaultActionGroup();
        CustomMenuAction addAction = new AddEnvAction("新增");
        // New rows start enabled with an empty key, so getHeaders skips them until a key is typed.
        addAction.handler = event -> ((DefaultTableModel) table.getModel()).addRow(new Object[]{true, "", ""});
        group.add(addAction);
        CustomMenuAction removeAction = new DeleteEnvAction("删除");
        removeAction.handler = event -> {
            // Commits a pending edit first, so the typed value lands in its own row before the
            // rows shift.
            stopEditing();
            int row = table.getSelectedRow();
            // With nothing selected getSelectedRow returns -1, and the click does nothing.
            if (row >= 0) {
                ((DefaultTableModel) table.getModel()).removeRow(row);
            }
        };
        group.add(removeAction);
        return ActionManager.getInstance().createActionToolbar("toolbar", group, true);
    }

    /**
     * Rebuilds the rows from createTableModel.
     */
    public void reloadTable() {
        table.setModel(createTableModel());
        // Setting a new model rebuilds the table's columns, which drops their widths, so the
        // widths are applied again.
        configureColumns();
    }

    /**
     * Replaces the rows; null shows none.
     */
    public void setHeaders(List<HeaderState> headers) {
        setRows(headers);
        reloadTable();
    }

    /**
     * New HeaderState objects for the rows with a key, a cell still being edited included. Empty
     * values become "".
     */
    public List<HeaderState> getHeaders() {
        // Text still in an open cell editor is not yet in the model; committing it here keeps it
        // in the result.
        stopEditing();
        List<HeaderState> list = new ArrayList<>();
        TableModel model = table.getModel();
        for (int i = 0; i < model.getRowCount(); i++) {
            String key = (String) model.getValueAt(i, 1);
            // Rows whose key is null, empty or only whitespace are dropped; a key of " Accept " is
            // kept as "Accept".
            if (StringUtils.isNotBlank(key)) {
                // Only Boolean.TRUE counts as enabled, so a null cell reads as disabled.
                list.add(new HeaderState(Boolean.TRUE.equals(model.getValueAt(i, 0)), key.trim(),
                        Objects.toString(model.getValueAt(i, 2), "")));
            }
        }
        return list;
    }

    private void setRows(List<HeaderState> headers) {
        // Null becomes an empty list, so createTableModel can loop over it without a check.
        this.headers = headers == null ? new ArrayList<>() : headers;
    }

    private void stopEditing() {
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
    }
}
