/*
 * Builds a Swing form where the user picks a project module and a package for each of seven code
 * roles: controller, service, service interface, mapper, mapper XML, dao and entity. It also
 * assembles the prompt text used to generate or repair JUnit tests. The constructor lays out an
 * eight-row grid, fills each module combo box from the project's modules with the configured
 * module preselected, and copies the configured packages into the text fields. applyFormValues
 * writes the widgets back into the same CodeLocationConfig instance held in locationConfig, so the
 * form and whoever passed that config share it. The prompt builders are static and do not touch
 * the form; each switches between a first-generation prompt and a compile-error repair prompt
 * depending on whether the request carries a TestMessage.
 */
package com.sydetix.plugins.xquality.form;

import com.intellij.openapi.module.Module;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.sydetix.plugins.xquality.code.ModuleLookup;
import com.sydetix.plugins.xquality.request.GenerationRequest;
import com.sydetix.plugins.xquality.data.CodeLocationConfig;
import com.sydetix.plugins.xquality.data.TestMessage;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.IOException;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Widgets are public fields so callers can read or toggle them directly. Each role has a box and a
 * field sharing a name prefix, e.g. daoModuleBox and daoPackageField together form the Dao row.
 */
public final class TestGeneratorPanel {
    public JPanel panel;
    /**
     * The config being edited. It is read once to seed the widgets and is overwritten field by
     * field in place when applyFormValues runs.
     */
    public CodeLocationConfig locationConfig;
    public JComboBox controllerModuleBox;
    public JTextField controllerPackageField;
    public JComboBox serviceModuleBox;
    public JComboBox mapperModuleBox;
    public JComboBox daoModuleBox;
    public JComboBox entityModuleBox;
    public JTextField servicePackageField;
    public JTextField mapperPackageField;
    public JTextField daoPackageField;
    public JTextField entityPackageField;
    private JPanel wrapperPanel;
    public JComboBox iServiceModuleBox;
    public JComboBox mapperXMLModuleBox;
    public JTextField iServicePackageField;
    public JTextField mapperXMLPackageField;

    /**
     * Leaves every widget field null; nothing is laid out, so getRootComponent returns null until
     * buildComponents has run.
     */
    public TestGeneratorPanel() {}

    /**
     * Fixed English instruction text describing the information the user prompt will carry and the
     * kind of test wanted (JUnit5, Mockito3, JDK8, reflection for private methods). It is static
     * and independent of any request.
     */
    private static String getSystemPrompt() {
        return
                "Please help me generate a whole JUnit test for a focal method in a focal class.\n" +
                        "I will provide the following information of the focal method:\n" +
                        "1. Required dependencies to import.\n" +
                        "2. The focal class signature.\n" +
                        "3. Source code of the focal method and internal dependent methods.\n" +
                        "4. Signatures of other methods and fields in the class.\n" +
                        "I will provide following brief information if the focal method has dependencies:\n" +
                        "1. Signatures of dependent classes.\n" +
                        "2. Signatures of dependent methods and fields in the dependent classes.\n" +
                        "I need you to create a whole unit test using JUnit5 and Mockito3 base on JDK8, ensuring optimal branch and line coverage " +
                        "Ensure that the tests cover all the logical paths, including normal execution, boundary cases, exceptional cases, and potential errors.\n" +
                        "Generating boundary test code using erroneous reasoning method\n" +
                        "The whole test should include necessary imports for JUnit5 and Mockito3. compile without errors, and use reflection to invoke private methods. No additional explanations required.\n";

    }

    /**
     * Chinese counterpart of the instruction text: asks for complete JDK8/JUnit5/Mockito3 tests,
     * reflection for private methods, a case per branch, exception and boundary cases, and Mockito
     * mocks for calls into other classes.
     */
    private static String getLocalizedPrompt() {
        return "请使用jdk8、JUnit5、Mockito3技术为下面代码生成完整的单元测试代码，不需要再引入其它技术框架，使用反射调用私有方法；" +
                "\n通过一行一行的代码分析为每一个条件分支生成单元测试用例，同时检查所有异常情况、可能的边界值及代码缺陷并生成相应的测试用例；" +
                "\n生成的测试用例应覆盖到方法内调用的同类方法逻辑,对外部类的方法调用使用Mockito3进行Mock；" +
                "\n每个测试用例有详细完整的实现；生成的单元测试代码是无编译错误可执行且不需要进行额外解释的。";
    }

