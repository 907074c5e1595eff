package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataProvider;

import java.awt.Component;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

import standin.Services;

/**
 * Stand-in for the IntelliJ IDE's DataManager: the data context of a component asks the
 * component and then each of its parents (a window's parent is its owner) that is a
 * {@link DataProvider} or has one registered, and takes the first answer.
 */
public class DataManager {
    public static DataManager getInstance() {
        return Services.app(DataManager.class, DataManager::new);
    }

    public static void registerDataProvider(@NotNull JComponent component, @NotNull DataProvider provider) {
        component.putClientProperty(DataProvider.class, provider);
    }

    public @NotNull DataContext getDataContext(Component component) {
        return dataId -> {
            for (Component c = component; c != null; c = c.getParent()) {
                DataProvider provider = c instanceof DataProvider ? (DataProvider) c
                        : c instanceof JComponent ? (DataProvider) ((JComponent) c).getClientProperty(DataProvider.class) : null;
                Object data = provider == null ? null : provider.getData(dataId);
                if (data != null) {
                    return data;
                }
            }
            return null;
        };
    }
}
