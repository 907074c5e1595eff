package com.intellij.openapi.fileChooser;

/** Stand-in for the IntelliJ IDE's FileChooserDescriptorFactory: the usual chooser descriptors. */
public final class FileChooserDescriptorFactory {
    private FileChooserDescriptorFactory() {
    }

    public static FileChooserDescriptor createSingleFileDescriptor(String extension) {
        return new FileChooserDescriptor(true, false, false, false, false, false)
                .withFileFilter(file -> extension.equalsIgnoreCase(file.getExtension()));
    }

    public static FileChooserDescriptor createMultipleFilesNoJarsDescriptor() {
        return new FileChooserDescriptor(true, false, false, false, false, true);
    }
}
