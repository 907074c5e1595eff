/*
 * Registers a file as the code template for one generator category: the file open in the editor,
 * or else the file containing the selected element. update and actionPerformed find that file the
 * same way. detectTemplateType guesses a category from the file name. The guess labels the menu
 * entry and preselects the choice in the dialog. saveTemplate then writes the file's path into the
 * matching field of the shared AppSettingsState instance.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDirectoryContainer;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPackage;
import com.sydetix.plugins.xquality.code.PsiUtils;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.settings.AppSettingsState;

import java.nio.file.Path;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class SaveAsCodeTemplateAction extends BaseAction {

    private static final NotificationLogger LOG = new NotificationLogger(SaveAsCodeTemplateAction.class);

    @Override
    public void update(@NotNull final AnActionEvent e) {
        // Set the menu text from the file in the editor or the selected element
        final DataContext dataContext = e.getDataContext();
        final Project project = CommonDataKeys.PROJECT.getData(dataContext);
        final Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
        // An open editor wins over the selected element; when neither gives a file, the
        // presentation keeps whatever text it already had.
        if (editor != null) {
            final PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
            if(psiFile == null){
                return;
            }
            updatePresentation(e, psiFile);
        } else {
            final PsiElement element = CommonDataKeys.PSI_ELEMENT.getData(dataContext);
            if (element == null) {
                return;
            }

            // Directories and packages are not one file that could become a template, so they
            // leave the label unchanged.
            final boolean pkgContext = element instanceof PsiDirectoryContainer || element instanceof PsiPackage ||
                    element instanceof PsiDirectory;
            if (pkgContext) {
                return;
            }
            updatePresentation(e, element.getContainingFile());
        }
    }

    @Override
    public void actionPerformed(@NotNull final AnActionEvent e) {
        final DataContext dataContext = e.getDataContext();
        final Project project = CommonDataKeys.PROJECT.getData(dataContext);
        final Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
        // Uses the same file lookup as update, so the file that gets saved is the one the menu
        // text named.
        if (editor != null) {
            final PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
            if(psiFile == null){
                return;
            }
            saveTemplate(psiFile);
        } else {
            final PsiElement element = CommonDataKeys.PSI_ELEMENT.getData(dataContext);
            if (element == null) {
                return;
            }
            final boolean pkgContext = element instanceof PsiDirectoryContainer || element instanceof PsiPackage ||
                    element instanceof PsiDirectory;
            if (pkgContext) {
                return;
            }
            saveTemplate(element.getContainingFile());
        }
    }

    /**
     * Asks for a category, preselected with the guessed type, and stores this file's path under
     * it. Each category holds a single path, so saving another file for the same category replaces
     * the earlier one.
     */
    private static void saveTemplate(PsiFile psiFile) {
        final String fname = psiFile.getName().toLowerCase();
        //自动判断当前处理的是哪类的文件
        //controller、service、service interface、dao、mapper、mapper xml、entity
        String type = detectTemplateType(psiFile);
        final String[] options = new String[] {
                "controller",
                "service",
                "mapper",
                "dao",
                "entity",
                "service interface",
                "mapper xml"
        };
        //输入代码模板类型名
        String selectedType = (String) JOptionPane.showInputDialog(null,
                "请选择类型", "", JOptionPane.PLAIN_MESSAGE, null,
                options, type);
        // A cancelled or closed dialog returns null and saves nothing; a blank type stops the save too.
        if (selectedType == null) {
            return;
        }
        type = selectedType;
        if (StringUtils.isBlank(type)) {
            return;
        }

        //保存模板文件路径到设置
        final Path target = PsiUtils.toNioPath(psiFile);
        // Case labels match the option strings word for word, since the dialog returns one of
        // those strings.
        switch (type){
            case "controller":{
                AppSettingsState.getInstance().controllerCodeTemplate = target.toString();
                break;
            }
            case "service":{
                AppSettingsState.getInstance().serviceCodeTemplate = target.toString();
                break;
            }
            case "service interface":{
                AppSettingsState.getInstance().iServiceCodeTemplate = target.toString();
                break;
            }
            case "mapper":{
                AppSettingsState.getInstance().mapperCodeTemplate = target.toString();
                break;
            }
            case "dao":{
                AppSettingsState.getInstance().daoCodeTemplate = target.toString();
                break;
            }
            case "mapper xml":{
                AppSettingsState.getInstance().mapperXMLCodeTemplate = target.toString();
                break;
            }
            case "entity":{
                AppSettingsState.getInstance().entityCodeTemplate = target.toString();
                break;
            }
            default:{
            }
        }
        LOG.showInfo("保存成功");
    }

    /**
     * The label is changed only outside the main menu and action search, which keep their default
     * text. An empty guess gives the generic label.
     */
    private static void updatePresentation(@NotNull final AnActionEvent e, PsiFile psiFile) {
        final Presentation presentation = e.getPresentation();
        if (!ActionPlaces.isMainMenuOrActionSearch(e.getPlace())) {
            final String type = detectTemplateType(psiFile);
            if (StringUtils.isBlank(type)) {
                presentation.setText("保存为代码模版");
            }else{
                presentation.setText("保存为" + type +"代码模版");
            }
        }
    }

    /**
     * Tests run in a fixed order on the lower-cased file name, the first match wins, and an empty
     * string means no match. For example, UserMapper.xml becomes usermapper.xml, which ends with
     * xml before the mapper test is reached, so it gives mapper xml. OrderServiceAction.java gives
     * controller because action is tested before service.
     */
    @NotNull
    private static String detectTemplateType(PsiFile psiFile){
        String type = "";
        final String fname = psiFile.getName().toLowerCase();
        //自动判断当前处理的是哪类的文件
        //controller、service、service interface、dao、mapper、mapper xml、entity
        if(fname.contains("controller") || fname.contains("action")){
            type = "controller";
        }else if(fname.contains("service")){
            type = "service";
            // Any occurrence of interface anywhere in the file text, comments and strings
            // included, turns the guess into service interface.
            if(psiFile.getText().contains("interface")){
                type = "service interface";
            }
        }else if(fname.contains("dao")){
            type = "dao";
        }else if(fname.endsWith("xml")){
            type = "mapper xml";
        }else if(fname.contains("mapper")){
            type = "mapper";
        }else if(fname.contains("entity") || fname.contains("dto") || fname.contains("vo")){
            type = "entity";
        }
        return type;
    }
}