    /**
     * Returns a Chinese user prompt built only from the request. With no message it describes the
     * method to test plus its data classes and mocked dependencies; with a message it asks for the
     * attached test code's compile errors to be repaired.
     */
    public static String buildChinesePrompt(GenerationRequest generationRequest) throws IOException {
        String userPrompt;
        // A null message marks the first generation of a test; any non-null TestMessage switches
        // to repair mode, which ignores the two dependency maps entirely.
        if (generationRequest.message == null) {
            // Arguments go class first, then method, then the method code, matching the template's
            // placeholder order; the code is fenced with triple backticks without a leading
            // newline.
            userPrompt = String.format("待测试方法为`%s`类中的`%s`方法，代码包含了待测方法及同类中的调用方法，代码如下：\n```%s```", generationRequest.className, generationRequest.methodName, generationRequest.methodCode);
            // One section is appended per data class, in whatever order the map's key set
            // iterates; an empty map adds nothing, and a null map throws NullPointerException
            // here.
            for (String dependentCls : generationRequest.dataClassCodes.keySet()) {
                // Keeps only the simple name: "com.acme.UserDto" gives lastIndexOf 8, so
                // substring(9) is "UserDto". A key without a dot gives -1 + 1 = 0, so the whole
                // key is kept.
                String dependentClassName = dependentCls.substring(dependentCls.lastIndexOf(".") + 1);
                userPrompt += String.format("\n待测方法依赖的数据类 `%s` 代码如下：\n```%s```", dependentClassName, generationRequest.dataClassCodes.get(dependentCls));

            }
            // Each key groups the dependent method code of one class; the text tells the model to
            // mock all of these with Mockito3.
            for (String dependentCls : generationRequest.dependentMethodCodes.keySet()) {
                String dependentClassName = dependentCls.substring(dependentCls.lastIndexOf(".") + 1);
                userPrompt += String.format("\n待测方法依赖的外部方法调用，方法全部使用Mockito3进行Mock, `%s` 类中的如下方法：\n```%s```", dependentClassName, generationRequest.dependentMethodCodes.get(dependentCls));

            }
        } else {
            TestMessage errorMsg = generationRequest.message;

            // Joins the error lines with a trailing newline after each: ["a", "b"] becomes
            // "a\nb\n". An empty list leaves "", so the error fence is printed empty.
            String errorListString = "";
            for (String errorMessage : errorMsg.getErrorMessage()) {
                errorListString += errorMessage + "\n";
            }
            // Placeholder order is test code, errors, class name, method name, method code.
            // Swapping the class and method arguments would silently mislabel them in the prompt.
            userPrompt = String.format("请修复单元测试代码中的编译错误。\n单元测试代码如下:\n```\n%s```\n" +
                            "错误提示信息如下:\n```\n%s```\n" +
                            "这个代码测试的是 %s 类中的 %s方法,代码如下\n```\n%s```\n" +
                            "请根据错误提示信息修复单元测试中的错误，并返回修复后的完整代码。\n" +
                            "可以使用jdk8、JUnit5、Mockito3技术进行修复. 无需其它解释.\n",
                    generationRequest.testCode, errorListString, generationRequest.className,
                    generationRequest.methodName, generationRequest.methodCode);
        }
        return userPrompt;
    }

