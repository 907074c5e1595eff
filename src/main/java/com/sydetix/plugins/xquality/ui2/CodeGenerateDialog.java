/*
 * Collects a base package, a data source, table names and which code layers to produce, then
 * builds prompts from those choices, sends them through GatewayProvider and writes the returned
 * code into the project. init wires the form: data sources come from saved settings or are
 * imported from Spring config files in module resources folders, tables are picked from
 * information_schema, and templates and output locations are edited in nested ConfirmDialogs. The
 * OK action is a GenerateAction, which starts a GenerateTask in the background. That task calls
 * generateEntityCode, generateRestCode and generateMapperXml, which share one writtenFiles list so
 * later steps see earlier outputs. codeLocation is built in init, and once its seted flag is true
 * the prompts use per-layer packages instead of the base package.
 */
package com.sydetix.plugins.xquality.ui2;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPackage;
import com.intellij.ui.TableSpeedSearch;
import com.intellij.ui.table.JBTable;
import com.sydetix.plugins.xquality.actions.AbstractTemplateDialog;
import com.sydetix.plugins.xquality.code.CodeTextUtils;
import com.sydetix.plugins.xquality.code.DataSourceConfigs;
import com.sydetix.plugins.xquality.code.ModuleLookup;
import com.sydetix.plugins.xquality.code.PsiUtils;
import com.sydetix.plugins.xquality.code.VfsUtils;
import com.sydetix.plugins.xquality.data.CodeLocationConfig;
import com.sydetix.plugins.xquality.data.ResultSetTableModel;
import com.sydetix.plugins.xquality.form.TestGeneratorPanel;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.services.CodeLocationPanel;
import com.sydetix.plugins.xquality.services.GatewayProvider;
import com.sydetix.plugins.xquality.settings.AppSettingsState;
import com.sydetix.plugins.xquality.settings.DBConfig;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class CodeGenerateDialog extends AbstractTemplateDialog {

    private static Logger logger = LoggerFactory.getLogger(CodeGenerateDialog.class);

    /**
     * Static so that GenerateAction and GenerateTask send their warnings and the final
     * notification through the same logger as the dialog.
     */
    static final NotificationLogger notifier = new NotificationLogger(CodeGenerateDialog.class);
    /**
     * Package-private because GenerateAction and GenerateTask read its checkboxes, table field and
     * description directly.
     */
    final GeneratorForm form;

    final Project project;

    private final PsiDirectory directory;
    /**
     * Non-blank controller source is pasted into the entity, REST and mapper XML prompts, and it
     * makes init uncheck the controller box.
     */
    private String existingController;

    /**
     * GenerateAction reads this to allow an empty table field, and GenerateTask uses it as the
     * entity code when no CREATE statements were loaded.
     */
    String existingEntity;

    /**
     * Null until init builds it; the generate methods read its seted flag to choose between
     * per-layer packages and the single base package.
     */
    private CodeLocationConfig codeLocation;


    /**
     * Passes no existing controller or entity code, so the full table-driven flow is used.
     */
    public CodeGenerateDialog(Project project, PsiDirectory targetDirectory) {
        this(project, targetDirectory, null, null);
    }

    /**
     * Existing controller and entity code are embedded verbatim into prompts; a non-blank
     * existingEntity lets generation run with no table name. init() is called here, after form
     * and the existing code are assigned, because the overridden init() and createCenterPanel()
     * read them.
     */
    public CodeGenerateDialog(Project project, PsiDirectory targetDirectory, String existingController, String existingEntity) {
        super(project);
        this.project = project;
        this.directory = targetDirectory;
        this.existingController = existingController;
        this.existingEntity = existingEntity;
        this.form = new GeneratorForm();
        init();
    }


    @Override
    protected @Nullable JComponent createCenterPanel() {
        return form.rootPanel;
    }


    /**
     * Order matters here: reloadDataSources fills the combo before its item count decides the
     * select-tables button, the package field is filled before codeLocation captures
     * getBasePackage, and the existing-entity block runs after the template-driven checkbox
     * defaults so it can override them.
     */
    @Override
    protected void init() {
        super.init();
        setTitle("AI生成代码");
        getOKAction().putValue("Name", "生成");
        setOKActionEnabled(true);
        reloadDataSources();


        // 初始化选择目录
        PsiPackage pkg = resolvePackage(directory);
        // A directory outside any package leaves the field blank, and GenerateAction then refuses
        // to start until a package is typed.
        if (pkg != null) {
            form.packageField.setText(pkg.getQualifiedName());
        }

        // With no saved data source there is nothing to query, so the table picker starts
        // disabled.
        if (form.dbComboBox.getItemCount() > 0) {
            form.selectTablesButton.setEnabled(true);
        } else {
            form.selectTablesButton.setEnabled(false);
        }

        // 选择数据源后启用select table按钮
        form.dbComboBox.addActionListener(e -> {
            if (e.getSource() != null) {
                form.selectTablesButton.setEnabled(true);
            } else {
                form.selectTablesButton.setEnabled(false);
            }
        });

        // The button stays disabled while modules are scanned. For each module, the first non-test
        // source root whose path ends in "resources" is used; modules without one are skipped.
        form.importDbButton.addActionListener(e -> {
            form.importDbButton.setEnabled(false);
            for (Module module : ModuleLookup.getModules(project)) {
                String resourcesDir = null;
                VirtualFile[] sourceRoots = ModuleRootManager.getInstance(module).getSourceRoots(false);
                if (sourceRoots.length > 0) {
                    for (VirtualFile vf : sourceRoots) {
                        if (vf.getPath().endsWith("resources")) {
                            resourcesDir = vf.getPath();
                            break;
                        }
                    }
                }
                if (resourcesDir != null) {
                    try (
                            DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(resourcesDir), "{application,*}.{properties,yml}")
                    ) {
                        // The glob {application,*}.{properties,yml} matches every .properties or
                        // .yml file in that folder, for example application.yml,
                        // application-dev.properties and messages.properties, so each of them is
                        // parsed and any that cannot be read as a data source is reported as a
                        // warning.
                        for (Path path : stream) {
                            String item = path.toString();
                            // Parsing is queued on the event thread, so it runs after this handler
                            // returns and after the button is re-enabled; item is a per-iteration
                            // local so each lambda keeps its own path.
                            ApplicationManager.getApplication().invokeLater(() -> readDataSource(item));
                        }
                    } catch (IOException ex) {
                        notifier.warn("查找数据库配置文件失败：" + ex.getMessage());
                    }
                }
            }

            form.importDbButton.setEnabled(true);
        });


        form.manageDbButton.addActionListener(e -> {
            // 配置数据源
            ShowSettingsUtil.getInstance().showSettingsDialog(project, "XP Dev Assistant");
            // Reloads after the settings dialog call returns, so data sources added or removed
            // there appear in the combo; the reload also resets the current selection.
            reloadDataSources();
        });

        // 点击select table按钮时，获取表格列表
        form.selectTablesButton.addActionListener(e -> {
            // A connection is opened on each click and closed in the finally block once
            // dialog.show() returns; a failure while opening or querying is reported as a project
            // warning.
            DBConfig dbConfig = (DBConfig) form.dbComboBox.getSelectedItem();
            Connection connection = null;
            try {
                connection = CodeLocationPanel.openConnection(dbConfig);
                // Reads the information_schema.tables columns table_comment and engine, skips
                // MEMORY tables and the information_schema schema, and lists the newest tables
                // first.
                String sql = "select table_name tableName, table_comment tableComment, create_time createTime from information_schema.tables where engine<>'MEMORY' and table_schema <> 'information_schema' order by create_time desc";
                ResultSetTableModel model = new ResultSetTableModel(connection, sql, true, 20, 0);
                model.execute();
                model.fetch();

                JPanel panel = new JPanel(new BorderLayout());
                panel.setPreferredSize(new Dimension(800, 600));

                JBTable table = model.getTable();
                new TableSpeedSearch(table);
                table.setMaxItemsForSizeCalculation(800);
                panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                panel.add(new JScrollPane(table), BorderLayout.CENTER);

                ConfirmDialog dialog = new ConfirmDialog(form.rootPanel, panel, "Table列表", true, event1 -> {
                    // Each confirm appends the first column (the table name) of the selected row,
                    // separated by commas: an empty field becomes "user", then "user,order".
                    // GenerateAction later splits the field on those commas.
                    Object selected = model.getValueAt(table.getSelectedRow(), 0);
                    if (selected != null) {
                        if (StringUtils.isNotBlank(form.tablesField.getText())) {
                            form.tablesField.setText(form.tablesField.getText() + "," + selected.toString());
                        } else {
                            form.tablesField.setText(selected.toString());
                        }
                    }
                }, null);
                dialog.show();
            } catch (Exception ex) {
                notifier.warnIn(project, "查询数据库表失败：" + ex.getMessage());
            } finally {
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (SQLException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }
        });

        // The label depends only on the controller, service, entity and mapper templates; a blank
        // dao, mapper XML or service interface template does not switch it to the set-up label.
        AppSettingsState settings = AppSettingsState.getInstance();
        // 没有配置模板则先配置
        if (StringUtils.isBlank(settings.controllerCodeTemplate)
                || StringUtils.isBlank(settings.serviceCodeTemplate)
                || StringUtils.isBlank(settings.entityCodeTemplate)
                || StringUtils.isBlank(settings.mapperCodeTemplate)
        ) {
            form.updateTemplateButton.setText("设置代码模板");
        } else {
            form.updateTemplateButton.setText("更新代码模板");
        }

        setCheckedIfNotBlank(settings.controllerCodeTemplate, form.controllerCheckBox);
        setCheckedIfNotBlank(settings.serviceCodeTemplate, form.serviceCheckBox);
        setCheckedIfNotBlank(settings.entityCodeTemplate, form.entityCheckBox);
        setCheckedIfNotBlank(settings.mapperCodeTemplate, form.mapperCheckBox);
        setCheckedIfNotBlank(settings.daoCodeTemplate, form.daoCheckBox);
        setCheckedIfNotBlank(settings.mapperXMLCodeTemplate, form.mapperXmlCheckBox);
        setCheckedIfNotBlank(settings.iServiceCodeTemplate, form.serviceInterfaceCheckBox);

        // An existing controller is unchecked so that it is not regenerated by default, but the
        // box stays enabled and can be checked again.
        if (StringUtils.isNotBlank(existingController)) {
            form.controllerCheckBox.setSelected(false);
        }
        // With an existing entity there is no table to read, so entity generation and every data
        // source and table control are disabled, and GenerateTask uses existingEntity in place of
        // generated entity code.
        if (StringUtils.isNotBlank(existingEntity)) {
            form.entityCheckBox.setSelected(false);
            form.entityCheckBox.setEnabled(false);
            form.dbComboBox.setEnabled(false);
            form.importDbButton.setEnabled(false);
            form.selectTablesButton.setEnabled(false);
            form.tablesField.setEnabled(false);
        }

        // settings is the instance fetched above. The panel is prefilled from it, and saveSettings
        // runs only from the confirm callback, so cancelling leaves the templates unchanged.
        form.updateTemplateButton.addActionListener(e -> {
            TemplateSettingsPanel templateSettingsPanel = new TemplateSettingsPanel(project);
            templateSettingsPanel.setControllerTemplate(settings.controllerCodeTemplate);
            templateSettingsPanel.setServiceTemplate(settings.serviceCodeTemplate);
            templateSettingsPanel.setEntityTemplate(settings.entityCodeTemplate);
            templateSettingsPanel.setMapperTemplate(settings.mapperCodeTemplate);
            templateSettingsPanel.setDaoTemplate(settings.daoCodeTemplate);
            templateSettingsPanel.setMapperXmlTemplate(settings.mapperXMLCodeTemplate);
            templateSettingsPanel.setServiceInterfaceTemplate(settings.iServiceCodeTemplate);
            templateSettingsPanel.panel.setPreferredSize(new Dimension(600, 400));
            ConfirmDialog confirmDialog = new ConfirmDialog(form.rootPanel, templateSettingsPanel.panel, "选择模板", true, (
                    event) -> {
                templateSettingsPanel.saveSettings();
            }, null);
            confirmDialog.show();
            confirmDialog.dispose();
        });

        // 代码文件位置配置
        this.codeLocation = new CodeLocationConfig(project, directory, getBasePackage());

        // codeLocation was built from the package field as it stood after prefill; later edits
        // reach the prompts only through getBasePackage while seted is false. Rows for unchecked
        // layers are disabled, but the confirm callback copies the module and package of all seven
        // rows into panel.locationConfig and sets seted; cancel does nothing.
        form.manualDirButton.addActionListener(e -> {
            TestGeneratorPanel panel = new TestGeneratorPanel(this.codeLocation);

            boolean controllerSelected = form.controllerCheckBox.isSelected();
            boolean serviceSelected = form.serviceCheckBox.isSelected();
            boolean mapperSelected = form.mapperCheckBox.isSelected();
            boolean daoSelected = form.daoCheckBox.isSelected();
            boolean entitySelected = form.entityCheckBox.isSelected();
            boolean serviceInterfaceSelected = form.serviceInterfaceCheckBox.isSelected();

            boolean mapperXmlSelected = form.mapperXmlCheckBox.isSelected();
            TestGeneratorPanel.setRowEnabled(controllerSelected, panel.controllerModuleBox, panel.controllerPackageField);
            TestGeneratorPanel.setRowEnabled(serviceSelected, panel.serviceModuleBox, panel.servicePackageField);
            TestGeneratorPanel.setRowEnabled(mapperSelected, panel.mapperModuleBox, panel.mapperPackageField);
            TestGeneratorPanel.setRowEnabled(daoSelected, panel.daoModuleBox, panel.daoPackageField);
            TestGeneratorPanel.setRowEnabled(entitySelected, panel.entityModuleBox, panel.entityPackageField);
            TestGeneratorPanel.setRowEnabled(serviceInterfaceSelected, panel.iServiceModuleBox, panel.iServicePackageField);
            TestGeneratorPanel.setRowEnabled(mapperXmlSelected, panel.mapperXMLModuleBox, panel.mapperXMLPackageField);

            ConfirmDialog confirmDialog = new ConfirmDialog(form.rootPanel, panel.panel, "确认目录", true, (
                    event) -> {
                panel.locationConfig.controllerModule = (Module) panel.controllerModuleBox.getSelectedItem();
                panel.locationConfig.serviceModule = (Module) panel.serviceModuleBox.getSelectedItem();
                panel.locationConfig.mapperModule = (Module) panel.mapperModuleBox.getSelectedItem();
                panel.locationConfig.daoModule = (Module) panel.daoModuleBox.getSelectedItem();
                panel.locationConfig.entityModule = (Module) panel.entityModuleBox.getSelectedItem();
                panel.locationConfig.iServiceModule = (Module) panel.iServiceModuleBox.getSelectedItem();
                panel.locationConfig.mapperXMLModule = (Module) panel.mapperXMLModuleBox.getSelectedItem();

                panel.locationConfig.controllerPackage = panel.controllerPackageField.getText();
                panel.locationConfig.servicePackage = panel.servicePackageField.getText();
                panel.locationConfig.mapperPackage = panel.mapperPackageField.getText();
                panel.locationConfig.daoPackage = panel.daoPackageField.getText();
                panel.locationConfig.entityPackage = panel.entityPackageField.getText();
                panel.locationConfig.iServicePackage = panel.iServicePackageField.getText();
                panel.locationConfig.mapperXMLPackage = panel.mapperXMLPackageField.getText();

                panel.locationConfig.seted = true;
            }, (event) -> {
            });
            confirmDialog.show();
            confirmDialog.dispose();
        });


    }

    /**
     * Read live from the text field each time, so prompts use whatever was typed last;
     * GenerateAction rejects a blank value before anything runs.
     */
    final String getBasePackage() {
        return form.packageField.getText();
    }

    /**
     * Returns the path of the first non-test source root ending in "resources", or null when there
     * is none; the suffix test also matches a folder such as "myresources".
     */
    private static String findResourcesPath(Module targetModule) {
        String resourcesDir = null;
        VirtualFile[] sourceRoots = ModuleRootManager.getInstance(targetModule).getSourceRoots(false);
        if (sourceRoots.length > 0) {
            for (VirtualFile vf : sourceRoots) {
                if (vf.getPath().endsWith("resources")) {
                    resourcesDir = vf.getPath();
                    break;
                }
            }
        }
        return resourcesDir;
    }

    /**
     * Defers parsing to the event thread, as the import button handler does.
     */
    private void importDataSource(String path) {
        ApplicationManager.getApplication().invokeLater(() -> readDataSource(path));
    }

    /**
     * Each call builds a new GenerateAction, so the OK button's label and handler come from here
     * rather than from a stored instance.
     */
    @Override
    protected @NotNull Action getOKAction() {
        return new GenerateAction(this, "生成");

    }


    /**
     * The keys put here ("controller", "service", "entity", "dao", "mapper", "iService",
     * "mapperXML") are the ones the generate methods look up, and each key is read only while its
     * matching checkbox is selected.
     */
    final Map<String, String> collectTemplates() {
        HashMap<String, String> templates = new HashMap<>();
        AppSettingsState settings = AppSettingsState.getInstance();
        loadTemplateWhen(form.controllerCheckBox.isSelected(), "controller", settings.controllerCodeTemplate, templates,
                form.rootPanel, form.updateTemplateButton);

        loadTemplateWhen(form.serviceCheckBox.isSelected(), "service", settings.serviceCodeTemplate, templates, form.rootPanel,
                form.updateTemplateButton);

        loadTemplateWhen(form.entityCheckBox.isSelected(), "entity", settings.entityCodeTemplate, templates, form.rootPanel,
                form.updateTemplateButton);

        loadTemplateWhen(form.daoCheckBox.isSelected(), "dao", settings.daoCodeTemplate, templates, form.rootPanel,
                form.updateTemplateButton);

        loadTemplateWhen(form.mapperCheckBox.isSelected(), "mapper", settings.mapperCodeTemplate, templates, form.rootPanel,
                form.updateTemplateButton);

        loadTemplateWhen(form.serviceInterfaceCheckBox.isSelected(), "iService", settings.iServiceCodeTemplate, templates, form.rootPanel,
                form.updateTemplateButton);

        loadTemplateWhen(form.mapperXmlCheckBox.isSelected(), "mapperXML", settings.mapperXMLCodeTemplate, templates,
                form.rootPanel, form.updateTemplateButton);


        return templates;
    }

    /**
     * Clearing and refilling resets the selection to the first entry; readDataSource selects its
     * new entry afterwards.
     */
    private void reloadDataSources() {
        form.dbComboBox.removeAllItems();
        AppSettingsState.getInstance().getDataSources().forEach(e -> {
            form.dbComboBox.addItem(e);
        });
    }


    /**
     * Builds one prompt for all checked Java layers and writes every Java block in the reply. The
     * parts go in this order: a header naming the inputs and requested layers, existing
     * controller, entity code, packages, templates of the checked layers, the description and
     * fixed notes. Mapper XML is left to generateMapperXml, which runs afterwards with the files
     * this call adds to writtenFiles.
     */
    final void generateRestCode(Map<String, String> codeTemplates, String description, List<String> writtenFiles, String entityCode, @NotNull ProgressIndicator indicator) {
        if (indicator == null) {
            throwNullArgument(0);
        }

        String prompt = "用下面提供已有的";

        // The header mentions entity code only when the entity box is checked, but the entity
        // block below is added whenever entityCode is non-blank, as in the existing-entity path
        // where the box is disabled.
        if (form.entityCheckBox.isSelected()) {
            prompt = prompt + "’Entity代码’";
        }

        if (StringUtils.isNotBlank(existingController)) {
            prompt = prompt + "’Controller代码’";
        }
        prompt += "及‘模版代码’，模仿生成Java [";

        // Each checked layer adds its name and ", ", so checking controller and service gives
        // "[Controller, Service implement, ]"; the trailing separator is sent as it is.
        if (form.controllerCheckBox.isSelected()) {
            prompt = prompt + "Controller, ";
        }
        if (form.serviceCheckBox.isSelected()) {
            prompt = prompt + "Service implement, ";
        }
        if (form.daoCheckBox.isSelected()) {
            prompt = prompt + "Dao implement, ";
        }
        if (form.mapperCheckBox.isSelected()) {
            prompt = prompt + "Mapper, ";
        }
        if (form.serviceInterfaceCheckBox.isSelected()) {
            prompt = prompt + "Service Interface, ";
        }
        prompt = prompt + "]代码。\n";

        if (StringUtils.isNotBlank(existingController)) {
            prompt = prompt + "\n已存在Controller代码：\n```java\n" + existingController + "\n```\n";
        }

        if (StringUtils.isNotBlank(entityCode)) {
            prompt = prompt + "\n已存在对应Entity代码:\n```java\n" + entityCode + "\n```\n";
        }

        // With seted, only the packages of the checked layers are listed, each followed by ";" on
        // one line; otherwise a single base package line is sent.
        if (codeLocation.seted) {
            prompt = prompt + "\n‘使用指定package’：\n";
            if (form.controllerCheckBox.isSelected()) {
                prompt = prompt + "Controller package: " + codeLocation.controllerPackage + ";";
            }
            if (form.serviceCheckBox.isSelected()) {
                prompt = prompt + "Service package: " + codeLocation.servicePackage + ";";
            }
            if (form.daoCheckBox.isSelected()) {
                prompt = prompt + "Dao package: " + codeLocation.daoPackage + ";";
            }
            if (form.mapperCheckBox.isSelected()) {
                prompt = prompt + "Mapper package: " + codeLocation.mapperPackage + ";";
            }
            if (form.serviceInterfaceCheckBox.isSelected()) {
                prompt = prompt + "Service Interface package: " + codeLocation.iServicePackage + ";";
            }

        } else {

            prompt = prompt + "\n‘通用package’：‘" + getBasePackage() + "'";
        }

        if (form.controllerCheckBox.isSelected()) {
            prompt = prompt + "\nController代码模版：\n```java\n"
                    + codeTemplates.get("controller") + "\n```\n";
        }

        if (form.serviceCheckBox.isSelected()) {
            prompt = prompt + "\nService代码模版：\n```java\n"
                    + codeTemplates.get("service") + "\n```\n";
        }

        if (form.daoCheckBox.isSelected()) {
            prompt = prompt + "\nDao代码模版：\n```java\n"
                    + codeTemplates.get("dao") + "\n```\n";
        }

        if (form.mapperCheckBox.isSelected()) {
            prompt = prompt + "\nMapper代码模版：\n```java\n"
                    + codeTemplates.get("mapper") + "\n```\n";
        }

        if (form.serviceInterfaceCheckBox.isSelected()) {
            prompt = prompt + "\nService Interface代码模版：\n```java\n"
                    + codeTemplates.get("iService") + "\n```\n";
        }
        if (StringUtils.isNotBlank(description)) {
            prompt = prompt + "\n其他描述：" + description;
        }
        // The note about putting annotations on their own lines pairs with fixAnnotationNewlines,
        // which writeCodeFile applies before saving.
        prompt = prompt +
                "\nNote:\n1. 只返回完整的代码内容\n2. 代码没有语法错误能正确编译，特别是annotation注解需要换行@Service需要转行或空格\n3. 参考模仿代码模版的风格，包括文件名以及package的形式\n4. 代码注释使用中文";


        indicator.setText("请求AI...");

        StringBuilder sb = new StringBuilder();
        // RestCodeConsumer collects the chunks into sb, which is read once streamText returns.
        GatewayProvider.createDefault().streamText(prompt, new RestCodeConsumer(sb), indicator);

        indicator.setText("处理AI返回结果...");
        // A reply may hold several fenced Java blocks, one per class; each is written separately
        // with a blank type, so resolveOutputPath picks the layer from the class itself.
        List<String> codeBlocks = CodeTextUtils.extractAllJavaBlocks(sb.toString());

        // A failed write is reported and the loop moves on to the next block, so one bad file does
        // not stop the others.
        for (String block : codeBlocks) {
            try {
                writeCodeFile(block, "", writtenFiles);
                indicator.setText("保存文件...");
            } catch (IOException ex) {
                notifier.warn("生成代码代码文件失败" + ex.getMessage());
            }
        }

    }

    /**
     * Requests a single mapper XML file. On the existing-entity path tableName and sqlCreate are
     * empty, which removes the SQL mention and the SQL block, so the entity code, package and
     * mapper XML template carry the structure. The whole reply is handled as one result rather
     * than split into blocks.
     */
    final void generateMapperXml(String tableName, String sqlCreate, Map<String, String> codeTemplates, String description, List<String> writtenFiles, String entityCode, ProgressIndicator indicator) {
        String prompt = "用下面提供的";

        if (StringUtils.isNotBlank(tableName)) {
            prompt = prompt + "‘建表SQL’，";
        }


        prompt = prompt + "‘模版代码’与已有的’Entity代码’";

        prompt = prompt + "模仿生成Mapper XML \n";

        if (StringUtils.isNotBlank(sqlCreate)) {
            prompt = prompt + "建表SQL：\n```SQL\n" + sqlCreate + "\n```\n";
        }

        if (StringUtils.isNotBlank(existingController)) {
            prompt = prompt + "\n已存在Controller代码：\n```java\n" + existingController + "\n```\n";
        }


        if (StringUtils.isNotBlank(entityCode)) {
            prompt = prompt + "\n已存在对应Entity代码:\n```java\n" + entityCode + "\n```\n";
        }

        // Unlike generateRestCode, seted here sends only the mapper XML package.
        if (codeLocation.seted) {
            prompt = prompt + "\n‘使用指定package’：" + codeLocation.mapperXMLPackage;
        } else {
            prompt = prompt + "\n‘通用package’：‘" + getBasePackage() + "'";
        }

        if (form.mapperXmlCheckBox.isSelected()) {
            prompt = prompt + "\nMapper XML代码模版：\n```java\n"
                    + codeTemplates.get("mapperXML") + "\n```\n";
        }

        if (StringUtils.isNotBlank(description)) {
            prompt = prompt + "\n其他描述：" + description;
        }

        prompt = prompt + """
                
                Note:
                1. 只返回完整的代码内容，不能输出任何额外内容
                2. 代码没有语法错误能正确编译
                3. 参考模仿代码模版的风格，包括文件名以及package的形式
                4. 代码注释使用中文""";
        indicator.setText("请求AI...");

        StringBuilder sb = new StringBuilder();
        GatewayProvider.createDefault().streamText(prompt, new MapperXmlConsumer(sb), indicator);

        indicator.setText("保存文件...");
        try {
            // tableName only supplies the fallback file name; writeMapperXml prefers the name of a
            // Mapper class already written.
            writeMapperXml(tableName, sb.toString(), writtenFiles);
        } catch (IOException ex) {
            notifier.warn("生成代码Mapper XML文件失败" + ex.getMessage());
        }
    }

    /**
     * The target directory is the mapper XML dir of the location config (by default the module's
     * resources/mapper).
     */
    private void writeMapperXml(String tableName, String xmlCode, List<String> writtenFiles) throws IOException {
        // Holds a directory path from getMapperXMLDir; the file path is that directory plus "/"
        // and the file name.
        String basePackage = codeLocation.getMapperXMLDir();

        // 有生成的Mapper时沿用其文件名
        String relativePart = tableName + ".xml";
        // The last written path containing "Mapper" anywhere (this table's mapper) wins:
        // ".../UserMapper.java" gives "UserMapper.xml" (Windows backslashes count as slashes). With
        // no such path, table "user" gives "user.xml", and an empty table name gives ".xml".
        for (int i = writtenFiles.size() - 1; i >= 0; i--) {
            String file = writtenFiles.get(i);
            if (file.contains("Mapper")) {
                String fileName = file.substring(file.replace('\\', '/').lastIndexOf("/") + 1);
                relativePart = fileName.replaceFirst("\\.java$", ".xml");
                break;
            }
        }
        Path path = Path.of(basePackage + "/" + relativePart);
        // Only the XML block of the reply is written, and fixAnnotationNewlines is not applied
        // here as it is for Java files.
        CodeTextUtils.writeFile(CodeTextUtils.extractXmlBlock(xmlCode), path);
        writtenFiles.add(path.toString());
        // The VFS refresh comes first so that PsiUtils can find the new file; the reformat then
        // runs inside a read action.
        VfsUtils.refreshDirectory(path);
        ApplicationManager.getApplication().runReadAction(() -> {
            PsiFile psiFile = PsiUtils.findPsiFileByPath(project, path.toString());
            CodeTextUtils.reformatFile(project, psiFile);
        });
        notifier.debugIn(project, "成功生成代码：" + path);
    }

    /**
     * Asks the gateway for an entity class in one non-streaming query and returns the extracted
     * Java block, which GenerateTask passes to the later prompts. It returns null when an
     * IOException is thrown, and GenerateTask then skips the table. When writeCodeFile skips the
     * file (an unparsable block or a declined overwrite), the code is still returned and used.
     */
    final String generateEntityCode(String sqlCreate, @NotNull String entityCodeTemplate, @NotNull String description, List<String> writtenFiles) {
        if (entityCodeTemplate == null) {
            throwNullArgument(1);
        }

        // sqlCreate and the template go into fenced blocks; the package line follows directly,
        // because the template block already ends with a newline.
        String prompt = "用下面提供的‘建表SQL’，‘package’以及‘Entity代码模版’模仿生成Java Entity代码。\n建表SQL：\n```SQL\n" + sqlCreate + "\n```\n代码模版:\n```java\n"
                + entityCodeTemplate + "\n```\n";

        if (codeLocation.seted) {
            prompt = prompt + "‘指定package’：‘" + codeLocation.entityPackage + "'";
        } else {
            prompt = prompt + "‘通用package’：‘" + getBasePackage() + "'";
        }

        if (StringUtils.isNotBlank(existingController)) {
            prompt = prompt + "\nController代码：\n```java\n" + existingController + "\n```\n";
        }

        if (StringUtils.isNotBlank(description)) {
            prompt = prompt + "\n其他描述：" + description;
        }

        // Note 5 asks the model to leave out common base fields such as id and createTime when the
        // template extends a class, so the entity does not declare inherited columns again.
        prompt = prompt + """
                
                Note:
                1. 只返回代码内容
                2. 代码没有语法错误能正确编译，特别是@Repository需要转行或空格
                3. 参考模仿代码模版的风格，包括文件名以及package的形式
                4. 代码注释使用中文\s
                5. Entity代码模版有继承类的话，生成代码忽略id,createTime,updateTime,createBy,updateBy,deleted,isDeleted字段""";

        String ret = GatewayProvider.createDefault().query(prompt);
        notifier.debug("generateEntityCode: " + ret);
        try {
            ret = CodeTextUtils.extractJavaBlock(ret);
            // The type "entity" is passed explicitly, so resolveOutputPath does not work out the
            // layer from the class name.
            writeCodeFile(ret, "entity", writtenFiles);
        } catch (IOException ex) {
            notifier.warn("生成代码Entity文件失败" + ex.getMessage());
            return null;
        }

        return ret;
    }


    /**
     * Writes one Java class to the path derived from its own package and name, records it in
     * writtenFiles, refreshes the VFS and reformats it. writtenFiles is shared across one
     * GenerateTask run: writeMapperXml scans it for a Mapper file, and the task processes and
     * lists it at the end.
     */
    private void writeCodeFile(String code, String type, List<String> writtenFiles) throws IOException {
        Path path = resolveOutputPath(type, code);
        // resolveOutputPath has already reported the unparsable block, so nothing is written or
        // recorded.
        if (path == null) {
            return;
        }

        // Only an explicit No skips the file; closing the confirmation returns CLOSED_OPTION,
        // which falls through and overwrites. This runs in the background task, so the question
        // is asked on the event thread.
        if (FileUtil.exists(path.toString())) {
            // A one-element array carries the answer out of the lambda, because a local variable
            // cannot be assigned inside it.
            int[] answer = new int[1];
            ApplicationManager.getApplication().invokeAndWait(() -> answer[0] = JOptionPane.showConfirmDialog(form == null ? null : form.rootPanel, "文件已存在，是否覆盖？", "文件已存在", JOptionPane.YES_NO_OPTION));
            if (answer[0] == JOptionPane.NO_OPTION) {
                return;
            }
        }

        CodeTextUtils.writeFile(CodeTextUtils.fixAnnotationNewlines(code), path);
        // The path is recorded only after a successful write, so a declined overwrite leaves the
        // file out of the summary and out of the mapper name lookup.
        writtenFiles.add(path.toString());

        VfsUtils.refreshDirectory(path);

        ApplicationManager.getApplication().runReadAction(() -> {
            PsiFile psiFile = PsiUtils.findPsiFileByPath(project, path.toString());
            CodeTextUtils.reformatFile(project, psiFile);
        });

        notifier.debugIn(project, "成功生成代码：" + path);
    }

    /**
     * Parses the package and type name from the block; if either is blank, the whole block is
     * logged and null is returned. A blank type is replaced by resolveDefaultType(typeName), and a
     * "service" block for which hasInterface is true is filed as "iService" before codeLocation
     * maps it to a path.
     */
    private Path resolveOutputPath(String type, String block) {
        String packageName = CodeTextUtils.getPackageName(block);
        String typeName = CodeTextUtils.getTypeName(block);
        if (StringUtils.isBlank(packageName) || StringUtils.isBlank(typeName)) {
            notifier.warn("代码解析失败:" + block);
            return null;
        }

        if (StringUtils.isBlank(type)) {
            type = resolveDefaultType(typeName);
        }

        if (type.equals("service") && CodeTextUtils.hasInterface(block)) {
            type = "iService";
        }

        return Path.of(codeLocation.getPathOfType(type, packageName, typeName));
    }

    /**
     * removeAll only detaches child components while the form's fields still reference them, so
     * their checkbox state and text stay readable if GenerateTask runs after GenerateAction
     * disposes the dialog.
     */
    @Override
    protected void dispose() {
        form.rootPanel.removeAll();
        super.dispose();
    }

    /**
     * Reads the spring.datasource url, username and password from a .yml or .properties file,
     * checking the extension case-insensitively. Any other extension, a parse error or a cast
     * error lands in the catch and is reported with the file path. A complete result becomes a new
     * DBConfig at the front of the saved list and is selected in the combo.
     */
    private void readDataSource(String filePath) {
        try {
            if (project == null) {
                DataSourceConfigs.throwIllegalArgument(0);
            }

            if (filePath == null) {
                DataSourceConfigs.throwIllegalArgument(1);
            }

            String url = null;
            String username = null;
            String password = null;
            if (filePath.toLowerCase().endsWith(".yml")) {
                Yaml yaml = new Yaml();
                InputStream in = new FileInputStream(filePath);
                // loadAll walks every YAML document in the file. Documents without a spring key
                // are skipped, and a later document overwrites only the keys it sets: if the first
                // has url, username and password and the second has only url, the result is the
                // second url with the first username and password.
                for (Object o : yaml.loadAll(in)) {
                    Map<String, Map<String, Object>> config = (Map) o;
                    Object springObj = config.get("spring");
                    if (springObj == null) {
                        continue;
                    }
                    Object datasource = ((Map) springObj).get("datasource");
                    if (datasource != null) {
                        Map<String, Object> datasourceMap = (Map<String, Object>) datasource;
                        Object urlObj = datasourceMap.get("url");
                        Object usernameObj = datasourceMap.get("username");
                        Object passwordObj = datasourceMap.get("password");

                        if (urlObj != null) {
                            url = urlObj.toString();
                        }
                        if (usernameObj != null) {
                            username = usernameObj.toString();
                        }
                        if (passwordObj != null) {
                            password = passwordObj.toString();
                        }
                    }
                }
                in.close();
            } else if (filePath.toLowerCase().endsWith(".properties")) {
                Properties properties = new Properties();
                FileReader reader = new FileReader(filePath);
                properties.load(reader);
                url = properties.getProperty("spring.datasource.url");
                username = properties.getProperty("spring.datasource.username");
                password = properties.getProperty("spring.datasource.password");
                reader.close();
            } else {
                throw new IllegalArgumentException("不支持的文件类型");
            }
            DBConfig newDb;
            // isEmpty is used, not isBlank, so a whitespace-only password counts as present. If
            // any of the three is missing, DataSourceConfigs.parseDbConfigFile gets a second try,
            // and a null from it becomes an error.
            if (!StringUtils.isEmpty(url) && !StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
                String dbName = DataSourceConfigs.buildDbName(project);
                newDb = new DBConfig(dbName, url, username, password);
            } else {
                newDb = DataSourceConfigs.parseDbConfigFile(project, filePath);
                if (newDb == null) {
                    throw new IllegalArgumentException("数据源配置不完整/结构不同spring.datasource.url");
                }
            }

            // Index 0 puts the import first in the saved list; reloadDataSources then rebuilds the
            // combo from getDataSources before the new entry is selected.
            AppSettingsState.getInstance().getDataSources().add(0, newDb);
            reloadDataSources();
            form.dbComboBox.setSelectedItem(newDb);
        } catch (Exception ex) {
            notifier.warn("从" + filePath + "导入数据库配置失败：" + ex.getMessage());
        }
    }


    /**
     * Index 1 names the codeTemplate parameter of generateEntityCode; 0 and every other index fall
     * to the default branch and name the indicator parameter of generateRestCode. The formatted
     * message is thrown as an IllegalArgumentException.
     */
    private static void throwNullArgument(int i) {
        Object[] args = new Object[3];
        switch (i) {
            case 0:
            default:
                args[0] = "indicator";
                break;
            case 1:
                args[0] = "codeTemplate";
                break;
        }

        args[1] = "com/sydetix/plugins/xquality/ui/CodeGenerateDialog";
        switch (i) {
            case 0:
            default:
                args[2] = "generateRestCode";
                break;
            case 1:
                args[2] = "generateEntityCode";
        }

        String msg = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", args);
        throw new IllegalArgumentException(msg);
    }

}
