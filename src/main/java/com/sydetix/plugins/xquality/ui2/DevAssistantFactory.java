package com.sydetix.plugins.xquality.ui2;

import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.PsiFile;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;
import com.sydetix.plugins.xquality.code.XpUserSession;
import com.sydetix.plugins.xquality.listeners.DeleteListener;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the assistant tool window, whose first tab is the chat. The statics open review and
 * result tabs in it and hand questions to the chat.
 */
public final class DevAssistantFactory implements DumbAware, ToolWindowFactory {
    /**
     * The tool window id registered in plugin.xml.
     */
    public static final String ID = "XP-Dev-Assistant";
    private static final String CHAT_TITLE = "对话";

    @Override
    public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
        RichChatWindow chat = new RichChatWindow(project);
        // Without a session the chat asks for sign-in; AuthService switches it after sign-in.
        if (XpUserSession.isSessionValid()) {
            chat.showChatView();
        } else {
            chat.showLoginPrompt();
        }
        toolWindow.getContentManager().addContent(ContentFactory.getInstance().createContent(chat, CHAT_TITLE, false));
    }

    public static ToolWindow findToolWindow(Project project) {
        return ToolWindowManager.getInstance(project).getToolWindow(ID);
    }

    /**
     * Returns the chat panel of the project's tool window, or null when the window has none.
     */
    public static RichChatWindow getChatPanel(Project project) {
        for (Content content : findToolWindow(project).getContentManager().getContents()) {
            if (content.getComponent() instanceof RichChatWindow chat) {
                return chat;
            }
        }
        return null;
    }

    /**
     * Shows the tool window with the chat tab selected.
     */
    public static void activateChat(Project project) {
        ToolWindow toolWindow = findToolWindow(project);
        ContentManager manager = toolWindow.getContentManager();
        for (Content content : manager.getContents()) {
            if (content.getComponent() instanceof RichChatWindow) {
                manager.setSelectedContent(content);
            }
        }
        toolWindow.activate(null);
    }

    /**
     * Puts the text into the chat input and sends it, as if the user had typed it.
     */
    public static void sendToChat(Project project, String text) {
        RichChatWindow chat = getChatPanel(project);
        activateChat(project);
        chat.replaceInputText(text);
        chat.sendMessage();
    }

    public static void askAssistant(Project project, String question) {
        sendToChat(project, question);
    }

    /**
     * Opens a new review tab named title and returns its window.
     */
    public static RichReviewWindow createEditorPanel(Project project, String title) {
        return addReviewTab(project, new RichReviewWindow(project), title);
    }

    /**
     * Like createEditorPanel, for a review of file; line links in its text open that file.
     */
    public static RichReviewWindow createFileEditorPanel(Project project, String title, PsiFile file) {
        return addReviewTab(project, new RichReviewWindow(project, file), title);
    }

    private static RichReviewWindow addReviewTab(Project project, RichReviewWindow window, String title) {
        project.getMessageBus().connect(project).subscribe(DeleteListener.topic, window);
        addContentTab(project, window, title);
        return window;
    }

    /**
     * Adds a closable tab at the end, selects it and shows the tool window.
     */
    public static void addContentTab(Project project, JComponent component, String title) {
        ToolWindow toolWindow = findToolWindow(project);
        ContentManager manager = toolWindow.getContentManager();
        Content content = ContentFactory.getInstance().createContent(component, title, false);
        content.setCloseable(true);
        manager.addContent(content);
        manager.setSelectedContent(content);
        toolWindow.show();
    }
}