    /**
     * English counterpart of buildChinesePrompt with the same two modes chosen by the message
     * field.
     */
    private static String buildEnglishPrompt(GenerationRequest generationRequest) throws IOException {
        String userPrompt;
        if (generationRequest.message == null) {
            // Unlike the Chinese template, this one takes the method name before the class name.
            userPrompt = String.format("The focal method is `%s` in the focal class `%s`, and their information is\n" +
                    "```%s```", generationRequest.methodName, generationRequest.className,
                    generationRequest.methodCode);
            // Dependent classes are listed by their full map key here, not the simple name the
            // Chinese builder extracts, so "com.acme.UserDto" appears as given.
            for (String dependentCls : generationRequest.dataClassCodes.keySet()) {
                userPrompt += String.format("\nThe brief information of dependent class `%s` is\n```%s```", dependentCls, generationRequest.dataClassCodes.get(dependentCls));

            }
            // Keys of dependentMethodCodes are labelled as dependent methods; the value holds that
            // key's code text, appended in key-set iteration order.
            for (String dependentCls : generationRequest.dependentMethodCodes.keySet()) {
                userPrompt += String.format("\nThe brief information of dependent method `%s` is\n```%s```", dependentCls, generationRequest.dependentMethodCodes.get(dependentCls));

            }
        } else {
            TestMessage errorMsg = generationRequest.message;
            // Same newline-terminated joining as the Chinese builder; an empty error list yields
            // an empty fenced block.
            String errorListString = "";
            for (String errorMessage : errorMsg.getErrorMessage()) {
                errorListString += errorMessage + "\n";
            }
            // Placeholder order is test code, errors, method name, class name, method code, which
            // again differs from the Chinese repair template.
            userPrompt = String.format("I need you to fix an error in a unit test, an error occurred while compiling and executing\n" +
                            "The unit test is:\n```\n%s```\n" +
                            "The error message is:\n```\n%s```\n" +
                            "The unit test is testing the method %s in the class %s,\n" +
                            "the source code of the method under test and its class is:\n```\n%s```\n" +
                            "Please fix the error and return the whole fixed unit test. You can use Junit 5 and reflection. No explanation is needed.\n",
                    generationRequest.testCode, errorListString, generationRequest.methodName,
                    generationRequest.className, generationRequest.methodCode);
        }
        return userPrompt;
    }

    /**
     * Builds the layout, then seeds it from codeLocationConfig. Widgets must exist before the
     * populate and setText calls below, so this order matters. The config is kept by reference and
     * later mutated by applyFormValues.
     */
    public TestGeneratorPanel(CodeLocationConfig codeLocationConfig) {
        this.locationConfig = codeLocationConfig;
        this.panel = new JPanel();
        // Eight rows (a header plus seven roles) by three columns (label, module box, package
        // panel), with insets of 5 top and bottom and 10 left and right; -1 gaps take the layout's
        // defaults.
        this.panel.setLayout(new GridLayoutManager(8, 3, new Insets(5, 10, 5, 10), -1, -1, false, false));
        final JLabel label1 = new JLabel();
        label1.setText("module");
        // The "module" header sits in row 0 above the combo-box column; its 212-pixel preferred
        // width matches the controller box below.
        this.panel.add(label1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(212, 16), null, 0, false));

