/*
 * Runs a work-item keyword query off the event thread and then fills a CommitPanel's result model
 * with the matches. doInBackground resolves the user name, fetches a token and picks the project
 * from the panel's current type. done runs afterwards on the event thread: it turns each item into
 * a clipped-name CommonOption, then either opens the popup or shows a dialog. It reads the panel's
 * searchResultBox and mainPanel fields directly.
 */
package com.sydetix.plugins.xquality.ui2;

import com.sydetix.plugins.xquality.code.XpUserSession;
import com.sydetix.plugins.xquality.data.CommonOption;
import com.sydetix.plugins.xquality.data.XpUserEntity;
import com.sydetix.plugins.xquality.data.feishuProjectDto.PluginTokenResponse;
import com.sydetix.plugins.xquality.data.feishuProjectDto.WorkItemFilterResponse;
import com.sydetix.plugins.xquality.services.ActivityRecorder;
import com.sydetix.plugins.xquality.services.FeishuProjectClient;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 处理耗时的查询请求
 */
final class WorkItemSearchTask extends SwingWorker {

    private String searchText;

    private JTextField searchField;

    private CommitPanel panel;

    private DefaultComboBoxModel resultModel;

    /**
     * The model should be the one behind panel.searchResultBox, so that the popup opened in done
     * shows these entries.
     */
    WorkItemSearchTask(CommitPanel panel, String searchText, DefaultComboBoxModel model, JTextField field) {
        this.panel = panel;
        this.searchText = searchText;
        this.resultModel = model;
        this.searchField = field;
    }

    @Override
    protected final Object doInBackground() throws Exception {
        return searchWorkItems();
    }

    @Override
    protected final void done() {
        try {
            // 获取后台任务结果并更新UI
            WorkItemFilterResponse response = (WorkItemFilterResponse) get();
            resultModel.removeAllElements();
            if (response != null && CollectionUtils.isNotEmpty(response.getData())) {
                response.getData().forEach(workItem -> {
                    var name = workItem.getName();
                    // Names over 30 characters are clipped and get "...", e.g. 40 characters
                    // become 30 plus "...".
                    boolean isTooLong = name.length() > 30;
                    var nameWithId = StringUtils.substring(name, 0, 30) + (isTooLong ? "..." : "") + "(id:" + workItem.getId() + ")";
                    var commonOption = new CommonOption(nameWithId, workItem.getId());
                    resultModel.addElement(commonOption);
                });

                // 更新下拉组件
                SwingUtilities.invokeLater(() -> {
                    // Runs on a later event-thread turn, after the model updates, and opens the
                    // popup with one row per result.
                    if (resultModel.getSize() > 0) {
                        // 打开下拉框
                        panel.searchResultBox.setMaximumRowCount(resultModel.getSize());  // 确保显示所有下拉选项
                        panel.searchResultBox.setPopupVisible(true);
                    }
                });
            } else { // 没数据
                SwingUtilities.invokeLater(() -> {
                    panel.searchResultBox.setPopupVisible(false);
                    JOptionPane.showMessageDialog(panel.mainPanel, "没有找到, 关键字:" + searchText,
                            "错误", JOptionPane.ERROR_MESSAGE);
                });
            }
        } catch (Exception ex) {
            // 处理查询失败的情况
            // 更新下拉组件
            SwingUtilities.invokeLater(() -> {
                panel.searchResultBox.setPopupVisible(false);
                JOptionPane.showMessageDialog(panel.mainPanel, "搜索失败: " + ex.getMessage(), "错误",
                        JOptionPane.ERROR_MESSAGE);
            });
        } finally {
            // Runs in every outcome, because emptying and refilling the model changes the combo's
            // selection and with it the field text.
            searchField.setText(searchText);
        }
    }

    private WorkItemFilterResponse searchWorkItems() throws Exception {
        String userName = "";
        XpUserEntity currentUser = XpUserSession.loadCurrentUser();
        userName = currentUser != null ? currentUser.getEnName() : ActivityRecorder.getEnName(panel.project);
        PluginTokenResponse pluginToken = FeishuProjectClient.fetchTokenByUser(userName);
        // A missing token returns null, which done reports as no match.
        if (pluginToken == null) {
            System.out.println("pluginToken is null");
            return null;
        }
        String changeTypeValue = panel.getChangeType();
        WorkItemFilterResponse res = null;
        // feat, refactor and perf search the first project and fix searches the second; any other
        // type leaves res null.
        if (changeTypeValue.equals("feat") || changeTypeValue.equals("refactor") || changeTypeValue.equals("perf")) {
            res = FeishuProjectClient.queryWorkItems(pluginToken.getToken(), searchText);
        } else if (changeTypeValue.equals("fix")) {
            res = FeishuProjectClient.queryWorkItemsForSecondProject(pluginToken.getToken(), searchText);
        }
        return res;
    }


}
