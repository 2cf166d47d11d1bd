package com.adobe.fmdita.common;

/**
 * The topics of a review that are under review, and their positions in its topic list.
 */
public class TopicReviewData {
    /**
     * Parallel to inReviewIndices: entry k is the topic at orgTopics position inReviewIndices[k].
     */
    public String[] inReviewTopics;
    public String[] inReviewIndices;
}
