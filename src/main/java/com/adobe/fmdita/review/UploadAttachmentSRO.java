/*
 * Holds the values of one attachment upload. They are set once in the constructor and read back
 * through getters, with no checks or changes.
 */
package com.adobe.fmdita.review;

import java.io.InputStream;

/**
 * An attachment upload request: the file for a comment or reply on a topic of a review.
 */
public class UploadAttachmentSRO {
    private final String reviewId;
    private final String topicId;
    /**
     * The stream is kept exactly as passed in and is neither read nor closed here. Whoever reads
     * it from the getter consumes it.
     */
    private final InputStream inputStream;
    private final String commentId;
    private final String replyId;
    private final String contentType;
    private final String fileName;

    /**
     * No argument is checked, so any of them may be null. Callers must handle a missing commentId,
     * replyId, contentType or fileName themselves.
     */
    public UploadAttachmentSRO(String reviewId, String topicId, InputStream inputStream, String commentId, String replyId,
            String contentType, String fileName) {
        this.reviewId = reviewId;
        this.topicId = topicId;
        this.inputStream = inputStream;
        this.commentId = commentId;
        this.replyId = replyId;
        this.contentType = contentType;
        this.fileName = fileName;
    }

    public String getReviewId() {
        return reviewId;
    }

    public String getTopicId() {
        return topicId;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getCommentId() {
        return commentId;
    }

    public String getReplyId() {
        return replyId;
    }

    public String getContentType() {
        return contentType;
    }

    public String getFileName() {
        return fileName;
    }
}
