/*
 * Builds a single-row request bar holding, left to right, a method combo box, a host field, an
 * environment panel, a URL field and a send button, laid out by a five-column GridLayoutManager.
 * The constructor builds every component at once, and getRootComponent returns the row for
 * embedding. The component fields are package-private, so same-package code can read and fill them
 * directly. equals and hashCode use the six component fields but not the project.
 */
package com.sydetix.plugins.xquality.ui.apitool;

import com.intellij.openapi.project.Project;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

@SuppressWarnings("ALL")
public final class APIRequesterHeaderPanel {
    private final transient Project project;
    JComboBox methodBox;
    JTextField hostField;
    JTextField urlField;
    JButton sendButton;
    JPanel envPanel;
    JPanel mainPanel;

    /**
     * The UI is built here, so every component field is set before any getter can run.
     */
    public APIRequesterHeaderPanel(Project project) {
        this.project = project;
        this.buildUi();
    }

     /**
      * Components are added in a different order from their columns: the environment panel is
      * added last but sits in column 2, between host and URL.
      */
     private void buildUi() {
         this.mainPanel = new JPanel();
         // One row, five columns and no insets; gaps of -1 select the layout's default spacing,
         // and columns and rows are not forced to equal sizes.
         mainPanel.setLayout(new GridLayoutManager(1, 5, new Insets(0, 0, 0, 0), -1, -1, false, false));
         // 850x30 is the preferred size of the whole bar, and the children's 27-pixel preferred
         // heights fit inside it.
         mainPanel.setPreferredSize(new Dimension(850, 30));
         this.methodBox = new JComboBox<>();
         // The GridConstraints arguments are row, column, row span, column span, anchor, fill,
         // horizontal and vertical size policy, then minimum, preferred and maximum size. The
         // method box may grow but does not ask for extra width.
         mainPanel.add(methodBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(78, 27), null));
         this.hostField = new JTextField();
         // Host and URL carry WANT_GROW, so spare width goes to them first; their preferred widths
         // are 200 and 300.
         mainPanel.add(hostField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(200, 27), null));
         this.urlField = new JTextField();
         mainPanel.add(urlField, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(300, 27), null));
         this.sendButton = new JButton();
         sendButton.setText("发送");
         // The send button may shrink or grow horizontally but keeps a fixed height.
         mainPanel.add(sendButton, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(78, 27), null));
         this.envPanel = new JPanel();
         // A one-cell grid, so a component added to this panel fills the environment slot.
         envPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
         // This is the only slot that can also shrink or grow vertically, and it asks for just 20
         // pixels of width.
         mainPanel.add(envPanel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(20, 27), null));
     }

    @SuppressWarnings("all")
    public JComponent getRootComponent() {
        return mainPanel;
    }

    private JComboBox getMethodBox() {
        return methodBox;
    }

    private JTextField getHostField() {
        return hostField;
    }

    private JTextField getUrlField() {
        return urlField;
    }

    private JButton getSendButton() {
        return sendButton;
    }

    private JPanel getEnvPanel() {
        return envPanel;
    }

    private JPanel getMainPanel() {
        return mainPanel;
    }

    /**
     * The setters only swap the field; the component already added to mainPanel stays there, and
     * the new one is not added to it.
     */
    private void setMethodBox(JComboBox methodBox) {
        this.methodBox = methodBox;
    }

    private void setHostField(JTextField hostField) {
        this.hostField = hostField;
    }

    private void setUrlField(JTextField urlField) {
        this.urlField = urlField;
    }

    private void setSendButton(JButton sendButton) {
        this.sendButton = sendButton;
    }

    private void setEnvPanel(JPanel envPanel) {
        this.envPanel = envPanel;
    }

    private void setMainPanel(JPanel mainPanel) {
        this.mainPanel = mainPanel;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof APIRequesterHeaderPanel)) {
            return false;
        } else {
            APIRequesterHeaderPanel other = (APIRequesterHeaderPanel)o;
            Object thisValue = this.methodBox;
            Object otherValue = other.methodBox;
            if (thisValue == null) {
                if (otherValue != null) {
                    return false;
                }
            } else if (!thisValue.equals(otherValue)) {
                return false;
            }

            thisValue = this.hostField;
            otherValue = other.hostField;
            if (thisValue == null) {
                if (otherValue != null) {
                    return false;
                }
            } else if (!thisValue.equals(otherValue)) {
                return false;
            }

            thisValue = this.urlField;
            otherValue = other.urlField;
            if (thisValue == null) {
                if (otherValue != null) {
                    return false;
                }
            } else if (!thisValue.equals(otherValue)) {
                return false;
            }

            thisValue = this.sendButton;
            otherValue = other.sendButton;
            if (thisValue == null) {
                if (otherValue != null) {
                    return false;
                }
            } else if (!thisValue.equals(otherValue)) {
                return false;
            }

            thisValue = this.envPanel;
            otherValue = other.envPanel;
            if (thisValue == null) {
                if (otherValue != null) {
                    return false;
                }
            } else if (!thisValue.equals(otherValue)) {
                return false;
            }

            thisValue = this.mainPanel;
            otherValue = other.mainPanel;
            if (thisValue == null) {
                if (otherValue != null) {
                    return false;
                }
            } else if (!thisValue.equals(otherValue)) {
                return false;
            }

            return true;
        }
    }

    private static boolean canEqual(Object o) {
        return o instanceof APIRequesterHeaderPanel;
    }

    @Override
    public final int hashCode() {
        Object value = this.methodBox;
        int result = 59 + (value == null ? 43 : value.hashCode());
        value = this.hostField;
        result = result * 59 + (value == null ? 43 : value.hashCode());
        value = this.urlField;
        result = result * 59 + (value == null ? 43 : value.hashCode());
        value = this.sendButton;
        result = result * 59 + (value == null ? 43 : value.hashCode());
        value = this.envPanel;
        result = result * 59 + (value == null ? 43 : value.hashCode());
        value = this.mainPanel;
        result = result * 59 + (value == null ? 43 : value.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        return "APIRequesterHeaderPanel(project=" + project + ", methods=" + this.methodBox + ", host=" + this.hostField + ", url=" + this.urlField + ", sendBt=" + this.sendButton + ", envPanel=" + this.envPanel + ", mainPanel=" + this.mainPanel + ")";
    }

    private Project getProject() {
        return project;
    }
}
