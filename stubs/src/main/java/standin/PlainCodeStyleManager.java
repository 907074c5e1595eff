/*
 * A CodeStyleManager that never formats: unlike the IDE's, which rewrites whitespace by the code
 * style, the reformat methods hand back the element untouched, adjustLineIndent returns the offset
 * it was given, isLineToBeIndented is always false, and every indent query throws
 * UnsupportedOperationException, while the formatter-disabled actions only run or compute their
 * argument.
 */
package standin;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.Indent;
import com.intellij.util.ThrowableRunnable;

import java.util.Collection;

/**
 * Part of the stand-in IDE (not an IDE class): the project's CodeStyleManager. kotlin-compiler's
 * core has no formatter, so code keeps the layout it was written or generated with: reformatting
 * leaves it as it is, and actions "with the formatter disabled" (the core's PSI updates, e.g. a
 * document commit) simply run. Indent queries are not served.
 */
final class PlainCodeStyleManager extends CodeStyleManager {
    private final Project project;

    PlainCodeStyleManager(Project project) {
        this.project = project;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public PsiElement reformat(PsiElement element) {
        return element;
    }

    @Override
    public PsiElement reformat(PsiElement element, boolean canChangeWhiteSpacesOnly) {
        return element;
    }

    @Override
    public PsiElement reformatRange(PsiElement element, int startOffset, int endOffset) {
        return element;
    }

    @Override
    public PsiElement reformatRange(PsiElement element, int startOffset, int endOffset, boolean canChangeWhiteSpacesOnly) {
        return element;
    }

    @Override
    public void reformatText(PsiFile file, int startOffset, int endOffset) {
    }

    @Override
    public void reformatText(PsiFile file, Collection<? extends TextRange> ranges) {
    }

    @Override
    public void reformatNewlyAddedElement(ASTNode block, ASTNode addedElement) {
    }

    @Override
    public void adjustLineIndent(PsiFile file, TextRange rangeToAdjust) {
    }

    @Override
    public int adjustLineIndent(PsiFile file, int offset) {
        return offset;
    }

    @Override
    public int adjustLineIndent(Document document, int offset) {
        return offset;
    }

    @Override
    public boolean isLineToBeIndented(PsiFile file, int offset) {
        return false;
    }

    @Override
    public String getLineIndent(PsiFile file, int offset) {
        throw new UnsupportedOperationException("the stand-in IDE has no formatter");
    }

    @Override
    public String getLineIndent(Document document, int offset) {
        throw new UnsupportedOperationException("the stand-in IDE has no formatter");
    }

    @Override
    public Indent getIndent(String text, FileType fileType) {
        throw new UnsupportedOperationException("the stand-in IDE has no formatter");
    }

    @Override
    public String fillIndent(Indent indent, FileType fileType) {
        throw new UnsupportedOperationException("the stand-in IDE has no formatter");
    }

    @Override
    public Indent zeroIndent() {
        throw new UnsupportedOperationException("the stand-in IDE has no formatter");
    }

    @Override
    public boolean isSequentialProcessingAllowed() {
        return true;
    }

    @Override
    public void performActionWithFormatterDisabled(Runnable r) {
        r.run();
    }

    @Override
    public <T extends Throwable> void performActionWithFormatterDisabled(ThrowableRunnable<T> r) throws T {
        r.run();
    }

    @Override
    public <T> T performActionWithFormatterDisabled(Computable<T> r) {
        return r.compute();
    }
}
