/*
 * Runs generation as a background task. For each table in ddls (name to CREATE statement) it can
 * generate the entity first, then the Java layers and mapper XML using that entity code, all
 * adding to one list of written paths. With no statements but an existing entity, the Java layers
 * and XML are generated once from that code. The list is then passed to
 * AbstractTemplateDialog.generateAll under a read action, summarised in a notification and
 * recorded with the raw table text.
 */
package com.sydetix.plugins.xquality.ui2;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.sydetix.plugins.xquality.actions.AbstractTemplateDialog;
import com.sydetix.plugins.xquality.services.ActivityRecorder;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

final class GenerateTask extends Task.Backgroundable {
    private Map ddls;
    private Map templates;
    private String tables;
    private GenerateAction owner;

    GenerateTask(GenerateAction owner, Project project, String title, Map ddls, Map templates, String tables) {
        // The final true lets the task be cancelled from its progress indicator.
        super(project, title, true);
        this.owner = owner;
        this.ddls = ddls;
        this.templates = templates;
        this.tables = tables;
    }

    @Override
    public final void run(@NotNull ProgressIndicator progressindicator) {
        if (progressindicator == null) {
            reportNullIndicator();
        }

        CodeGenerateDialog.notifier.debugIn(owner.owner.project, "开始生成代码...");
        // Shared by all tables and steps; writeMapperXml searches it from the newest entry, so it
        // finds the Mapper written most recently first.
        List<String> list = new ArrayList<>();
        String description = this.owner.owner.form.descriptionArea.getText();
        // Entries arrive in HashMap order, not in the order the tables were typed.
        this.ddls.forEach((tn, sqlCreate) -> {
            String entityCode = "";
            if (this.owner.owner.form.entityCheckBox.isSelected()) {
                progressindicator.setText("生成Entity代码...");
                entityCode = this.owner.owner.generateEntityCode((String)sqlCreate, (String)this.templates.get("entity"), description, list);
                // A blank entity result ends this table's lambda early, and the remaining tables
                // still run.
                if (StringUtils.isBlank(entityCode)) {
                    progressindicator.setText("生成Entity代码失败...");
                    return;
                }
            }

            // The Java layers run only when controller, service or mapper is checked; dao or
            // service interface alone trigger nothing, and mapper XML is nested inside this check.
            if (this.owner.owner.form.controllerCheckBox.isSelected() || this.owner.owner.form.serviceCheckBox.isSelected() || this.owner.owner.form.mapperCheckBox.isSelected()) {
                this.owner.owner.generateRestCode(this.templates, description, list, entityCode, progressindicator);
                if (this.owner.owner.form.mapperXmlCheckBox.isSelected()) {
                    this.owner.owner.generateMapperXml((String)tn, (String)sqlCreate, this.templates, description, list, entityCode, progressindicator);
                }
            }

        });
        // Reached only when no statements were loaded. generateRestCode is called here without
        // checking the layer boxes, and the empty table name leaves the XML file name to the
        // Mapper class that was written.
        if (this.ddls.isEmpty() && StringUtils.isNotBlank(this.owner.owner.existingEntity)) {
            this.owner.owner.generateRestCode(this.templates, description, list, this.owner.owner.existingEntity, progressindicator);
            if (this.owner.owner.form.mapperXmlCheckBox.isSelected()) {
                this.owner.owner.generateMapperXml("", "", this.templates, description, list, this.owner.owner.existingEntity, progressindicator);
            }
        }

        ApplicationManager.getApplication().runReadAction(() -> {
            AbstractTemplateDialog.generateAll(this.owner.owner.project, list);
        });
        String result = "";

        // Builds one file name per line, for example "UserController.java\nUserMapper.xml\n".
        Iterator<String> iterator = list.iterator();
        while (iterator.hasNext()) {
            result = result + Path.of(iterator.next()).getFileName() + "\n";
        }

        // tables is the raw comma-separated field text and can be blank on the existing-entity
        // path.
        ActivityRecorder.record(this.owner.owner.project, this.tables, list);
        CodeGenerateDialog.notifier.showNotification(this.owner.owner.project, "代码生成成功", result, true);
    }

    /**
     * Throws an IllegalArgumentException whose fixed message names the indicator parameter.
     */
    private static void reportNullIndicator() {
        String msg = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "indicator", "com/sydetix/plugins/xquality/ui/CodeGenerateDialog$1$1", "run");
        throw new IllegalArgumentException(msg);
    }
}
