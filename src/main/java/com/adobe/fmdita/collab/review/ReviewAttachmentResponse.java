/*
 * Immutable pair of an attachment id and the repository path of its stored file, returned by the
 * upload service and serialized by the servlet.
 */
package com.adobe.fmdita.collab.review;

public class ReviewAttachmentResponse {

    private final String attachmentId;
    private final String path;

    public ReviewAttachmentResponse(String attachmentId, String path) {
        this.attachmentId = attachmentId;
        this.path = path;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public String getPath() {
        return path;
    }
}
