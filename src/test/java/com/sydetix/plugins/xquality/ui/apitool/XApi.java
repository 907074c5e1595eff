package com.sydetix.plugins.xquality.ui.apitool;

import com.intellij.openapi.actionSystem.impl.ActionButton;
import com.sydetix.plugins.xquality.data.BaseNode;
import com.sydetix.plugins.xquality.ui2.ApiToolWindowFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import standin.Sample;
import standin.StandInIde;

/** What the X-API tests share: the tool window's tabs, its toolbar buttons, the tree and the clipboard. */
final class XApi {
    private XApi() {
    }

    /**
     * Opens the IDE on a new sample project (or the folder) with the X-API settings and tree of a
     * first start (the tests of a class share one config folder).
     */
    static StandInIde open() {
        return open(Sample.project());
    }

    static StandInIde open(Path dir) {
        if (System.getProperty("idea.config.path") == null) {
            Sample.freshConfig();
        }
        for (String file : List.of("X-API-Settings.xml", "X-API-List-Storage.xml")) {
            try {
                Files.deleteIfExists(Path.of(System.getProperty("idea.config.path"), "options", file));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return Sample.open(dir);
    }

    static ApiListPanel tab(StandInIde ide) {
        return (ApiListPanel) tab(ide, "X-API");
    }

    static Container tab(StandInIde ide, String title) {
        return Sample.waitFor(title, () -> ApiToolWindowFactory.findContentComponent(ide.project(), title));
    }

    /** Clicks the toolbar button of the action with this text, once it shows enabled. */
    static void press(Container in, String action) {
        ActionButton button = Sample.waitFor(action, () -> {
            ActionButton b = Sample.find(in, ActionButton.class, x -> action.equals(x.getName()));
            return b.isEnabled() ? b : null;
        });
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Whether the toolbar button shows enabled (call on the EDT, e.g. in Sample.waitFor). */
    static boolean enabled(Container in, String action) {
        return Sample.find(in, ActionButton.class, x -> action.equals(x.getName())).isEnabled();
    }

    /** A showing component of any window (popups included). */
    static <T extends Component> T showing(Class<T> type, Predicate<T> test) {
        return Sample.waitFor(type.getSimpleName(), () -> {
            for (Window window : Window.getWindows()) {
                try {
                    return Sample.find(window, type, x -> x.isShowing() && test.test(x));
                } catch (AssertionError notHere) {
                    // next window
                }
            }
            return null;
        });
    }

    /** Waits for a popup message (or any label) with this text. */
    static void message(String text) {
        showing(JLabel.class, l -> text.equals(l.getText()));
    }

    /** Types the text into the dialog's editor and presses OK. */
    static void submit(String dialogTitle, String text) {
        Container dialog = Sample.dialog(dialogTitle);
        edt(() -> Sample.find(dialog, JTextArea.class, a -> true).setText(text));
        Sample.click(dialog, "OK");
    }

    /** The tree's node names, depth first, indented by depth (call on the EDT, e.g. in Sample.waitFor). */
    static List<String> names(ApiListPanel tab) {
        List<String> out = new ArrayList<>();
        Collections.list(((BaseNode) tab.listPanel.tree.getModel().getRoot()).preorderEnumeration()).forEach(n ->
                out.add("  ".repeat(((BaseNode) n).getLevel()) + ((BaseNode) n).getFragment()));
        return out;
    }

    /** The clipboard's text, "" when it holds none (call on the EDT, e.g. in Sample.waitFor). */
    static String clipboard() {
        try {
            return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        } catch (Exception nothingCopied) {
            return "";
        }
    }

    static void edt(Runnable r) {
        Sample.waitFor("edt", () -> {
            r.run();
            return true;
        });
    }
}
