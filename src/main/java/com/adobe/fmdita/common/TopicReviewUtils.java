/*
 * Keeps the topics of a review's topic list that are still under review. Each topic is paired with
 * its position in that list, so callers can map it back to the original order.
 */
package com.adobe.fmdita.common;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TopicReviewUtils {
    private TopicReviewUtils() {
    }

    /**
     * A topic is under review unless its versionJson entry says "review": false; its index is its
     * position in orgTopics.
     */
    public static TopicReviewData getInReviewTopics(String[] orgTopics, String versionJson) throws JSONException {
        // A null versionJson counts as an empty array, so every non-empty topic stays in review.
        // Text that is not a JSON array throws JSONException.
        JSONArray versions = versionJson == null ? new JSONArray() : new JSONArray(versionJson);
        List<String> topics = new ArrayList<>();
        List<String> indices = new ArrayList<>();
        for (int i = 0; i < orgTopics.length; i++) {
            // Empty entries in the topic list are never in review, whatever versionJson says.
            boolean review = !orgTopics[i].isEmpty();
            // Every entry with a matching path is checked, so a single "review": false excludes
            // the topic even when other matching entries say true. An entry without "review"
            // counts as true.
            for (int j = 0; j < versions.length(); j++) {
                JSONObject version = versions.getJSONObject(j);
                if (orgTopics[i].equals(version.optString("path"))) {
                    review = review && version.optBoolean("review", true);
                }
            }
            if (review) {
                topics.add(orgTopics[i]);
                // Example: orgTopics {"a.dita", "", "b.dita"} with
                // [{"path":"b.dita","review":false}] gives topics ["a.dita"] and indices ["0"].
                indices.add(Integer.toString(i));
            }
        }
        TopicReviewData data = new TopicReviewData();
        data.inReviewTopics = topics.toArray(new String[0]);
        data.inReviewIndices = indices.toArray(new String[0]);
        return data;
    }
}
