/*
 * Builds a tool-window panel that stacks a result grid above a response editor in one splitter.
 * The constructor creates the grid first and then the response panel, which assigns the editor
 * field. The two toolbar actions in the lower strip read the grid and editor only when clicked, so
 * they always see current values. One action opens the editor text in a larger dialog. The other
 * copies that text into the grid cell that is selected, after the user confirms.
 */
package com.sydetix.plugins.xquality.ui.apitool;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.intellij.ui.JBSplitter;
import com.intellij.util.ui.JBUI;
import com.sydetix.plugins.xquality.actions.CustomMenuAction;
import com.sydetix.plugins.xquality.data.ActionTypeEnum;
import com.sydetix.plugins.xquality.log.NotificationLogger;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.jetbrains.annotations.NotNull;

/**
 * 工具栏窗口 响应内容面板
 *
 */
@EqualsAndHashCode(callSuper = true)
public class APICurlResultPanel extends SimpleToolWindowPanel {

    private final static NotificationLogger logger = new NotificationLogger(APICurlResultPanel.class);
    private final Project project;

    @Getter(AccessLevel.PRIVATE)
    private ResultTable grid;

    @Getter(AccessLevel.PRIVATE)
    CellEditorPanel editor;

    private final JLabel label = new JLabel();

    public APICurlResultPanel(Project project) {
        super(true, true);
        this.project = project;
        this.grid = new ResultTable(project);
        // The widths run top, left, bottom, right, so only a 1px bottom line separates the grid's
        // toolbar from its rows.
        grid.toolbar.getComponent().setBorder(JBUI.Borders.customLine(BorderColors.TOOLBAR_LINE, 0, 0, 1, 0));
        // The first argument makes the split vertical, so the grid sits on top and the response
        // panel below. The split starts at half each, and the class-name string is the key the
        // splitter keeps its proportion under.
        JBSplitter splitter = new JBSplitter(true, Window.class.getName(), 0.5f);
        splitter.setFirstComponent(grid);
        // This call also assigns the editor field, which both action handlers depend on.
        splitter.setSecondComponent(createRespondPanel(project));
        setContent(splitter);
    }

    @NotNull
    private JPanel createRespondPanel(@NotNull Project project) {
        JPanel rightPanel = new JPanel(new BorderLayout());
        rightPanel.setPreferredSize(new Dimension(850, 420));
        // Draws a 3px line on the left edge only.
        rightPanel.setBorder(JBUI.Borders.customLine(BorderColors.PANEL_LINE, 0, 3, 0, 0));
        editor = new CellEditorPanel(project);
        rightPanel.add(editor, BorderLayout.CENTER);
        DefaultActionGroup group = new DefaultActionGroup();
        ActionToolbar toolBar = ActionManager.getInstance().createActionToolbar("编辑单元格", group, true);
        ActionToolbarImpl toolBarImpl = (ActionToolbarImpl) toolBar.getComponent();
        // Stops the toolbar from reserving room for an overflow popup icon, so it takes only the
        // width of its actions.
        toolBarImpl.setReservePlaceAutoPopupIcon(false);
        // Makes the editor the data-context source for actions run from this toolbar.
        toolBarImpl.setTargetComponent(editor);

        CustomMenuAction editWindowAction = new CustomMenuAction(ActionTypeEnum.XAPI_RESULT_EDIT_DIALOG);
        // The file type and text are read at click time, so the dialog opens with whatever the
        // editor holds then.
        editWindowAction.handler = event -> new EditDialog(project, "展开编辑框", editor.getFileType(), editor.getText()).show();
        group.add(editWindowAction);

        CustomMenuAction loadToCellAction = new CustomMenuAction(ActionTypeEnum.XAPI_RESULT_LOAD_TO_CELL);
        loadToCellAction.handler = event -> {
            int row = grid.selectedRow;
            int col = grid.selectedColumn;
            // A value of -1 means no row or column is selected, so the user gets a notice and
            // nothing is written.
            if (row == -1 || col == -1) {
                logger.showInfo("请先选择要保存到的单元格");
                return;
            }
            // Only YES writes the cell; NO or closing the dialog leaves the grid unchanged.
            if (JOptionPane.showConfirmDialog(grid, "确认保存该值到对应的单元格?", "保存确认", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
                grid.updateCell(row, col, editor.getText());
            }
        };
        group.add(loadToCellAction);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(label, BorderLayout.WEST);
        panel.add(toolBarImpl, BorderLayout.EAST);
        rightPanel.add(panel, BorderLayout.SOUTH);
        return rightPanel;
    }

}
