package com.adobe.fmdita.review;

import java.util.List;

/**
 * An attachment download request: the attachments of a topic of a review, optionally only those
 * of one comment (commentId) or with the given ids (empty: all).
 */
public class DownloadAttachmentSRO {
    private final String reviewId;
    private final String topicId;
    private final String commentId;
    private final List<String> attachmentIds;

    public DownloadAttachmentSRO(String reviewId, String topicId, String commentId, List<String> attachmentIds) {
        this.reviewId = reviewId;
        this.topicId = topicId;
        this.commentId = commentId;
        // The list is stored as given, not copied.
        this.attachmentIds = attachmentIds;
    }

    public String getReviewId() {
        return reviewId;
    }

    public String getTopicId() {
        return topicId;
    }

    public String getCommentId() {
        return commentId;
    }

    public List<String> getAttachmentIds() {
        // The same list the caller passed, so changes on either side show through.
        return attachmentIds;
    }
}
