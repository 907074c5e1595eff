package standin;

import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.diagnostic.AbstractMessage;
import com.intellij.ide.DataManager;
import com.intellij.notification.Notification;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.diagnostic.IdeaLoggingEvent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.PsiDocumentManager;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Part of the stand-in IDE (not an IDE class): the IDE's window. The project tree, the editor tabs
 * and the tool windows side by side; below them the Git log, the commit panel, the Run console and
 * the notifications; a Tools menu. Each place shows the IDE group of the same name as a popup on a
 * right click (the commit panel as its toolbar), built after the actions' update so hidden ones are
 * left out, and runs a chosen action with the data context of the place. When a plug-in action
 * throws, the IDE's error dialog offers to report it through the plug-in's error handler.
 */
final class MainWindow {
    /** The IDE group each place shows, to the place name its actions see. */
    private static final Map<String, String> PLACES = new LinkedHashMap<>();
    private static final String PLACE = "standin.place";

    static {
        PLACES.put("EditorPopupMenu", ActionPlaces.EDITOR_POPUP);
        PLACES.put("ProjectViewPopupMenu", ActionPlaces.PROJECT_VIEW_POPUP);
        PLACES.put("Vcs.Log.ContextMenu", "Vcs.Log.ContextMenu");
        PLACES.put("Vcs.MessageActionGroup", "Vcs.MessageActionGroup");
        PLACES.put("ConsoleView.PopupMenu", ActionPlaces.EDITOR_POPUP);
        PLACES.put("ToolsMenu", ActionPlaces.MAIN_MENU);
    }

    final JFrame frame;
    final ProjectTree tree;
    final GitLogPanel log;
    final CommitPanelHost commit;
    final RunConsole console;
    private final Project project;
    private final PluginXml plugin;
    private final JPanel root = new JPanel(new BorderLayout());
    private final JPanel notifications = new JPanel();
    private final Map<String, JComponent> places = new LinkedHashMap<>();
    /**
     * Only a mouse event that is a popup trigger opens a place's menu. The IDE also opens context
     * menus from the keyboard, which this window does not.
     */
    private final AWTEventListener popups = event -> {
        MouseEvent e = (MouseEvent) event;
        for (Component c = e.getComponent(); e.isPopupTrigger() && c != null; c = c.getParent()) {
            if (c instanceof JComponent j && j.getClientProperty(PLACE) != null) {
                // after the component's own listeners, which may select what was clicked
                SwingUtilities.invokeLater(() -> popup((String) j.getClientProperty(PLACE)).show(e.getComponent(), e.getX(), e.getY()));
                return;
            }
        }
    };

