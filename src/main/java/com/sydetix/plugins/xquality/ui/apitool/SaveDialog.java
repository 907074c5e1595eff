/*
 * Collects a case name and a service name in two fields filled in from the constructor arguments.
 * On OK both values are passed to confirmHandler joined by a single "|", and Cancel calls nothing.
 */
package com.sydetix.plugins.xquality.ui.apitool;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.util.ui.FormBuilder;

import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Asks for the case name and the service (boot) name of a request before it is saved. OK hands
 * "caseName|bootName" to confirmHandler.
 */
public class SaveDialog extends DialogWrapper {
    public Consumer<String> confirmHandler;
    private final JTextField caseField;
    private final JTextField bootField;

    public SaveDialog(Project project, String title, String caseName, String bootName) {
        super(project, true);
        caseField = new JTextField(caseName);
        bootField = new JTextField(bootName);
        setTitle(title);
        init();
    }

    @Override
    protected JComponent createCenterPanel() {
        return FormBuilder.createFormBuilder()
                .addLabeledComponent("用例名称", caseField)
                .addLabeledComponent("服务名(boot)", bootField)
                .getPanel();
    }

    @Override
    protected void doOKAction() {
        // The dialog closes before the handler runs. For example, "login" and "user-boot" arrive
        // as "login|user-boot", with both texts left untrimmed.
        super.doOKAction();
        if (confirmHandler != null) {
            confirmHandler.accept(caseField.getText() + "|" + bootField.getText());
        }
    }
}
