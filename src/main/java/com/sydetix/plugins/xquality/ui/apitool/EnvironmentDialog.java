/*
 * Builds a form for one environment (name, host, default flag and a header table) and saves it
 * into the shared XAPIConfig when OK is pressed. The constructor reads the mode string to prefill
 * the fields and pick the title, then calls init so that createCenterPanel can lay out the
 * components already built. doOKAction either updates the entry named in the name field or adds a
 * new one, then adjusts the default environment. It finally publishes an EnvChangeListener event
 * so that open environment tables reload.
 */
package com.sydetix.plugins.xquality.ui.apitool;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.util.ui.FormBuilder;
import com.sydetix.plugins.xquality.data.EnvState;
import com.sydetix.plugins.xquality.listeners.EnvChangeListener;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.settings.XAPIConfig;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jdk.jfr.Description;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * 表示环境配置
 *
 * Dialog for creating or editing one environment. The mode string picks the title, whether the
 * name can be edited, and how OK saves the entry.
 */
public class EnvironmentDialog extends DialogWrapper {
    private final Project project;
    /**
     * Compared with the three mode constants below; any other value leaves nameField unassigned
     * and the title empty.
     */
    private final String mode;
    private static String addFromZeroMode = "addFromZero";
    private static String editMode = "edit";
    private static String addFromCopyMode = "addFromCopy";
    private JTextField nameField;
    private JTextField hostField;
    private JCheckBox defaultCheckBox;
    @Description("数据表格")
    private final HeaderEditPanel headerPanel;
    private static final NotificationLogger LOG = new NotificationLogger(EnvironmentDialog.class);

    public EnvironmentDialog(final Project project, final String actionMode, EnvState state) {
        super(project, true);
        this.project = project;
        this.mode = actionMode;
        boolean fromScratchOrCopy = false;
        // Both add modes pass true to the header panel; only edit mode passes false.
        if (addFromZeroMode.equals(actionMode) || addFromCopyMode.equals(actionMode)) {
            fromScratchOrCopy = true;
        }
        XAPIConfig xApiConfig = XAPIConfig.getInstance();
        List headers = new ArrayList<>();
        String name = "";
        if (state != null) {
            name = state.getEnv();
        }
        // Headers are loaded only when a state with a non-empty name is given, so addFromZero with
        // a null state starts with an empty list.
        if (StringUtils.isNotEmpty(name)) {
            headers = xApiConfig.getHeaders(name);
        }
        headerPanel = new HeaderEditPanel(project, fromScratchOrCopy, headers);
        defaultCheckBox = new JCheckBox("");
        defaultCheckBox.setSelected(false);
        defaultCheckBox.addItemListener(new ItemListener() {
            @Override
            public final void itemStateChanged(ItemEvent e) {
                // Only in edit mode: unticking shows a notice that the default must be moved by
                // ticking another environment, but the box stays unticked; doOKAction then leaves
                // the stored default as it was, because it acts only on a ticked box.
                if (EnvironmentDialog.editMode.equals(mode)) {
                    if (e.getStateChange() == ItemEvent.DESELECTED) {
                        JOptionPane.showConfirmDialog(null,
                            "不可在当前环境直接取消, 请到其他环境中勾选",
                            "默认环境勾选确认(必须要有默认环境)",
                            JOptionPane.DEFAULT_OPTION);
                    }
                }
            }
        });
        hostField = new JTextField();
        String title = "";
        if (addFromZeroMode.equals(actionMode)) {
            nameField = new JTextField("");
            nameField.setEditable(true);
            title = "新建";
        } else if (editMode.equals(actionMode)) {
            // Edit and copy modes read state directly, so they need a non-null state; the name is
            // locked in edit mode because doOKAction uses it as the lookup key.
            nameField = new JTextField(name);
            nameField.setEditable(false);
            if (xApiConfig.getSelectedEnv().equals(name)) {
                defaultCheckBox.setSelected(true);
            }
            hostField.setText(state.getHost());
            title = "编辑";
        } else if (addFromCopyMode.equals(actionMode)) {
            nameField = new JTextField("");
            nameField.setEditable(true);
            hostField.setText(state.getHost());
            title = "新建(从" + state.getEnv() + "复制)";
        }
        // init must run after every field is assigned, because DialogWrapper builds the center
        // panel from them during init.
        init();
        getRootPane().setMinimumSize(new Dimension(500, 400));
        setTitle(title);
        setCancelButtonText("Cancel");
        setOKButtonText("Ok");
        setAutoAdjustable(true);
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        return FormBuilder.createFormBuilder()
                .addLabeledComponent("环境名字", this.nameField)
                .addLabeledComponent("完整Host", this.hostField)
                .addLabeledComponent("是否默认环境", this.defaultCheckBox)
                .addComponent(this.headerPanel)
                .addComponentFillVertically(new JPanel(), 0)
                .getPanel();
    }

    @Override
    protected void doOKAction() {
        XAPIConfig xApiConfig = XAPIConfig.getInstance();
        String name = this.nameField.getText();
        EnvState newEnv;
        // The typed name decides the path: in edit mode it must already exist, and in both add
        // modes it must not. Either failed check returns before super.doOKAction, so the dialog
        // stays open.
        EnvState env = xApiConfig.getEnv(name);
        if (editMode.equals(this.mode)) {
            if (env == null) {
                LOG.info("env为空, 有问题了");
                return;
            }
            // The host and headers are written onto the EnvState returned by the lookup; no addEnv
            // call is made for edits.
            newEnv = env;
            newEnv.setHost(this.hostField.getText());
            newEnv.setHeader(this.headerPanel.getHeaders());
        } else {
            if (env != null) {
                LOG.showInfo("名字已经存在, 请重新输入");
                return;
            }
            // Checked before addEnv so that the first environment becomes the default even with
            // the box unticked; for example, adding "dev" to an empty config makes "dev" selected.
            boolean noEnvYet = null == xApiConfig.getEnvs() || 0 == xApiConfig.getEnvs().size();
            xApiConfig.addEnv(name, this.hostField.getText(), this.headerPanel.getHeaders());
            if (noEnvYet){
                xApiConfig.setSelectedEnv(name);
            }

        }
        boolean selected = this.defaultCheckBox.isSelected();
        String oldDefaultEnv = xApiConfig.getSelectedEnv();
        System.out.println("selected: " + selected + ", oldDefaultEnv: " + oldDefaultEnv);
        // A ticked box moves the default to this name, while an unticked box never clears it, so
        // an existing default is kept.
        if (selected) {
            xApiConfig.setSelectedEnv(name);
        }
        String newDefaultEnv = xApiConfig.getSelectedEnv();
        System.out.println("newDefaultEnv: " + newDefaultEnv);
        // Published synchronously before the dialog closes, so subscribers such as the environment
        // table reload with the saved entry.
        project.getMessageBus().syncPublisher(EnvChangeListener.topic).onEnvChange(name);
        super.doOKAction();
    }
}