    MainWindow(Project project, PluginXml plugin) {
        this.project = project;
        this.plugin = plugin;
        tree = new ProjectTree(project);
        log = new GitLogPanel(project);
        commit = new CommitPanelHost(project);
        console = new RunConsole(project);
        FileEditorManager editors = FileEditorManager.getInstance(project);
        JComponent editorTabs = editors.getComponent();
        DataManager.registerDataProvider(root, dataId -> CommonDataKeys.PROJECT.getName().equals(dataId) ? project : null);
        DataManager.registerDataProvider(editorTabs, dataId -> {
            Editor editor = editors.getSelectedTextEditor();
            if (editor == null) {
                return null;
            }
            if (CommonDataKeys.EDITOR.getName().equals(dataId)) {
                return editor;
            }
            if (CommonDataKeys.VIRTUAL_FILE.getName().equals(dataId)) {
                return editors.getSelectedFiles()[0];
            }
            if (CommonDataKeys.PSI_FILE.getName().equals(dataId)) {
                return PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
            }
            return CommonDataKeys.PSI_ELEMENT.getName().equals(dataId) ? TargetElementUtil.findTargetElement(editor,
                    TargetElementUtil.REFERENCED_ELEMENT_ACCEPTED | TargetElementUtil.ELEMENT_NAME_ACCEPTED) : null;
        });
        place("EditorPopupMenu", editorTabs);
        place("ProjectViewPopupMenu", tree);
        place("Vcs.Log.ContextMenu", log);
        place("Vcs.MessageActionGroup", commit);
        place("ConsoleView.PopupMenu", (JComponent) console.editor.getContentComponent());
        notifications.setLayout(new BoxLayout(notifications, BoxLayout.Y_AXIS));
        // Notifications only show up as entries in the Notifications tab, rebuilt on each change.
        // The IDE also pops them up as balloons.
        NotificationCenter.listen(project, n -> SwingUtilities.invokeLater(this::showNotifications));

        JTabbedPane bottom = new JTabbedPane();
        bottom.addTab("Git Log", new JScrollPane(log));
        bottom.addTab("Commit", commit);
        bottom.addTab("Run", console);
        bottom.addTab("Notifications", new JScrollPane(notifications));
        bottom.addChangeListener(e -> {
            if (bottom.getSelectedIndex() == 0) {
                log.refresh();
            } else if (bottom.getSelectedIndex() == 1) {
                commit.refresh();
            }
        });
        JSplitPane right = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, editorTabs, ToolWindowManager.getInstance(project).getComponent());
        right.setResizeWeight(0.5);
        JSplitPane top = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), right);
        top.setDividerLocation(250);
        JSplitPane main = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, bottom);
        main.setResizeWeight(0.7);
        root.add(main, BorderLayout.CENTER);

        JMenu tools = new JMenu("Tools");
        tools.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                tools.removeAll();
                fill(tools, "ToolsMenu");
            }

            @Override
            public void menuDeselected(MenuEvent e) {
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });
        // The menu bar holds only Tools. The IDE's other main menus, such as File, Edit or VCS,
        // are not shown, so an action registered only there has no menu item here.
        JMenuBar menus = new JMenuBar();
        menus.add(tools);
        frame = new JFrame(project.getName() + " - Stand-in IDE");
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.setJMenuBar(menus);
        frame.setContentPane(root);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                tree.refresh();
            }
        });
        frame.setSize(1400, 900);
        frame.setLocationRelativeTo(null);
        Toolkit.getDefaultToolkit().addAWTEventListener(popups, AWTEvent.MOUSE_EVENT_MASK);
        frame.setVisible(true);
        right.setDividerLocation(0.5);
        main.setDividerLocation(0.65);
    }

    private void place(String group, JComponent component) {
        component.putClientProperty(PLACE, group);
        places.put(group, component);
    }

    /**
     * The data context of the place's component; the main menu's is that of the focused component.
     * As in the IDE, what was typed is committed to the PSI first.
     */
    DataContext context(String group) {
        PsiDocumentManager.getInstance(project).commitAllDocuments();
        Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
        Component component = places.containsKey(group) ? places.get(group)
                : focused != null && SwingUtilities.isDescendingFrom(focused, root) ? focused : root;
        return DataManager.getInstance().getDataContext(component);
    }

    JPopupMenu popup(String group) {
        JPopupMenu popup = new JPopupMenu();
        fill(popup, group);
        return popup;
    }

    private void fill(JComponent menu, String group) {
        fill(menu, (ActionGroup) ActionManager.getInstance().getAction(group), context(group), PLACES.get(group));
    }

    /** Adds the visible children of the group: popup groups as submenus, other groups in line. */
    private void fill(JComponent menu, ActionGroup group, DataContext context, String place) {
        for (AnAction child : group.getChildren(new AnActionEvent(context, group.getTemplatePresentation().clone(), place))) {
            Presentation presentation = child instanceof Separator ? null : ActionRunner.update(child, context, place).getPresentation();
            if (child instanceof Separator) {
                if ((menu instanceof JMenu m ? m.getMenuComponentCount() : menu.getComponentCount()) > 0) {
                    menu.add(new JPopupMenu.Separator());
                }
            } else if (!presentation.isVisible()) {
                continue;
            } else if (child instanceof ActionGroup childGroup && !childGroup.isPopup()) {
                fill(menu, childGroup, context, place);
            } else if (child instanceof ActionGroup childGroup) {
                JMenu submenu = new JMenu(presentation.getText());
                fill(submenu, childGroup, context, place);
                menu.add(submenu);
            } else {
                // An item gets only the action's text and icon, so no keyboard shortcut is shown
                // beside it, unlike the IDE's menus.
                JMenuItem item = new JMenuItem(presentation.getText(), presentation.getIcon());
                item.setEnabled(presentation.isEnabled());
                item.addActionListener(e -> run(child, context, place));
                menu.add(item);
            }
        }
    }

    List<String> visibleActions(String group) {
        List<String> texts = new ArrayList<>();
        texts(popup(group), texts);
        return texts;
    }

    private static void texts(Container menu, List<String> texts) {
        for (Component item : menu.getComponents()) {
            if (item instanceof JMenuItem menuItem) {
                texts.add(menuItem.getText());
            }
            if (item instanceof JMenu submenu) {
                texts(submenu.getPopupMenu(), texts);
            }
        }
    }

    /** The first place (in the order of {@link #PLACES}) whose group holds the action. */
    String placeOf(String actionId) {
        AnAction action = ActionManager.getInstance().getAction(actionId);
        for (String group : PLACES.keySet()) {
            AnAction placeGroup = ActionManager.getInstance().getAction(group);
            if (placeGroup != null && holds((ActionGroup) placeGroup, action, context(group), PLACES.get(group))) {
                return group;
            }
        }
        throw new IllegalArgumentException(actionId + " is in no menu");
    }

    private static boolean holds(ActionGroup group, AnAction action, DataContext context, String place) {
        for (AnAction child : group.getChildren(new AnActionEvent(context, group.getTemplatePresentation().clone(), place))) {
            if (child == action || child instanceof ActionGroup g && holds(g, action, context, place)) {
                return true;
            }
        }
        return false;
    }

    boolean perform(String group, String actionId) {
        return run(ActionManager.getInstance().getAction(actionId), context(group), PLACES.get(group));
    }

    private boolean run(AnAction action, DataContext context, String place) {
        try {
            return ActionRunner.perform(action, context, place);
        } catch (RuntimeException | Error e) {
            // The error dialog opens at once and the error is then rethrown to the caller. In the
            // IDE a plug-in error is recorded, and its dialog opens only when the user asks for it
            // from the error indicator.
            report(e);
            throw e;
        }
    }

    /** The IDE's error dialog: the error, a box for what the user adds, and the error handler's report button. */
    private void report(Throwable error) {
        // Without an error handler the error is not shown at all. The IDE's dialog still lists
        // such an error, just without a report button.
        if (plugin.errorHandler == null) {
            return;
        }
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        JTextArea details = new JTextArea(trace.toString(), 15, 80);
        details.setEditable(false);
        JTextField info = new JTextField();
        JLabel status = new JLabel(" ");
        JButton send = new JButton(plugin.errorHandler.getReportActionText());
        JPanel content = new JPanel(new BorderLayout());
        DataManager.registerDataProvider(content, dataId -> CommonDataKeys.PROJECT.getName().equals(dataId) ? project : null);
        send.addActionListener(e -> {
            AbstractMessage message = new AbstractMessage() {
            };
            message.setAdditionalInfo(info.getText());
            send.setEnabled(false);
            plugin.errorHandler.submit(new IdeaLoggingEvent[] {new IdeaLoggingEvent(error.getMessage(), error, message)},
                    info.getText(), content, report -> status.setText(String.valueOf(report.getStatus())));
        });
        JPanel south = new JPanel(new BorderLayout());
        south.add(new JLabel("Additional information:"), BorderLayout.NORTH);
        south.add(info, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(status);
        buttons.add(send);
        south.add(buttons, BorderLayout.SOUTH);
        content.add(new JScrollPane(details), BorderLayout.CENTER);
        content.add(south, BorderLayout.SOUTH);
        JDialog dialog = new JDialog(frame, "IDE Internal Error");
        dialog.setContentPane(content);
        dialog.pack();
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
    }

    private void showNotifications() {
        notifications.removeAll();
        for (Notification notification : NotificationCenter.get(project)) {
            JPanel entry = new JPanel(new BorderLayout());
            entry.setBorder(BorderFactory.createTitledBorder(notification.getType() + (notification.isExpired() ? " (expired)" : "")));
            entry.add(new JLabel("<html><b>" + Objects.toString(notification.getTitle(), "") + "</b><br>"
                    + StringUtil.replace(Objects.toString(notification.getContent(), ""), "\n", "<br>") + "</html>"), BorderLayout.CENTER);
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
            for (AnAction action : notification.getActions()) {
                JButton button = new JButton(action.getTemplatePresentation().getText());
                button.setEnabled(!notification.isExpired());
                button.addActionListener(e -> NotificationCenter.run(project, notification, action));
                buttons.add(button);
            }
            entry.add(buttons, BorderLayout.SOUTH);
            notifications.add(entry);
        }
        notifications.revalidate();
        notifications.repaint();
    }

    void dispose() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(popups);
        frame.dispose();
    }
}
