package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.StandardFileSystems;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.util.Consumer;

import java.awt.KeyboardFocusManager;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Stand-in for the IntelliJ IDE's FileChooser: a JFileChooser whose picks come back as the core's
 * local VirtualFiles; an empty array when cancelled.
 */
public final class FileChooser {
    private FileChooser() {
    }

    /**
     * The project argument is not used in this stub, unlike the IDE's FileChooser, which passes it
     * on to the chooser it creates.
     */
    public static VirtualFile[] chooseFiles(FileChooserDescriptor descriptor, Project project, VirtualFile toSelect) {
        VirtualFileSystem local = StandardFileSystems.local();
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(descriptor.title);
        chooser.setMultiSelectionEnabled(descriptor.chooseMultiple);
        // In this stub hideIgnored hides the operating system's hidden files, unlike the IDE,
        // where it hides the files that match the IDE's ignored-file patterns.
        chooser.setFileHidingEnabled(descriptor.hideIgnored);
        chooser.setFileSelectionMode(descriptor.chooseFiles
                ? descriptor.chooseFolders ? JFileChooser.FILES_AND_DIRECTORIES : JFileChooser.FILES_ONLY
                : JFileChooser.DIRECTORIES_ONLY);
        chooser.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File file) {
                VirtualFile vf = local.findFileByPath(file.getPath());
                return file.isDirectory() || vf != null && descriptor.fileFilter.value(vf);
            }

            @Override
            public String getDescription() {
                return descriptor.title == null ? "" : descriptor.title;
            }
        });
        if (toSelect != null) {
            chooser.setSelectedFile(new File(toSelect.getPath()));
        }
        if (chooser.showOpenDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow())
                != JFileChooser.APPROVE_OPTION) {
            return new VirtualFile[0];
        }
        File[] picked = descriptor.chooseMultiple ? chooser.getSelectedFiles() : new File[]{chooser.getSelectedFile()};
        return Arrays.stream(picked).map(f -> local.findFileByPath(f.getPath())).filter(Objects::nonNull)
                .toArray(VirtualFile[]::new);
    }

    public static VirtualFile chooseFile(FileChooserDescriptor descriptor, Project project, VirtualFile toSelect) {
        VirtualFile[] files = chooseFiles(descriptor, project, toSelect);
        return files.length == 0 ? null : files[0];
    }

    /** Hands the picks to the callback, unless the user cancelled. */
    public static void chooseFiles(FileChooserDescriptor descriptor, Project project, VirtualFile toSelect,
                                   Consumer<? super List<VirtualFile>> callback) {
        VirtualFile[] files = chooseFiles(descriptor, project, toSelect);
        if (files.length > 0) {
            callback.consume(Arrays.asList(files));
        }
    }
}
