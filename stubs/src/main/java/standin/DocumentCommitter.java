package standin;

import com.intellij.lang.FileASTNode;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.pom.PomModel;
import com.intellij.pom.PomModelAspect;
import com.intellij.pom.PomTransaction;
import com.intellij.pom.tree.TreeAspect;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.BlockSupportImpl;
import com.intellij.psi.impl.BooleanRunnable;
import com.intellij.psi.impl.DiffLog;
import com.intellij.psi.impl.DocumentCommitProcessor;
import com.intellij.psi.impl.PsiDocumentManagerBase;
import com.intellij.psi.impl.PsiManagerEx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Part of the stand-in IDE (not an IDE class): commits a document to its PSI as the IDE's commit
 * thread does. The file is reparsed from the document's text, the difference is applied to the PSI
 * tree and the document manager finishes the commit. The core's own processor did nothing, so the
 * PSI never followed an edited document. {@link Pom} is the PomModel that applies such PSI changes.
 */
final class DocumentCommitter implements DocumentCommitProcessor {
    private static final Method FINISH;

    static {
        try {
            FINISH = PsiDocumentManagerBase.class.getDeclaredMethod("finishCommitInWriteAction",
                    Document.class, List.class, List.class, boolean.class);
            FINISH.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public void commitSynchronously(Document document, Project project, PsiFile psiFile) {
        FileASTNode node = psiFile.getNode();
        CharSequence committed = node.getChars();
        DiffLog log = BlockSupportImpl.reparse(psiFile, node, new TextRange(0, committed.length()),
                document.getImmutableCharSequence(), new EmptyProgressIndicator(), committed).log;
        BooleanRunnable apply = () -> {
            log.doActualPsiChange(psiFile);
            return true;
        };
        try {
            FINISH.invoke(PsiDocumentManager.getInstance(project), document, List.of(apply), List.of(), true);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        }
    }

    /** The IDE commits in the background and finishes on the EDT; here the whole commit runs there. */
    @Override
    public void commitAsynchronously(Project project, PsiDocumentManagerBase documentManager, Document document, Object reason,
                                     ModalityState modality, List<FileViewProvider> cachedViewProviders) {
        ApplicationManager.getApplication().invokeLater(() -> documentManager.commitDocument(document), modality);
    }

    /**
     * The project's PomModel (the core's PomModelImpl cannot be built): runs a PSI change as a
     * change of the physical PSI, so its caches and modification count follow it.
     */
    static final class Pom extends UserDataHolderBase implements PomModel {
        private final Project project;
        private final TreeAspect treeAspect = new TreeAspect();

        Pom(Project project) {
            this.project = project;
        }

        @Override
        public <T extends PomModelAspect> T getModelAspect(Class<T> aspect) {
            return aspect.isInstance(treeAspect) ? aspect.cast(treeAspect) : null;
        }

        @Override
        public void runTransaction(PomTransaction transaction) {
            PsiManagerEx psiManager = PsiManagerEx.getInstanceEx(project);
            psiManager.beforeChange(true);
            transaction.run();
            psiManager.afterChange(true);
        }
    }
}
