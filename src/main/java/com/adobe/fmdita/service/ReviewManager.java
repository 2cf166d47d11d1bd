package com.adobe.fmdita.service;

import com.adobe.fmdita.common.NodeHolder;
import com.adobe.fmdita.common.State;

import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contract for review operations: updating reviewers, listing a topic's reviews, closing review
 * tasks, and recording the topic state of a review.
 */
public interface ReviewManager {
    boolean SetReviewersData(JSONObject metadata, String updatedReviewers, ResourceResolver adminResolver,
            ResourceResolver resourceResolver, boolean shouldCreateNotification);

    JSONArray getAllReviews(String topicPath);

    boolean CloseReviewTask(ResourceResolver resourceResolver, String taskId);

    void updateTopicJcrNode(String path, String reviewId, State state);

    /**
     * The two arrays are parallel, as in TopicReviewData: entry i of inReviewIndices gives the
     * list position of entry i of inReviewTopics.
     */
    void addTopicEventsNode(String[] inReviewTopics, String[] inReviewIndices, String reviewId, NodeHolder reviewNode,
            State state);
}