        final JLabel label2 = new JLabel();
        label2.setText("Controller");
        this.panel.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        this.controllerModuleBox = new JComboBox();
        // Only the controller box gets a preferred size of 212x30. The other boxes in column 1 use
        // FILL_HORIZONTAL, so they stretch to whatever width that column settles on.
        this.panel.add(this.controllerModuleBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(212, 30), null, 0, false));
        final JLabel label3 = new JLabel();
        label3.setText("Service");
        // Labels are not added in row order; only the row index in each GridConstraints decides
        // position. The final rows are 1 Controller, 2 Service, 3 Service interface, 4 Mapper, 5
        // Mapper XML, 6 Dao, 7 Entity.
        this.panel.add(label3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JLabel label4 = new JLabel();
        label4.setText("Mapper");
        this.panel.add(label4, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JLabel label5 = new JLabel();
        label5.setText("Dao");
        this.panel.add(label5, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JLabel label6 = new JLabel();
        label6.setText("Entity");
        this.panel.add(label6, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        this.serviceModuleBox = new JComboBox();
        this.panel.add(this.serviceModuleBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        this.mapperModuleBox = new JComboBox();
        this.panel.add(this.mapperModuleBox, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        this.daoModuleBox = new JComboBox();
        this.panel.add(this.daoModuleBox, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        this.entityModuleBox = new JComboBox();
        this.panel.add(this.entityModuleBox, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // The package column is its own eight-row nested panel spanning all eight outer rows. Its
        // row indices mirror the outer grid, so the field in inner row n belongs to the role in
        // outer row n.
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(8, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        // FILL_BOTH with shrink and grow in both directions lets this column absorb any extra
        // dialog width or height.
        this.panel.add(panel1, new GridConstraints(0, 2, 8, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JLabel label7 = new JLabel();
        label7.setText("package");
        panel1.add(label7, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        this.controllerPackageField = new JTextField();
        // A preferred width of 150 with height -1 leaves the height to the text field's own
        // preference; WANT_GROW lets the field take the spare width.
        panel1.add(this.controllerPackageField, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        this.servicePackageField = new JTextField();
        panel1.add(this.servicePackageField, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        this.mapperPackageField = new JTextField();
        panel1.add(this.mapperPackageField, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        this.daoPackageField = new JTextField();
        panel1.add(this.daoPackageField, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        this.entityPackageField = new JTextField();
        panel1.add(this.entityPackageField, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        this.iServicePackageField = new JTextField();
        // The service interface field is inserted after the others but placed in row 3, between
        // service and mapper, matching label8 and iServiceModuleBox.
        panel1.add(this.iServicePackageField, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        this.mapperXMLPackageField = new JTextField();
        panel1.add(this.mapperXMLPackageField, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final JLabel label8 = new JLabel();
        label8.setText("Service interface");
        this.panel.add(label8, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        this.iServiceModuleBox = new JComboBox();
        this.panel.add(this.iServiceModuleBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JLabel label9 = new JLabel();
        label9.setText("Mapper XML");
        this.panel.add(label9, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        this.mapperXMLModuleBox = new JComboBox();
        this.panel.add(this.mapperXMLModuleBox, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // 默认选项
        Module[] modules = ModuleLookup.getModules(this.locationConfig.getProject());
        // Every box receives the same full module list in the order ModuleLookup returns it. Only
        // the preselected entry differs, taken from the matching role module in the config.
        populateModuleBox(this.controllerModuleBox, modules, this.locationConfig.controllerModule);
        populateModuleBox(this.serviceModuleBox, modules, this.locationConfig.serviceModule);
        populateModuleBox(this.mapperModuleBox, modules, this.locationConfig.mapperModule);
        populateModuleBox(this.daoModuleBox, modules, this.locationConfig.daoModule);
        populateModuleBox(this.entityModuleBox, modules, this.locationConfig.entityModule);
        populateModuleBox(this.iServiceModuleBox, modules, this.locationConfig.iServiceModule);
        populateModuleBox(this.mapperXMLModuleBox, modules, this.locationConfig.mapperXMLModule);
        // Runs after the boxes are filled so that each row shows both the configured module and
        // the configured package.
        setPackageFields(this.locationConfig);
    }

    /**
     * Copies the seven package strings into their fields. A null package leaves the field empty,
     * since setText treats null as clearing the text.
     */
    private void setPackageFields(CodeLocationConfig codeLocationConfig) {
        this.controllerPackageField.setText(codeLocationConfig.controllerPackage);
        this.servicePackageField.setText(codeLocationConfig.servicePackage);
        this.mapperPackageField.setText(codeLocationConfig.mapperPackage);
        this.daoPackageField.setText(codeLocationConfig.daoPackage);
        this.entityPackageField.setText(codeLocationConfig.entityPackage);
        this.iServicePackageField.setText(codeLocationConfig.iServicePackage);
        this.mapperXMLPackageField.setText(codeLocationConfig.mapperXMLPackage);
    }

    /**
     * Re-runs the module filling for an arbitrary config, looking up modules from that config's
     * project. Items are appended to what each box already holds, so using it on boxes filled by
     * the constructor lists every module twice.
     */
    private void setModuleSelections(CodeLocationConfig codeLocationConfig) {
        Module[] modules = ModuleLookup.getModules(codeLocationConfig.getProject());
        populateModuleBox(this.controllerModuleBox, modules, codeLocationConfig.controllerModule);
        populateModuleBox(this.serviceModuleBox, modules, codeLocationConfig.serviceModule);
        populateModuleBox(this.mapperModuleBox, modules, codeLocationConfig.mapperModule);
        populateModuleBox(this.daoModuleBox, modules, codeLocationConfig.daoModule);
        populateModuleBox(this.entityModuleBox, modules, codeLocationConfig.entityModule);
        populateModuleBox(this.iServiceModuleBox, modules, codeLocationConfig.iServiceModule);
        populateModuleBox(this.mapperXMLModuleBox, modules, codeLocationConfig.mapperXMLModule);
    }

    /**
     * Appends each module in array order and selects the one equal to selected. If none matches,
     * for example because selected is null, the first module added to an empty box remains
     * selected by Swing's default model. An empty array leaves the box empty with no selection.
     */
    private static void populateModuleBox(JComboBox box, Module[] modules, Module selected) {
        for (Module module : modules) {
            box.addItem(module);
            // Called on the array element, so a null selected is fine, but a null entry in modules
            // would throw NullPointerException.
            if (module.equals(selected)) {
                box.setSelectedItem(module);
            }
        }
    }


    /**
     * Parameter order is controller, service, mapper, dao, entity, iService, mapperXML. This is
     * not the on-screen row order, where service interface follows service and mapper XML follows
     * mapper, so callers must match by name rather than by position.
     */
    private void setFieldsEnabled(boolean controller, boolean service, boolean mapper, boolean dao, boolean entity, boolean iService, boolean mapperXML) {
        setRowEnabled(controller, this.controllerModuleBox, this.controllerPackageField);
        setRowEnabled(service, this.serviceModuleBox, this.servicePackageField);
        setRowEnabled(mapper, this.mapperModuleBox, this.mapperPackageField);
        setRowEnabled(dao, this.daoModuleBox, this.daoPackageField);
        setRowEnabled(entity, this.entityModuleBox, this.entityPackageField);
        setRowEnabled(iService, this.iServiceModuleBox, this.iServicePackageField);
        setRowEnabled(mapperXML, this.mapperXMLModuleBox, this.mapperXMLPackageField);
    }

    /**
     * Enables or disables a module box and its package field together, so a row is never half
     * editable; the branch is equivalent to passing enabled straight to both setEnabled calls.
     */
    public static void setRowEnabled(boolean enabled, JComboBox box, JTextField field) {
        if (enabled) {
            box.setEnabled(true);
            field.setEnabled(true);
        } else {
            box.setEnabled(false);
            field.setEnabled(false);
        }
    }

    /**
     * Writes every widget value back into locationConfig, overwriting all seven module and seven
     * package entries at once. Any change the user left in a disabled row is copied too.
     */
    private void applyFormValues() {
        // Each box only ever receives Module items from populateModuleBox, which keeps these casts
        // valid. A box that was never filled returns null, so the config stores a null module for
        // that role.
        this.locationConfig.controllerModule = (Module) this.controllerModuleBox.getSelectedItem();
        this.locationConfig.serviceModule = (Module) this.serviceModuleBox.getSelectedItem();
        this.locationConfig.mapperModule = (Module) this.mapperModuleBox.getSelectedItem();
        this.locationConfig.daoModule = (Module) this.daoModuleBox.getSelectedItem();
        this.locationConfig.entityModule = (Module) this.entityModuleBox.getSelectedItem();
        this.locationConfig.iServiceModule = (Module) this.iServiceModuleBox.getSelectedItem();
        this.locationConfig.mapperXMLModule = (Module) this.mapperXMLModuleBox.getSelectedItem();
        // getText returns the field's current text, so a cleared field stores an empty string
        // rather than keeping the old package.
        this.locationConfig.controllerPackage = this.controllerPackageField.getText();
        this.locationConfig.servicePackage = this.servicePackageField.getText();
        this.locationConfig.mapperPackage = this.mapperPackageField.getText();
        this.locationConfig.daoPackage = this.daoPackageField.getText();
        this.locationConfig.entityPackage = this.entityPackageField.getText();
        this.locationConfig.iServicePackage = this.iServicePackageField.getText();
        this.locationConfig.mapperXMLPackage = this.mapperXMLPackageField.getText();
        // Marks the config as filled from the form; this assignment comes after all fourteen
        // values are copied.
        this.locationConfig.seted = true;
    }

    /**
     * Builds the same eight-row layout as the constructor but replaces panel and every box and
     * field reference with fresh, empty components. It performs no module or package seeding, so
     * callers must fill the new widgets afterwards, and earlier references keep pointing at the
     * old components.
     */
    private void buildComponents() {
        this.panel = new JPanel();
        this.panel.setLayout(new GridLayoutManager(8, 3, new Insets(5, 10, 5, 10), -1, -1, false, false));
        final JLabel label1 = new JLabel();
        label1.setText("module");
        this.panel.add(label1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(212, 16), null, 0, false));

        final JLabel label2 = new JLabel();
        label2.setText("Controller");
        this.panel.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        this.controllerModuleBox = new JComboBox();
        this.panel.add(this.controllerModuleBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(212, 30), null, 0, false));
        final JLabel label3 = new JLabel();
        label3.setText("Service");
        this.panel.add(label3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JLabel label4 = new JLabel();
        label4.setText("Mapper");
        this.panel.add(label4, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JLabel label5 = new JLabel();
        label5.setText("Dao");
        this.panel.add(label5, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JLabel label6 = new JLabel();
        label6.setText("Entity");
        this.panel.add(label6, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        this.serviceModuleBox = new JComboBox();
        this.panel.add(this.serviceModuleBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        this.mapperModuleBox = new JComboBox();
        this.panel.add(this.mapperModuleBox, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        this.daoModuleBox = new JComboBox();
        this.panel.add(this.daoModuleBox, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        this.entityModuleBox = new JComboBox();
        this.panel.add(this.entityModuleBox, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // Mirrors the constructor's nested package column, spanning all eight rows of the outer
        // grid in column 2.
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(8, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        this.panel.add(panel2, new GridConstraints(0, 2, 8, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JLabel label7 = new JLabel();
        label7.setText("package");
        panel2.add(label7, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        this.controllerPackageField = new JTextField();
        panel2.add(this.controllerPackageField, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        this.servicePackageField = new JTextField();
        panel2.add(this.servicePackageField, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        this.mapperPackageField = new JTextField();
        panel2.add(this.mapperPackageField, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        this.daoPackageField = new JTextField();
        panel2.add(this.daoPackageField, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        this.entityPackageField = new JTextField();
        panel2.add(this.entityPackageField, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        this.iServicePackageField = new JTextField();
        panel2.add(this.iServicePackageField, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        this.mapperXMLPackageField = new JTextField();
        panel2.add(this.mapperXMLPackageField, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final JLabel label8 = new JLabel();
        label8.setText("Service interface");
        this.panel.add(label8, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        this.iServiceModuleBox = new JComboBox();
        this.panel.add(this.iServiceModuleBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JLabel label9 = new JLabel();
        label9.setText("Mapper XML");
        this.panel.add(label9, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        this.mapperXMLModuleBox = new JComboBox();
        this.panel.add(this.mapperXMLModuleBox, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * Returns whichever panel is current, so after buildComponents it is the newly created one
     * rather than the one the constructor made.
     */
    private JComponent getRootComponent() {
        return this.panel;
    }
}
