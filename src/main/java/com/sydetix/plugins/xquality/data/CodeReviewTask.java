package com.sydetix.plugins.xquality.data;

import com.intellij.openapi.vfs.VirtualFile;

import lombok.Data;

/**
 * A file queued for background AI review, with the length and stamp it had when queued.
 */
@Data
public class CodeReviewTask {
    public enum Status { PENDING, REVIEWING, REVIEWED }

    private VirtualFile file;
    private Status status = Status.PENDING;
    private long length;
    private long lastModifiedTime;
    private boolean hasCodeSmell;
    /** Queued by the background listener rather than by a batch. */
    private boolean auto;

    public CodeReviewTask(VirtualFile file) {
        this.file = file;
        this.length = file.getLength();
        this.lastModifiedTime = file.getModificationStamp();
    }

    public String getPath() {
        return file.getPath();
    }
}
