/*
 * A JTree over the project folder as files on disk, not the IDE's module and PSI view. Folder
 * listings are cached, so unlike the IDE's view, which follows file changes by itself, new or
 * deleted files show only after refresh or select. Every data key except IDE_VIEW is answered from
 * the first selected path alone.
 */
package standin;

import com.intellij.ide.IdeView;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;

/**
 * Part of the stand-in IDE (not an IDE class): the project view, a tree of the project folder as it
 * is on disk (folders first, .git left out). Its selection gives the IDE's data: VIRTUAL_FILE,
 * PSI_FILE and PSI_ELEMENT (the file's or the folder's PSI) and IDE_VIEW (the selected folders, or
 * the folders of the selected files). A double click opens a file in the editor.
 */
final class ProjectTree extends JTree implements DataProvider {
    private final Project project;
    private final Model model;

    ProjectTree(Project project) {
        super(new Model(new File(project.getBasePath())));
        this.project = project;
        this.model = (Model) getModel();
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                TreePath path = getPathForLocation(e.getX(), e.getY());
                if (path != null && e.isPopupTrigger() && !isPathSelected(path)) {
                    setSelectionPath(path);
                }
                if (path != null && e.getClickCount() == 2 && ((File) path.getLastPathComponent()).isFile()) {
                    FileEditorManager.getInstance(project).openFile(virtualFile((File) path.getLastPathComponent()), true);
                }
            }
        });
    }

    /** Reads the folder again, keeping the expanded folders open and the selection, as the IDE's project view does. */
    void refresh() {
        TreePath root = new TreePath(model.getRoot());
        Enumeration<TreePath> expanded = getExpandedDescendants(root);
        TreePath[] selection = getSelectionPaths();
        model.children.clear();
        model.listeners.forEach(l -> l.treeStructureChanged(new TreeModelEvent(model, root)));
        while (expanded != null && expanded.hasMoreElements()) {
            expandPath(expanded.nextElement());
        }
        setSelectionPaths(selection);
    }

    void select(VirtualFile file) {
        refresh();
        File root = (File) model.getRoot();
        TreePath path = new TreePath(root);
        for (Path name : root.toPath().relativize(Path.of(file.getPath()))) {
            path = path.pathByAddingChild(new File((File) path.getLastPathComponent(), name.toString()));
        }
        expandPath(path.getParentPath());
        setSelectionPath(path);
        scrollPathToVisible(path);
    }

    @Override
    public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        return ((File) value).getName();
    }

    @Override
    public Object getData(@NotNull String dataId) {
        VirtualFile[] files = selected().map(this::virtualFile).filter(Objects::nonNull).toArray(VirtualFile[]::new);
        if (files.length == 0) {
            return null;
        }
        PsiManager psi = PsiManager.getInstance(project);
        if (CommonDataKeys.VIRTUAL_FILE.getName().equals(dataId)) {
            return files[0];
        }
        if (CommonDataKeys.PSI_FILE.getName().equals(dataId)) {
            return files[0].isDirectory() ? null : psi.findFile(files[0]);
        }
        if (CommonDataKeys.PSI_ELEMENT.getName().equals(dataId)) {
            return files[0].isDirectory() ? psi.findDirectory(files[0]) : psi.findFile(files[0]);
        }
        if (LangDataKeys.IDE_VIEW.getName().equals(dataId)) {
            PsiDirectory[] directories = Arrays.stream(files).map(f -> f.isDirectory() ? f : f.getParent()).distinct()
                    .map(psi::findDirectory).toArray(PsiDirectory[]::new);
            return new IdeView() {
                @Override
                public PsiDirectory[] getDirectories() {
                    return directories;
                }

                @Override
                public PsiDirectory getOrChooseDirectory() {
                    // Takes the first folder without asking, where the IDE's project view lets the
                    // user choose when several folders are selected.
                    return directories[0];
                }
            };
        }
        return null;
    }

    private Stream<File> selected() {
        TreePath[] paths = getSelectionPaths();
        return paths == null ? Stream.empty() : Arrays.stream(paths).map(p -> (File) p.getLastPathComponent());
    }

    private VirtualFile virtualFile(File file) {
        return LocalFileSystem.getInstance().findFileByIoFile(file);
    }

    /** The folder's files; a folder's children are listed once, until the next refresh. */
    private static final class Model implements TreeModel {
        private final File root;
        private final Map<File, File[]> children = new HashMap<>();
        private final List<TreeModelListener> listeners = new ArrayList<>();

        Model(File root) {
            this.root = root;
        }

        private File[] children(Object parent) {
            return children.computeIfAbsent((File) parent, dir -> {
                File[] files = dir.listFiles(f -> !f.getName().equals(".git"));
                if (files == null) {
                    return new File[0];
                }
                Arrays.sort(files, Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(File::getName));
                return files;
            });
        }

        @Override
        public Object getRoot() {
            return root;
        }

        @Override
        public Object getChild(Object parent, int index) {
            return children(parent)[index];
        }

        @Override
        public int getChildCount(Object parent) {
            return children(parent).length;
        }

        @Override
        public boolean isLeaf(Object node) {
            return !((File) node).isDirectory();
        }

        @Override
        public void valueForPathChanged(TreePath path, Object newValue) {
            throw new UnsupportedOperationException("the project tree is not edited");
        }

        @Override
        public int getIndexOfChild(Object parent, Object child) {
            return Arrays.asList(children(parent)).indexOf(child);
        }

        @Override
        public void addTreeModelListener(TreeModelListener l) {
            listeners.add(l);
        }

        @Override
        public void removeTreeModelListener(TreeModelListener l) {
            listeners.remove(l);
        }
    }
}
