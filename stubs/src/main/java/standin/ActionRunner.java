package standin;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.fileEditor.FileDocumentManager;

/**
 * Part of the stand-in IDE (not an IDE class): runs an action as the IDE does, update first with a
 * fresh copy of its template presentation, then, if it stays visible and enabled, the edited documents
 * are saved and actionPerformed runs.
 */
public final class ActionRunner {
    private ActionRunner() {
    }

    /** The event after the action's update ran, for showing the action in a menu or toolbar. */
    public static AnActionEvent update(AnAction action, DataContext context, String place) {
        AnActionEvent event = new AnActionEvent(context, action.getTemplatePresentation().clone(), place);
        action.update(event);
        return event;
    }

    /** Returns whether the action was performed. */
    public static boolean perform(AnAction action, DataContext context, String place) {
        AnActionEvent event = update(action, context, place);
        Presentation presentation = event.getPresentation();
        if (!presentation.isVisible() || !presentation.isEnabled()) {
            return false;
        }
        ((SavingDocumentManager) FileDocumentManager.getInstance()).saveAllDocuments();
        action.actionPerformed(event);
        return true;
    }
}
