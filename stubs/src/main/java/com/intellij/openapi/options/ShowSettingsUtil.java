package com.intellij.openapi.options;

import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import org.jetbrains.annotations.NotNull;

import standin.Services;

/**
 * Stand-in for the IntelliJ IDE's ShowSettingsUtil: shows a settings page (registered by the
 * stand-in IDE from plugin.xml) in a modal OK/Cancel dialog; OK applies a modified page.
 */
public class ShowSettingsUtil {
    private final List<Configurable> configurables = new CopyOnWriteArrayList<>();

    public static ShowSettingsUtil getInstance() {
        return Services.app(ShowSettingsUtil.class, ShowSettingsUtil::new);
    }

    public void addConfigurable(@NotNull Configurable configurable) {
        configurables.add(configurable);
    }

    public void showSettingsDialog(Project project, @NotNull String nameToSelect) {
        // An unknown name throws in this stub, unlike the IDE, which opens its settings dialog
        // anyway; the project argument is not used either.
        Configurable configurable = configurables.stream().filter(c -> nameToSelect.equals(c.getDisplayName())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no settings page " + nameToSelect));
        JComponent component = configurable.createComponent();
        configurable.reset();
        try {
            if (JOptionPane.showConfirmDialog(null, component, "Settings - " + nameToSelect, JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION && configurable.isModified()) {
                configurable.apply();
            }
        } finally {
            configurable.disposeUIResources();
        }
    }
}
