package standin;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.VcsDataKeys;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vcs.ui.Refreshable;

import java.awt.BorderLayout;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

import org.jetbrains.annotations.NotNull;

/**
 * Part of the stand-in IDE (not an IDE class): the commit panel, a commit message box under the
 * toolbar of the IDE's Vcs.MessageActionGroup, and the working tree's changes with a check box each
 * (new changes come ticked). Its data context gives it as the CheckinProjectPanel (PANEL_KEY) and
 * as the COMMIT_MESSAGE_CONTROL.
 */
public final class CommitPanelHost extends JPanel implements CheckinProjectPanel, DataProvider {
    private final Project project;
    private final JTextArea message = new JTextArea(4, 60);
    private final List<Change> changes = new ArrayList<>();
    private final Set<String> unticked = new HashSet<>();
    private final DefaultTableModel model = new DefaultTableModel(new Object[] {"", "Change"}, 0) {
        @Override
        public Class<?> getColumnClass(int column) {
            return column == 0 ? Boolean.class : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return column == 0;
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            super.setValueAt(value, row, column);
            if (Boolean.TRUE.equals(value)) {
                unticked.remove(path(changes.get(row)));
            } else {
                unticked.add(path(changes.get(row)));
            }
        }
    };

    CommitPanelHost(Project project) {
        super(new BorderLayout());
        this.project = project;
        ActionToolbar toolbar = ActionManager.getInstance().createActionToolbar("Vcs.MessageActionGroup",
                (ActionGroup) ActionManager.getInstance().getAction("Vcs.MessageActionGroup"), true);
        toolbar.setTargetComponent(this);
        JTable table = new JTable(model);
        table.getColumnModel().getColumn(0).setMaxWidth(30);
        JPanel top = new JPanel(new BorderLayout());
        top.add(toolbar.getComponent(), BorderLayout.NORTH);
        top.add(new JScrollPane(message), BorderLayout.CENTER);
        add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, new JScrollPane(table)), BorderLayout.CENTER);
        refresh();
    }

    /** Reads the working tree's changes again; the ticks stay as they were. */
    @Override
    public void refresh() {
        changes.clear();
        changes.addAll(ChangeListManager.getInstance(project).getAllChanges());
        model.setRowCount(0);
        for (Change change : changes) {
            model.addRow(new Object[] {!unticked.contains(path(change)), change.getType() + " "
                    + Path.of(project.getBasePath()).relativize(Path.of(path(change)))});
        }
    }

    /** Ticks or unticks the change of the file (relative to the project folder), as a click on its box does. */
    public void tick(String relativePath, boolean included) {
        for (int row = 0; row < changes.size(); row++) {
            if (Path.of(path(changes.get(row))).equals(Path.of(project.getBasePath(), relativePath))) {
                model.setValueAt(included, row, 0);
            }
        }
    }

    private static String path(Change change) {
        return change.getAfterPath() != null ? change.getAfterPath() : change.getBeforePath();
    }

    @Override
    public @NotNull Project getProject() {
        return project;
    }

    @Override
    public @NotNull Collection<Change> getSelectedChanges() {
        return changes.stream().filter(c -> !unticked.contains(path(c))).toList();
    }

    @Override
    public @NotNull Collection<File> getFiles() {
        return getSelectedChanges().stream().map(c -> new File(path(c))).toList();
    }

    @Override
    public @NotNull String getCommitMessage() {
        return message.getText();
    }

    @Override
    public void setCommitMessage(String text) {
        message.setText(text);
    }

    @Override
    public Object getData(@NotNull String dataId) {
        // Only the panel itself is answered, under PANEL_KEY and COMMIT_MESSAGE_CONTROL; any other
        // key gives null. The IDE's commit view also answers further keys, such as the selected
        // changes, so an action that reads those finds nothing here.
        return Refreshable.PANEL_KEY.getName().equals(dataId) || VcsDataKeys.COMMIT_MESSAGE_CONTROL.getName().equals(dataId) ? this : null;
    }
}
