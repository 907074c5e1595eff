/*
 * Places the API tree and the request editor side by side in a splitter. The splitter saves its
 * divider position under this class's name and starts at a quarter of the width. A tree-selection
 * listener passes the curl entity of a selected request node to APIRequesterPanel.loadData. The
 * panel registers itself with AuthService, and onSignIn and onSignOut swap the content between the
 * splitter and a sign-in prompt.
 */
package com.sydetix.plugins.xquality.ui.apitool;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.intellij.ui.JBSplitter;
import com.sydetix.plugins.xquality.data.APINode;
import com.sydetix.plugins.xquality.data.APINodeData;
import com.sydetix.plugins.xquality.services.AuthService;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.tree.TreePath;

/**
 * The "X-API" tab: the API tree beside the requester. Selecting a request in the tree loads it
 * into the requester. After sign-out a prompt takes their place until the next sign-in.
 */
public class ApiListPanel extends SimpleToolWindowPanel {
    public final APIListPanel listPanel;
    public final APIRequesterPanel requesterPanel;
    private final JBSplitter splitter = new JBSplitter(false, ApiListPanel.class.getName(), 0.25f);

    public ApiListPanel(Project project) {
        super(true, true);
        listPanel = new APIListPanel(project);
        requesterPanel = new APIRequesterPanel(project);
        listPanel.tree.addTreeSelectionListener(event -> {
            // The lead path is null when the selection is cleared. The instanceof check then skips
            // folders, so only request nodes load into the requester.
            TreePath path = event.getNewLeadSelectionPath();
            if (path != null && listPanel.tree.getNode(path) instanceof APINode) {
                requesterPanel.loadData(((APINodeData) listPanel.tree.getNode(path).getValue()).getCurlEntity(), null);
            }
        });
        splitter.setFirstComponent(listPanel);
        splitter.setSecondComponent(requesterPanel);
        setContent(splitter);
        AuthService.getInstance().addPanel(this);
    }

    public void onSignIn() {
        // Reuses the same splitter, so the tree and the requester keep their state across a
        // sign-out.
        setContent(splitter);
    }

    public void onSignOut() {
        setContent(new JLabel("同学你还未登录，请点击开发助手左上角【用户】按钮登录", SwingConstants.CENTER));
    }
}
