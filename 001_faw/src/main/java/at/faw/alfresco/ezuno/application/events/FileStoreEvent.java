/*
 * Reports a change to an entry in a file store. The store is the event source, and the two flags,
 * both false until set, say whether the file changed and whether it was closed.
 */
package at.faw.alfresco.ezuno.application.events;

import at.faw.alfresco.ezuno.common.store.FileEntry;
import at.faw.alfresco.ezuno.common.store.FileStore;

public class FileStoreEvent extends ActionApplicationEvent {

    private static final long serialVersionUID = 1L;

    private FileEntry         fileEntry;

    private boolean           fileChanged;
    private boolean           fileClosed;

    public FileStoreEvent(FileStore source, FileEntry fileEntry) {
        super(source);
        this.fileEntry = fileEntry;
    }

    /**
     * Covariant override; the cast cannot fail because the only constructor takes a FileStore as
     * source.
     */
    @Override
    public FileStore getSource() {
        return (FileStore) super.getSource();
    }

    public FileEntry getFileEntry() {
        return fileEntry;
    }

    public boolean isFileChanged() {
        return fileChanged;
    }

    public void setFileChanged(boolean fileChanged) {
        this.fileChanged = fileChanged;
    }

    public boolean isFileClosed() {
        return fileClosed;
    }

    public void setFileClosed(boolean fileClosed) {
        this.fileClosed = fileClosed;
    }
}
