package standin;

import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsDataKeys;
import com.intellij.openapi.vcs.VcsKey;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcs.log.CommitId;
import com.intellij.vcs.log.VcsLog;
import com.intellij.vcs.log.VcsLogDataKeys;
import com.intellij.vcs.log.impl.HashImpl;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.jetbrains.annotations.NotNull;

/**
 * Part of the stand-in IDE (not an IDE class): the Git log, the commits of the project folder's
 * repository from HEAD back, read with JGit. It is the VcsLog of its data context (VCS_LOG, with
 * the selected commits, and VCS, Git).
 */
final class GitLogPanel extends JTable implements VcsLog, DataProvider {
    private static final VcsKey GIT = new VcsKey("Git");
    private final Project project;
    private final List<RevCommit> commits = new ArrayList<>();
    private final DefaultTableModel model = new DefaultTableModel(new Object[] {"Commit", "Author", "Date", "Message"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private VirtualFile root;

    GitLogPanel(Project project) {
        this.project = project;
        setModel(model);
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int row = rowAtPoint(e.getPoint());
                if (e.isPopupTrigger() && row >= 0 && !isRowSelected(row)) {
                    setRowSelectionInterval(row, row);
                }
            }
        });
        refresh();
    }

    /** Reads the commits again; the selected ones stay selected. */
    void refresh() {
        List<String> selected = getSelectedCommits().stream().map(c -> c.getHash().asString()).toList();
        commits.clear();
        model.setRowCount(0);
        FileRepositoryBuilder builder = new FileRepositoryBuilder().findGitDir(new File(project.getBasePath()));
        if (builder.getGitDir() != null) {
            try (Repository repository = builder.build(); Git git = new Git(repository)) {
                root = LocalFileSystem.getInstance().findFileByIoFile(repository.getWorkTree());
                // With no start commit given, git.log() walks back from HEAD only. The IDE's Git
                // log shows the commits of all branches by default, so commits that only other
                // branches reach never appear or get selected here.
                git.log().call().forEach(commits::add);
            } catch (NoHeadException e) {
                // a repository without commits yet
            } catch (IOException | GitAPIException e) {
                throw new IllegalStateException("cannot read the Git log of " + project.getBasePath(), e);
            }
        }
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (RevCommit commit : commits) {
            model.addRow(new Object[] {commit.getName().substring(0, 8), commit.getAuthorIdent().getName(),
                    date.format(commit.getAuthorIdent().getWhen()), commit.getShortMessage()});
        }
        select(selected);
    }

    /** Selects the commits given by full hashes or prefixes. */
    void select(Collection<String> hashes) {
        clearSelection();
        for (int row = 0; row < commits.size(); row++) {
            String name = commits.get(row).getName();
            if (hashes.stream().anyMatch(name::startsWith)) {
                addRowSelectionInterval(row, row);
            }
        }
    }

    @Override
    public @NotNull List<CommitId> getSelectedCommits() {
        return Arrays.stream(getSelectedRows())
                .mapToObj(row -> new CommitId(HashImpl.build(commits.get(row).getName()), root)).toList();
    }

    @Override
    public Object getData(@NotNull String dataId) {
        if (root == null) {
            return null;
        }
        // Only VCS_LOG and VCS are answered, and no key at all while no repository was found. The
        // IDE's log answers more log keys, which give null here.
        return VcsLogDataKeys.VCS_LOG.getName().equals(dataId) ? this : VcsDataKeys.VCS.getName().equals(dataId) ? GIT : null;
    }
}
