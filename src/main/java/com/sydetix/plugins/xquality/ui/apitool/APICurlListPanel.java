/*
 * Lists every stored curl entity as a curl command line. reload() rebuilds the list model from
 * XAPICurlStorage once when the panel is built and again on every ReviewChangeListener message on
 * the project's bus.
 */
package com.sydetix.plugins.xquality.ui.apitool;

import com.intellij.openapi.project.Project;
import com.sydetix.plugins.xquality.data.CurlEntity;
import com.sydetix.plugins.xquality.listeners.ReviewChangeListener;
import com.sydetix.plugins.xquality.services.CurlUtils;
import com.sydetix.plugins.xquality.settings.XAPICurlStorage;

import java.awt.BorderLayout;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The curl commands kept in XAPICurlStorage, one a line; the list reloads whenever one is saved.
 */
public class APICurlListPanel extends JPanel {
    private final DefaultListModel<String> model = new DefaultListModel<>();

    public APICurlListPanel(Project project) {
        super(new BorderLayout());
        reload();
        // The message's argument is ignored, so any publish reloads the whole list. The connection
        // has no parent disposable, so it is not tied to this panel.
        project.getMessageBus().connect().subscribe(ReviewChangeListener.topic, action -> reload());
        add(new JScrollPane(new JList<>(model)), BorderLayout.CENTER);
    }

    private void reload() {
        // Clearing first keeps each reload from adding duplicates.
        model.clear();
        for (CurlEntity entity : XAPICurlStorage.getInstance().getAllCurlEntityList()) {
            model.addElement(CurlUtils.toCurlString(entity, false));
        }
    }
}
