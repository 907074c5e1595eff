/*
 * Collects a commit type, a work-item id and a description in a Swing form and turns them into a
 * commit message. The constructor builds the widgets, fills the type box from ChangeType and wires
 * four listeners. Enter in the editable search box runs a keyword query on a pooled thread and
 * fills the shared result model on the event thread. Picking a result copies its id into the id
 * field, the button opens the item's page, and changing the type shows or hides the id row.
 * buildCommitMessage reads the type, id and description back into one string.
 */
package com.sydetix.plugins.xquality.ui2;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.sydetix.plugins.xquality.code.XpUserSession;
import com.sydetix.plugins.xquality.data.ChangeType;
import com.sydetix.plugins.xquality.data.CommonOption;
import com.sydetix.plugins.xquality.data.XpUserEntity;
import com.sydetix.plugins.xquality.data.feishuProjectDto.WorkItemFilterResponse;
import com.sydetix.plugins.xquality.data.feishuProjectDto.WorkItemResponse;
import com.sydetix.plugins.xquality.services.ActivityRecorder;
import com.sydetix.plugins.xquality.services.FeishuProjectClient;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public final class CommitPanel {

    /**
     * Passed to ActivityRecorder, both to derive a fallback user name and to log each search.
     */
    Project project;

    /**
     * Prefix placed in front of a bare id in the message scope and removed again when the link is
     * built, e.g. "123" becomes scope "m-123" and link id "123".
     */
    private static String workItemPrefix = "m-";

    JPanel mainPanel;

    /**
     * Holds ChangeType values; the selected value's label is the string that search, URL building
     * and the message header all compare against.
     */
    JComboBox changeTypeBox;

    JTextField workItemIdField;

    JTextArea descriptionArea;

    JLabel workItemLabel;

    /**
     * Editable combo whose editor text field doubles as the search input, while its model holds
     * the CommonOption results.
     */
    JComboBox searchResultBox;

    JLabel searchLabel;

    JButton openBrowserButton;

    CommitPanel() {
        // Must run first: it creates every component that the rest of the constructor configures.
        initComponents();

        //添加类别
        for (ChangeType type : ChangeType.values()) {
            // DefaultComboBoxModel selects the first element added, so the first ChangeType
            // constant becomes the initial type; the item listener is added later and does not
            // fire for it, so the id row starts in the all-visible state from initComponents.
            changeTypeBox.addItem(type);
        }

        // Shared by the Enter handler, which fills it, and the type listener, which clears it.
        DefaultComboBoxModel<CommonOption> searchResultModel = new DefaultComboBoxModel<>();
        // Editable so that the combo's editor can be typed into as a search field.
        searchResultBox.setEditable(true);
        searchResultBox.setModel(searchResultModel);
        // The cast relies on the editor component being a JTextField, as Swing's default combo
        // editor is.
        var editorField = (JTextField) searchResultBox.getEditor().getEditorComponent();
        var inputMap = editorField.getInputMap(JComponent.WHEN_FOCUSED);
        var actionMap = editorField.getActionMap();

        // 添加回车键的处理
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "handleEnter");
        // A second key stroke, Alt pressed with Ctrl held, is bound to the same search action.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ALT, InputEvent.CTRL_DOWN_MASK, false), "handleEnter");
        actionMap.put("handleEnter", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                var searchText = editorField.getText();
                // Fewer than two characters, e.g. "a", stops with a warning before the model is
                // cleared, so earlier results stay.
                if (searchText.length() < 2) {
                    JOptionPane.showMessageDialog(mainPanel, "关键字太短，请输入更多内容", "提示", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                // Cleared before the query starts so results from an earlier search never mix with
                // the new ones.
                searchResultModel.removeAllElements();
                // The user lookup, token fetch and query run on a pooled thread; the results are
                // shown on the event thread.
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                // Prefers the session user's English name and falls back to a name derived from
                // the project when there is no user or the name is empty.
                String userName = "";
                XpUserEntity currentUser = XpUserSession.loadCurrentUser();
                if (currentUser != null && !StringUtils.isEmpty(currentUser.getEnName())) {
                    userName = currentUser.getEnName();
                } else {
                    userName = ActivityRecorder.getEnName(project);
                }
                // Taken before the token fetch, so the logged duration covers the token fetch, the
                // query and the result display.
                long startTime = System.currentTimeMillis();
                var pluginToken = FeishuProjectClient.fetchTokenByUser(userName);
                var changeTypeValue = getChangeType();
                WorkItemFilterResponse res = null;
                // feat, refactor and perf search one project and fix searches the second. A failed
                // token fetch or any other type leaves res null and ends in the no-match dialog.
                if (pluginToken == null) {
                    System.out.println("pluginToken is null");
                } else if (changeTypeValue.equals("feat") || changeTypeValue.equals("refactor") || changeTypeValue.equals("perf")) {
                    res = FeishuProjectClient.queryWorkItems(pluginToken.getToken(), searchText);
                } else if (changeTypeValue.equals("fix")) {
                    res = FeishuProjectClient.queryWorkItemsForSecondProject(pluginToken.getToken(), searchText);
                } else {
                    System.out.println("changeTypeValue other: " + changeTypeValue);
                }
                // Effectively final copy of res so the event-thread lambda can capture it.
                WorkItemFilterResponse found = res;
                SwingUtilities.invokeLater(() -> {
                // Null items are skipped; each remaining item becomes one entry with a clipped
                // name and its id.
                if (found != null && CollectionUtils.isNotEmpty(found.getData())) {
                    for (WorkItemResponse workItem : found.getData()) {
                        if (workItem == null) continue;
                        // Only names longer than 30 characters get "..."; a 35-character name
                        // shows its first 30 characters plus "...(id:42)" for id 42, while a
                        // 30-character name shows in full.
                        boolean isTooLong = workItem != null && StringUtils.isNotEmpty(workItem.getName()) && workItem.getName().length() > 30;
                        StringBuilder nameWithId = new StringBuilder();
                        nameWithId.append(StringUtils.substring(workItem.getName(), 0, 30));
                        if (isTooLong) {
                            nameWithId.append("...");
                        }
                        nameWithId.append("(id:").append(workItem.getId()).append(")");
                        // Pairs the display text with the raw id, which the selection listener
                        // copies into the id field.
                        var commonOption = new CommonOption(nameWithId.toString(), workItem.getId());
                        searchResultModel.addElement(commonOption);
                    }
                }
                // 维持之前的文本
                editorField.setText(searchText);
                // Deferred to a later event-thread turn so that the popup opens after the model
                // and editor updates above have been handled.
                SwingUtilities.invokeLater(() -> {
                    // 更新下拉组件
                    boolean isSuccess = false;
                    if (searchResultModel.getSize() > 0) { // 有结果才打开下拉框
                        // Row count equals the result count, so 12 results show 12 rows with no
                        // scrolling.
                        searchResultBox.setMaximumRowCount(searchResultModel.getSize());  // 确保显示所有下拉选项
                        searchResultBox.repaint();
                        searchResultBox.revalidate();
                        searchResultBox.showPopup();
                        isSuccess = true;
                    } else { // 没数据
                        searchResultBox.setPopupVisible(false);
                        JOptionPane.showMessageDialog(mainPanel, "没有匹配的选项", "提示", JOptionPane.WARNING_MESSAGE);
                    }
                    // Logs the duration, keyword and type; success is true only when the popup
                    // opened with at least one result.
                    long endTime = System.currentTimeMillis();
                    ActivityRecorder.recordActivity(project, (endTime - startTime) + "ms,查询需求orBug, 关键字:" + searchText + ", 类型:" + changeTypeValue,
                            isSuccess);
                });
                });
                });
            }
        });
        // 重新设置新的action
        editorField.setActionMap(actionMap);
        // 选择飞书条目时，将对应的id回写
        searchResultBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Typed text makes the selected item a plain String, which the instanceof check
                // ignores, so only picking a listed result overwrites the id field.
                Object selectedItem = searchResultBox.getSelectedItem();
                if (selectedItem instanceof CommonOption) {
                    CommonOption item = (CommonOption) selectedItem;
                    workItemIdField.setText(item.getId());
                }
            }
        });

        // 设置打开浏览器按钮的点击事件
        openBrowserButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // An empty id shows a warning instead of opening a browser.
                if (StringUtils.isNotEmpty(workItemIdField.getText())) {
                    // The id is passed as typed, so a prefixed id such as "m-123" stays in the
                    // URL.
                    String newUrl = buildWorkItemUrl(getChangeType(), workItemIdField.getText());
                    try {
                        Desktop.getDesktop().browse(new URI(newUrl));
                    } catch (URISyntaxException | IOException ex) {
                        // Both a malformed URL and a failed browser launch end in this error
                        // dialog.
                        JOptionPane.showMessageDialog(mainPanel, "Failed to open URL: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                } else {
                    JOptionPane.showMessageDialog(mainPanel, "请先输入需求/BUG ID", "提示", JOptionPane.WARNING_MESSAGE);
                }
            }
        });

        // 监听类别的变化
        changeTypeBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // A type change fires this twice, first DESELECTED for the old item and then
                // SELECTED for the new one, so the final layout follows the newly selected type.
                ChangeType selectedItem = (ChangeType) e.getItem();
                switch (selectedItem) {
                    // These types and FIX get the same layout; they differ only in which project
                    // is searched and which link is built.
                    case FEAT:
                    case REFACTOR:
                    case PERF:
                        workItemLabel.setText("需求/BUG ID *");
                        workItemLabel.setVisible(true);
                        workItemIdField.setVisible(true);
                        workItemIdField.setEnabled(true);
                        searchLabel.setText("查找需求/BUG ID");
                        searchLabel.setVisible(true);
                        searchResultBox.setVisible(true);
                        searchResultBox.setEnabled(true);
                        searchResultModel.removeAllElements();
                        // Clearing the id on every change keeps an id chosen for one project from
                        // carrying over to another type.
                        workItemIdField.setText("");
                        openBrowserButton.setVisible(true);
                        break;
                    case FIX:
                        workItemLabel.setText("需求/BUG ID *");
                        workItemLabel.setVisible(true);
                        workItemIdField.setVisible(true);
                        workItemIdField.setEnabled(true);
                        searchLabel.setText("查找需求/BUG ID");
                        searchLabel.setVisible(true);
                        searchResultBox.setVisible(true);
                        searchResultBox.setEnabled(true);
                        searchResultModel.removeAllElements();
                        workItemIdField.setText("");
                        openBrowserButton.setVisible(true);
                        break;
                    case DOCS: // 文档
                    case CHORE: // 杂务
                        // 这些类别不展示飞书BUG或者需求
                    case STYLE:  // 样式
                    case TEST:
                    case REVERT:
                        // Types without a work item hide the whole search and id row and the
                        // button; the cleared id means buildCommitMessage adds neither a scope nor
                        // a link.
                        workItemLabel.setVisible(false);
                        workItemLabel.setText("");
                        workItemIdField.setVisible(false);
                        workItemIdField.setEnabled(false);
                        searchLabel.setVisible(false);
                        searchLabel.setText("");
                        searchResultBox.setVisible(false);
                        searchResultBox.setEnabled(false);
                        searchResultModel.removeAllElements();
                        workItemIdField.setText("");
                        openBrowserButton.setVisible(false);
                        break;
                    default:
                        // Any other type shows the row again but leaves the label texts as they
                        // were.
                        workItemLabel.setVisible(true);
                        workItemIdField.setVisible(true);
                        workItemIdField.setEnabled(true);
                        searchLabel.setVisible(true);
                        searchResultBox.setVisible(true);
                        searchResultBox.setEnabled(true);
                        searchResultModel.removeAllElements();
                        workItemIdField.setText("");
                        openBrowserButton.setVisible(true);
                        break;
                }
            }
        });
    }

    /**
     * Builds "label(scope): ", then, only when the description is non-empty, a blank line, the
     * description and an optional link. For FIX with id "123" and description "crash", the result
     * is the label, "(m-123): ", two line breaks, "crash", a line break and "Bug链接：" followed by
     * the bug page ending in "123".
     */
    public final String buildCommitMessage() {
        StringBuilder sb = new StringBuilder();

        ChangeType selectedItem = (ChangeType) changeTypeBox.getSelectedItem();
        sb.append(getChangeType()).append("(");
        String workItemId = getWorkItemId();
        switch (selectedItem) {
            case FEAT:
            case REFACTOR:
            case PERF:
            case FIX:
                if (StringUtils.isNotEmpty(getWorkItemId())) {
                    // indexOf equal to zero means the id already starts with the prefix, so
                    // "m-123" is kept and "123" becomes "m-123".
                    String ticket = workItemId.indexOf(workItemPrefix) == 0 ? workItemId : workItemPrefix + workItemId;
                    sb.append(ticket);
                }
                break;
            case DOCS:
            case CHORE:
            case STYLE:
            case TEST:
            case REVERT:
            default:
                break;
        }
        sb.append(")");
        sb.append(": ");
        // With an empty description the message ends at ": " and no link is added, even when an id
        // is set.
        if (StringUtils.isNotEmpty(getDescription())) {
            sb.append("\n\n");
            sb.append(getDescription());
            if (StringUtils.isNotEmpty(getWorkItemId())) {
                switch (selectedItem) {
                    case FEAT:
                    case REFACTOR:
                    case PERF:
                        // replace removes every occurrence of the prefix, so the link ends in the
                        // bare number.
                        sb.append("\n需求链接：").append("https://project.feishu.cn/csycxt/newrequirement/detail/").append(workItemId.replace(workItemPrefix, ""));
                        break;
                    case FIX:
                        sb.append("\nBug链接：").append("https://project.feishu.cn/csycxt/bug3/detail/").append(workItemId.replace(workItemPrefix, ""));
                        break;
                    case DOCS:
                    case CHORE:
                    case STYLE:
                    case TEST:
                    case REVERT:
                    default:
                        break;
                }
            }
        }

        return sb.toString();
    }

    private JPanel getMainPanel() {
        return mainPanel;
    }

    /**
     * Returns the selected ChangeType's label, the string compared against feat, refactor, perf
     * and fix elsewhere.
     */
    final String getChangeType() {
        return ((ChangeType) changeTypeBox.getSelectedItem()).label();
    }

    private String getSelectedWorkItemId() {
        // Requires a listed result to be selected; a typed String or no selection fails the cast
        // or the dereference.
        return ((CommonOption) searchResultBox.getSelectedItem()).getId();
    }

    public final String getWorkItemId() {
        // Trimmed, so "  123 " yields "123", and whitespace alone counts as empty.
        return workItemIdField.getText().trim();
    }

    final String getDescription() {
        return descriptionArea.getText().trim();
    }

    private void setMainPanel(JPanel mainPanel) {
        this.mainPanel = mainPanel;
    }

    private JComboBox getChangeTypeBox() {
        return changeTypeBox;
    }

    private void setChangeTypeBox(JComboBox changeTypeBox) {
        this.changeTypeBox = changeTypeBox;
    }

    private JTextField getWorkItemIdField() {
        return workItemIdField;
    }

    private void setWorkItemIdField(JTextField workItemIdField) {
        this.workItemIdField = workItemIdField;
    }

    private JTextArea getDescriptionArea() {
        return descriptionArea;
    }

    public final void setDescription(String description) {
        // Replaces the description text, which buildCommitMessage reads back trimmed.
        this.descriptionArea.setText(description);
    }

    private void setProject(Project project) {
        this.project = project;
    }

    private Project getProject() {
        return project;
    }

    /**
     * Maps feat, refactor and perf to the requirement detail page and fix to the bug page, and
     * returns an empty string for any other type. The id is appended unchanged.
     */
    public static String buildWorkItemUrl(String changeType, String workItemId) {
        var newUrl = "";
        if (changeType.equals("feat")||changeType.equals("refactor")||changeType.equals("perf")) {
            System.out.println("changeTypeValue req: " + changeType);
            newUrl = "https://project.feishu.cn/csycxt/newrequirement/detail/" + workItemId;
        } else if (changeType.equals("fix")) {
            System.out.println("changeTypeValue fix: " + changeType);
            newUrl = "https://project.feishu.cn/csycxt/bug3/detail/" + workItemId;
        } else {
            System.out.println("changeTypeValue other: " + changeType);
        }
        return newUrl;
    }

    /**
     * Applies the same two-character minimum, but to trimmed input and without a dialog, e.g. "  a
     * " returns at once. Longer input is handed to a WorkItemSearchTask, which fills the given
     * model.
     */
    private void performSearch(JTextField editor, DefaultComboBoxModel searchResultModel) {
        String input = editor.getText().trim();
        System.out.println("performSearch, input: " + input);

        // 控制输入字数
        if (input.length() < 2) {
            return;
        }

        // 使用后台任务处理耗时操作（如调用API），避免阻塞UI线程
        SwingWorker<WorkItemFilterResponse, Void> worker = new WorkItemSearchTask(this, input, searchResultModel, editor);
        worker.execute();
    }

    /**
     * Lays out a 6-by-4 grid: type in row 0, search in row 1, id field and browse button in row 2,
     * description in row 3 and a hint in row 4. The type and search boxes span columns 1 to 3.
     */
    private void initComponents() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(6, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JLabel label1 = new JLabel();
        label1.setText("类别 *");
        mainPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        changeTypeBox = new JComboBox();
        final DefaultComboBoxModel defaultComboBoxModel1 = new DefaultComboBoxModel();
        changeTypeBox.setModel(defaultComboBoxModel1);
        mainPanel.add(changeTypeBox, new GridConstraints(0, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        workItemLabel = new JLabel();
        workItemLabel.setText("需求/BUG ID *");
        mainPanel.add(workItemLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        workItemIdField = new JTextField();
        workItemIdField.setEditable(true);
        // The id field's preferred width is 300 pixels, and it may grow horizontally.
        mainPanel.add(workItemIdField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(300, -1), null));
        final JLabel label2 = new JLabel();
        label2.setText("变更描述 *");
        mainPanel.add(label2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        mainPanel.add(panel1, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JScrollPane scrollPane1 = new JScrollPane();
        panel1.add(scrollPane1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        // The text area sits inside panel2, which is the viewport view, so the scroll pane scrolls
        // that panel.
        scrollPane1.setViewportView(panel2);
        descriptionArea = new JTextArea();
        descriptionArea.setColumns(0);
        // With line wrap off, setWrapStyleWord has no effect until wrapping is turned on.
        descriptionArea.setLineWrap(false);
        descriptionArea.setWrapStyleWord(true);
        panel2.add(descriptionArea, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, 100), null));
        final JLabel label3 = new JLabel();
        label3.setText("温馨提示：“AI生成提交消息”、“分析变更影响测试范围”这些功能需要分析代码，需要一定处理时间");
        mainPanel.add(label3, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        openBrowserButton = new JButton();
        openBrowserButton.setText("打开浏览器查看");
        mainPanel.add(openBrowserButton, new GridConstraints(2, 2, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        searchLabel = new JLabel();
        searchLabel.setText("查找需求/BUG ID");
        mainPanel.add(searchLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        searchResultBox = new JComboBox();
        mainPanel.add(searchResultBox, new GridConstraints(1, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }

    private JComponent getMainComponent() {
        return mainPanel;
    }

}
