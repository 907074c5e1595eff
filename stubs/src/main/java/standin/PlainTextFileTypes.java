package standin;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.openapi.fileTypes.UnknownFileType;
import com.intellij.openapi.vfs.VirtualFile;

/**
 * Part of the stand-in IDE (not an IDE class): the core's file types, with a file of a type it does
 * not know (.properties, .yml, ...) taken as plain text, as the IDE opens such a file.
 */
final class PlainTextFileTypes extends FileTypeRegistry {
    private final FileTypeRegistry core;

    PlainTextFileTypes(FileTypeRegistry core) {
        this.core = core;
    }

    @Override
    public FileType getFileTypeByFile(VirtualFile file) {
        FileType type = core.getFileTypeByFile(file);
        return type == UnknownFileType.INSTANCE && !file.isDirectory() ? PlainTextFileType.INSTANCE : type;
    }

    @Override
    public boolean isFileIgnored(VirtualFile file) {
        return core.isFileIgnored(file);
    }

    @Override
    public FileType[] getRegisteredFileTypes() {
        return core.getRegisteredFileTypes();
    }

    @Override
    public FileType getFileTypeByFileName(String fileName) {
        return core.getFileTypeByFileName(fileName);
    }

    @Override
    public FileType getFileTypeByExtension(String extension) {
        return core.getFileTypeByExtension(extension);
    }

    @Override
    public FileType findFileTypeByName(String fileTypeName) {
        return core.findFileTypeByName(fileTypeName);
    }
}
