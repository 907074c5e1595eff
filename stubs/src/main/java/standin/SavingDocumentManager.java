package standin;

import com.intellij.mock.MockFileDocumentManagerImpl;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the stand-in IDE (not an IDE class): the core's FileDocumentManager, which saves as the
 * IDE does: saveDocument writes a document changed since it was loaded or saved to its file, and
 * saveAllDocuments every such one (the IDE's auto-save: before an action runs and when it closes).
 */
final class SavingDocumentManager extends MockFileDocumentManagerImpl {
    /** Each loaded document's modification stamp when it was loaded or last saved. */
    private final Map<Document, Long> saved = new ConcurrentHashMap<>();

    SavingDocumentManager() {
        super(null, DocumentImpl::new);
    }

    @Override
    public Document getDocument(VirtualFile file) {
        Document document = super.getDocument(file);
        if (document != null) {
            saved.putIfAbsent(document, document.getModificationStamp());
        }
        return document;
    }

    @Override
    public boolean isDocumentUnsaved(Document document) {
        Long stamp = saved.get(document);
        return stamp != null && stamp != document.getModificationStamp();
    }

    @Override
    public void saveDocument(Document document) {
        VirtualFile file = getFile(document);
        if (file != null && isDocumentUnsaved(document)) {
            try {
                Files.writeString(file.toNioPath(), document.getText(), file.getCharset());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            saved.put(document, document.getModificationStamp());
        }
    }

    public void saveAllDocuments() {
        saved.keySet().forEach(this::saveDocument);
    }
}
