/*
 * Only Git is seen here, found by walking up from the file's path, and the file is always compared
 * with HEAD; the IDE's class asks whichever version control the project has set up for the file.
 */
package com.intellij.codeInsight.actions;

import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.ChangedRangesInfo;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.diff.DiffAlgorithm;
import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import standin.Services;

/**
 * Stand-in for the IntelliJ IDE's VcsFacade: the text ranges of a file changed against its Git
 * HEAD version, from a line diff (JGit) of the HEAD text and the current text.
 */
public class VcsFacade {
    public static VcsFacade getInstance() {
        return Services.app(VcsFacade.class, VcsFacade::new);
    }

    /**
     * Null when the file is not in a Git repository. A file HEAD lacks is all inserted; a deleted
     * block gives an empty range where it was.
     */
    public @Nullable ChangedRangesInfo getChangedRangesInfo(@NotNull PsiFile file) {
        VirtualFile virtualFile = file.getVirtualFile();
        FileRepositoryBuilder builder = virtualFile == null ? null : new FileRepositoryBuilder().findGitDir(new File(virtualFile.getPath()));
        if (builder == null || builder.getGitDir() == null) {
            return null;
        }
        String text = file.getText();
        try (Repository repository = builder.build()) {
            String path = repository.getWorkTree().toPath().relativize(new File(virtualFile.getPath()).toPath()).toString().replace(File.separatorChar, '/');
            byte[] head = readHead(repository, path);
            if (head == null) {
                List<TextRange> all = List.of(new TextRange(0, text.length()));
                return new ChangedRangesInfo(all, all);
            }
            List<Edit> edits = DiffAlgorithm.getAlgorithm(DiffAlgorithm.SupportedAlgorithm.HISTOGRAM).diff(RawTextComparator.DEFAULT,
                    new RawText(head), new RawText(text.getBytes(StandardCharsets.UTF_8)));
            List<TextRange> inserted = new ArrayList<>();
            List<TextRange> changed = new ArrayList<>();
            for (Edit edit : edits) {
                TextRange range = new TextRange(lineStart(text, edit.getBeginB()), lineStart(text, edit.getEndB()));
                changed.add(range);
                if (edit.getType() == Edit.Type.INSERT) {
                    inserted.add(range);
                }
            }
            return new ChangedRangesInfo(changed, inserted);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] readHead(Repository repository, String path) throws IOException {
        ObjectId head = repository.resolve("HEAD");
        if (head == null) {
            return null;
        }
        try (RevWalk walk = new RevWalk(repository)) {
            RevCommit commit = walk.parseCommit(head);
            try (TreeWalk tree = TreeWalk.forPath(repository, path, commit.getTree())) {
                return tree == null ? null : repository.open(tree.getObjectId(0)).getBytes();
            }
        }
    }

    /** Offset where the given (0-based) line starts; the text length past the last line. */
    private static int lineStart(String text, int line) {
        int offset = 0;
        for (int i = 0; i < line; i++) {
            offset = text.indexOf('\n', offset) + 1;
            if (offset == 0) {
                return text.length();
            }
        }
        return offset;
    }
}
