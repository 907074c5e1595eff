package com.intellij.codeInsight;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;

/**
 * Stand-in for the IntelliJ IDE's TargetElementUtil: the element the caret of an editor points at.
 */
public final class TargetElementUtil {
    /** The element a reference at the caret resolves to. */
    public static final int REFERENCED_ELEMENT_ACCEPTED = 0x01;
    /** The declaration whose name is at the caret. */
    public static final int ELEMENT_NAME_ACCEPTED = 0x02;

    private TargetElementUtil() {
    }

    public static PsiElement findTargetElement(Editor editor, int flags) {
        PsiFile file = PsiDocumentManager.getInstance(editor.getProject()).getPsiFile(editor.getDocument());
        if (file == null) {
            return null;
        }
        int offset = editor.getCaretModel().getOffset();
        // the caret right after a name still points at it
        for (int at : new int[] {offset, offset - 1}) {
            if ((flags & REFERENCED_ELEMENT_ACCEPTED) != 0) {
                PsiReference reference = file.findReferenceAt(at);
                PsiElement resolved = reference == null ? null : reference.resolve();
                if (resolved != null) {
                    return resolved;
                }
            }
            if ((flags & ELEMENT_NAME_ACCEPTED) != 0) {
                PsiElement leaf = file.findElementAt(at);
                PsiNameIdentifierOwner owner = PsiTreeUtil.getParentOfType(leaf, PsiNameIdentifierOwner.class);
                if (owner != null && owner.getNameIdentifier() == leaf) {
                    return owner;
                }
            }
        }
        return null;
    }
}
