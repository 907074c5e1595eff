package com.sydetix.plugins.xquality.actions;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileEditor.impl.LoadTextUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaDirectoryService;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiPackage;

import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;

import com.sydetix.plugins.xquality.code.VfsUtils;

/**
 * Base dialog for generating code from templates.
 */
public abstract class AbstractTemplateDialog extends DialogWrapper {

    /**
     * Kept so resolvePackage opens the package chooser for the same project the dialog belongs to.
     */
    private Project project;

    public AbstractTemplateDialog(Project project) {
        super(project);
        this.project = project;
    }


    /**
     * Opens each entry of filePaths in the editor, in list order. An empty list does nothing.
     */
    public static void generateAll(Project project, List<String> filePaths) {
        for (String filePath : filePaths) {
            VfsUtils.openFileInEditor(project, filePath);
        }
    }


    /**
     * The box is selected only when attr has non-whitespace text, so null, empty and blank values
     * all leave it cleared.
     */
    protected static void setCheckedIfNotBlank(String attr, JCheckBox checkBox) {
        boolean checked = StringUtils.isNotBlank(attr);
        checkBox.setSelected(checked);
    }


    /**
     * Loads the template at the given path into the queue when the option is checked.
     *
     * @param isChecked whether the option is selected
     * @param key       template key, also used in messages
     * @param tplPath   template file path
     * @param mulQueue  map receiving the template content by key
     * @param component parent component for error dialogs
     * @param okButton  button the error text is shown for
     */
    protected final void loadTemplateWhen(boolean isChecked, String key, String tplPath, Map<String, String> mulQueue, JComponent component, JButton okButton) {
        // When the option is unchecked, no file is read and mulQueue is left untouched.
        if (isChecked) {
            // A missing path or a missing file is reported in a modal dialog, and nothing is added
            // to mulQueue.
            if (StringUtils.isBlank(tplPath)) {
                JOptionPane.showMessageDialog(component, key + "\u6a21\u677f\u672a\u8bbe\u7f6e", "\u9519\u8bef", JOptionPane.ERROR_MESSAGE);
                return;
            }
            VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(tplPath);
            if (virtualFile == null){
                JOptionPane.showMessageDialog(component, key + "\u6a21\u677f\u4e0d\u5b58\u5728", "\u9519\u8bef", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // The content is read inside a read action. A blank template is reported through
            // setErrorText instead of a dialog. Only non-blank content reaches mulQueue, and it
            // replaces any earlier value under the same key.
            ApplicationManager.getApplication().runReadAction(() -> {
                String tplContent = LoadTextUtil.loadText(virtualFile).toString();
                if (StringUtils.isBlank(tplContent)) {
                    setErrorText(key + "\u6a21\u677f\u4e3a\u7a7a", okButton);
                    return;
                }
                mulQueue.put(key, tplContent);
            });
        }
    }


    /**
     * Loads the template at the given path into the queue.
     *
     * @param key       template key, also used in messages
     * @param tplPath   template file path
     * @param mulQueue  map receiving the template content by key
     * @param component parent component for error dialogs
     * @param okButton  button the error text is shown for
     */
    private void loadTemplate(String key, String tplPath, Map<String, String> mulQueue, JComponent component, JButton okButton) {
        // Same checks and results as loadTemplateWhen, without the checkbox condition.
        if (StringUtils.isBlank(tplPath)) {
            JOptionPane.showMessageDialog(component, key + "\u6a21\u677f\u672a\u8bbe\u7f6e", "\u9519\u8bef", JOptionPane.ERROR_MESSAGE);
            return;
        }
        VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(tplPath);
        if (virtualFile == null){
            JOptionPane.showMessageDialog(component, key + "\u6a21\u677f\u4e0d\u5b58\u5728", "\u9519\u8bef", JOptionPane.ERROR_MESSAGE);
            return;
        }
        ApplicationManager.getApplication().runReadAction(() -> {
            String tplContent = LoadTextUtil.loadText(virtualFile).toString();
            if (StringUtils.isBlank(tplContent)) {
                setErrorText(key + "\u6a21\u677f\u4e3a\u7a7a", okButton);
                return;
            }
            mulQueue.put(key, tplContent);
        });
    }


    /**
     * Chooses the package for generated code from the name of the given directory. Returns null
     * when the chooser is cancelled or yields no directory.
     */
    public final PsiPackage resolvePackage(PsiDirectory directory) {
        String dirName = directory.getName();
        switch (dirName) {
            // source roots: let the user pick the target package
            case "src":
            case "test":
            case "main":
            case "java":
            case "resources":
                // Folders only, single selection, starting at the given directory.
                FileChooserDescriptor srcDescriptor = new FileChooserDescriptor(false, true, false, false, false, false);
                srcDescriptor.setTitle("\u9009\u62e9\u751f\u6210\u4ee3\u7801\u7684Package");
                srcDescriptor.setHideIgnored(false);
                srcDescriptor.setShowFileSystemRoots(false);
                VirtualFile[] files = FileChooser.chooseFiles(srcDescriptor, project, directory.getVirtualFile());
                // Only the first pick is used. A cancelled chooser gives an empty array and falls
                // through to return null.
                if (files.length > 0 && files[0].isDirectory()) {
                    JavaDirectoryService service = JavaDirectoryService.getInstance();
                    return service.getPackage(PsiManager.getInstance(project).findDirectory(files[0]));
                }
                break;
            // layer directories: use the parent package
            case "controller":
            case "controllers":
            case "action":
            case "actions":
            case "service":
            case "services":
            case "entity":
            case "entities":
            case "mapper":
            case "mappers":
            case "dao":
                // A layer directory is not the target package itself. For example, a "service"
                // folder under com/acme/app yields com.acme.app.
                JavaDirectoryService service = JavaDirectoryService.getInstance();
                return service.getPackage(directory.getParentDirectory());
            // Any other directory is taken as the package itself.
            default:
                return JavaDirectoryService.getInstance().getPackage(directory);
        }
        return null;
    }

    /**
     * Same as resolveType, but falls back to "entity" when no name matches.
     */
    protected static String resolveDefaultType(String beanClassName) {
        return resolveType(beanClassName, "entity");
    }

    /**
     * Matching is a case-insensitive substring test, and the first match wins in the order below.
     * So "UserMapperDao" gives "mapper", "OrderServiceController" gives "controller", and
     * "UserDAO" gives "dao". beanClassName must not be null.
     */
    protected static String resolveType(String beanClassName, String defaultType) {
        if (beanClassName.toLowerCase().contains("controller")) {
            return "controller";
        }
        if (beanClassName.toLowerCase().contains("service")) {
            return "service";
        }
        if (beanClassName.toLowerCase().contains("mapper")) {
            return "mapper";
        }
        if (beanClassName.toLowerCase().contains("dao")) {
            return "dao";
        }
        if (beanClassName.toLowerCase().contains("entity")) {
            return "entity";
        }
        return defaultType;
    }

}
