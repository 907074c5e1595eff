/*
 * Shows the configured environments as a read-only table of default flag, name and host, rebuilt
 * from XAPIConfig each time the model is created. It reuses the HeaderEditPanel table by
 * overriding the model, column setup, editability and toolbar. A double click or the edit button
 * opens EnvironmentDialog in edit mode, and the add and copy buttons open it in its two add modes.
 * The dialog's EnvChangeListener event makes the table reload, while delete changes the config and
 * the model directly.
 */
package com.sydetix.plugins.xquality.ui.apitool;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.Project;
import com.sydetix.plugins.xquality.action.AddEnvAction;
import com.sydetix.plugins.xquality.action.DeleteEnvAction;
import com.sydetix.plugins.xquality.action.SelectedEnvAction;
import com.sydetix.plugins.xquality.actions.CustomMenuAction;
import com.sydetix.plugins.xquality.data.ActionTypeEnum;
import com.sydetix.plugins.xquality.data.EnvState;
import com.sydetix.plugins.xquality.listeners.EnvChangeListener;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.settings.XAPIConfig;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnvironmentListTable extends HeaderEditPanel {
    private static final NotificationLogger LOG = new NotificationLogger(EnvironmentListTable.class);
    /**
     * The three column index constants below match the order of these headers.
     */
    private static final String[] COLUMN_NAMES = new String[]{"是否默认环境", "Name", "Host"};
    private static final int COLUMN_ENABLED = 0;
    private static final int COLUMN_NAME = 1;
    private static final int COLUMN_HOST = 2;

    @Override
    public final boolean isCellEditable(int row) {
        return false;
    }

    @Override
    public final void configureColumns() {
        // Only the first two columns get a fixed width of 100; the host column keeps the width the
        // base layout gives it.
        this.setColumnWidth(COLUMN_ENABLED, 100);
        this.setColumnWidth(COLUMN_NAME, 100);
    }

    public EnvironmentListTable(@NotNull Project project) {
        super(project, true);
        initTable();
        // Any environment change reloads the whole table, whatever name the event carries.
        project.getMessageBus()
                .connect()
                .subscribe(EnvChangeListener.topic,
                        new EnvChangeListener() {
                            @Override
                            public void onEnvChange(String name) {
                                reloadTable();
                            }
                        });
        table.addMouseListener(new MouseAdapter() {
            @Override
            public final void mouseClicked(MouseEvent e) {
                // Only a double click acts, and consuming the event stops a second handler on the
                // same click from opening another dialog.
                if (e.getClickCount() == 2 && !e.isConsumed()) {
                    e.consume();
                    int row = table.rowAtPoint(e.getPoint());
                    // rowAtPoint gives -1 for a click outside any row, which is ignored.
                    if (row != -1) {
                        // The name is the key for the config lookup.
                        String name = (String) table.getValueAt(row, COLUMN_NAME);
                        XAPIConfig xapiConfig = XAPIConfig.getInstance();
                        EnvState envState = xapiConfig.getEnv(name);
                        (new EnvironmentDialog(project, "edit", envState)).show();
                    }

                }
            }
        });
    }

    /**
     * Attaches the same reload subscription and double-click edit handler that the constructor
     * attaches.
     */
    private void bindListeners() {
        project.getMessageBus()
                .connect()
                .subscribe(EnvChangeListener.topic,
                        new EnvChangeListener() {
                            @Override
                            public void onEnvChange(String name) {
                                reloadTable();
                            }
                        });
        table.addMouseListener(new MouseAdapter() {
            @Override
            public final void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && !e.isConsumed()) {
                    e.consume();
                    int row = table.rowAtPoint(e.getPoint());
                    if (row != -1) {
                        String name = (String) table.getValueAt(row, COLUMN_NAME);
                        XAPIConfig xapiConfig = XAPIConfig.getInstance();
                        EnvState envState = xapiConfig.getEnv(name);
                        (new EnvironmentDialog(project, "edit", envState)).show();
                    }

                }
            }
        });
    }

    @NotNull
    @Override
    public final DefaultTableModel createTableModel() {
        XAPIConfig config = XAPIConfig.getInstance();
        Map<String, EnvState> envs = config.getEnvs();
        // One row per environment in the map's key order; for envs dev and test with test
        // selected, the rows are ["", dev, dev's host] and ["是", test, test's host].
        String[][] rowData = new String[envs.size()][];
        int i = 0;
        String selectedEnv = config.getSelectedEnv();

        for (String name : envs.keySet()) {
            rowData[i] = new String[COLUMN_NAMES.length];
            // The selected env name must be non-null here, since equals is called on it.
            if (selectedEnv.equals(name)) {
                rowData[i][COLUMN_ENABLED] = "是";
            } else {
                rowData[i][COLUMN_ENABLED] = "";
            }
            rowData[i][COLUMN_NAME] = name;
            rowData[i][COLUMN_HOST] = envs.get(name).getHost();
            ++i;
        }

        return new DefaultTableModel(rowData, COLUMN_NAMES);
    }

    @Nullable
    @Override
    protected final ActionToolbar createToolbar() {
        DefaultActionGroup group = new DefaultActionGroup();
        CustomMenuAction addProfileAction = new AddEnvAction(ActionTypeEnum.XAPI_ENVIRONMENT_ADD);
        // Opens a blank dialog with a null state, which only the addFromZero path reads safely.
        addProfileAction.handler = event -> {
            (new EnvironmentDialog(project, "addFromZero", null)).show();
        };
        group.add(addProfileAction);

        CustomMenuAction addFromCopyProfileAction = new SelectedEnvAction(ActionTypeEnum.XAPI_ENVIRONMENT_ADD_FROM_COPY);
        addFromCopyProfileAction.handler = event -> {
            DefaultTableModel model = (DefaultTableModel) table.getModel();
            int selectedRow = table.getSelectedRow();
            // getSelectedRow returns -1 when nothing is selected, and that case shows a notice
            // instead of opening a dialog.
            if (selectedRow >= 0) {
                String oldName = (String) model.getValueAt(selectedRow, COLUMN_NAME);
                // The copy dialog prefills host and headers from this state but asks for a new
                // name.
                EnvState envState = XAPIConfig.getInstance().getEnv(oldName);
                (new EnvironmentDialog(project, "addFromCopy", envState)).show();
            } else {
                LOG.showInfo("请先选择一行");
            }
        };
        group.add(addFromCopyProfileAction);

        CustomMenuAction removeProfileAction = new DeleteEnvAction(ActionTypeEnum.XAPI_ENVIRONMENT_DELETE);
        removeProfileAction.handler = event -> {
            DefaultTableModel model = (DefaultTableModel) table.getModel();
            int selectedRow = table.getSelectedRow();
            if (selectedRow >= 0) {
                String name = (String) model.getValueAt(selectedRow, COLUMN_NAME);
                // The entry is removed from the config, and the row is then removed from the model
                // by index; no EnvChangeListener event is published, so the table is not reloaded.
                XAPIConfig.getInstance().removeHost(name);
                model.removeRow(selectedRow);
            } else {
                LOG.showInfo("请先选择一行");
            }
        };
        group.add(removeProfileAction);

        CustomMenuAction editProfileAction = new SelectedEnvAction(ActionTypeEnum.XAPI_ENVIRONMENT_EDIT);
        editProfileAction.handler = event -> {
            DefaultTableModel model = (DefaultTableModel) table.getModel();
            int selectedRow = table.getSelectedRow();
            if (selectedRow >= 0) {
                String name = (String) model.getValueAt(selectedRow, COLUMN_NAME);
                XAPIConfig xapiConfig = XAPIConfig.getInstance();
                EnvState envState = xapiConfig.getEnv(name);
                (new EnvironmentDialog(project, "edit", envState)).show();
            } else {
                LOG.showInfo("请先选择一行");
            }
        };
        group.add(editProfileAction);

        // Horizontal toolbar holding the four actions in the order they were added.
        return ActionManager.getInstance().createActionToolbar("toolbar", group, true);
    }

}
