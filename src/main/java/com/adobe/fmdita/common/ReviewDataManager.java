package com.adobe.fmdita.common;

import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.util.Text;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps each review as a node /var/dxml/reviews/&lt;rId&gt; whose properties are the review metadata,
 * with the children users (one node per user), events (one node per topic index) and attachments
 * (&lt;topicId&gt;/&lt;attachmentId&gt;/&lt;fileName&gt;).
 */
public class ReviewDataManager {
    public static final String REVIEWS_ROOT = "/var/dxml/reviews";
    public static final String REVIEW_INDEX = REVIEWS_ROOT + "/paths";
    private static final String REVIEW_PAGE = "/libs/fmdita/clientlibs/xmleditor_review/page.html?rId=";

    /** A new open review (status 1) with a new rId; the caller saves. */
    public NodeHolder createReview(State state) throws RepositoryException {
        Node reviews = JcrUtils.getOrCreateByPath(REVIEWS_ROOT, "nt:unstructured", state.getSession());
        // The index node is created with the first review, so getReviewIds finds it from then on.
        JcrUtils.getOrAddNode(reviews, "paths", "nt:unstructured");
        String reviewId = UUID.randomUUID().toString();
        Node review = reviews.addNode(reviewId, "nt:unstructured");
        review.setProperty("rId", reviewId);
        review.setProperty("status", 1L);
        return new NodeHolder(review);
    }

    /** The review node, or null when there is no review with that id. */
    public NodeHolder getReviewNode(String reviewId, State state) {
        if (reviewId == null) {
            return null;
        }
        try {
            Session session = state.getSession();
            // Escaping keeps a slash or other illegal character in the id from naming another
            // path.
            String path = REVIEWS_ROOT + "/" + Text.escapeIllegalJcrChars(reviewId);
            return session.nodeExists(path) ? new NodeHolder(session.getNode(path)) : null;
        } catch (RepositoryException e) {
            // A repository failure reads the same as a missing review.
            return null;
        }
    }

    public JSONObject getMetadata(String reviewId, State state) {
        return getMetadata(getReviewNode(reviewId, state));
    }

    /** The review node's properties; empty when there is no review. */
    public JSONObject getMetadata(NodeHolder reviewNode) {
        JSONObject metadata = new JSONObject();
        if (reviewNode == null) {
            return metadata;
        }
        try {
            for (PropertyIterator it = reviewNode.getJcrNode().getProperties(); it.hasNext();) {
                Property p = it.nextProperty();
                // jcr: properties and multi-valued properties are not metadata.
                if (p.getName().startsWith("jcr:") || p.isMultiple()) {
                    continue;
                }
                switch (p.getType()) {
                    case PropertyType.LONG: metadata.put(p.getName(), p.getLong()); break;
                    case PropertyType.DOUBLE: metadata.put(p.getName(), p.getDouble()); break;
                    case PropertyType.BOOLEAN: metadata.put(p.getName(), p.getBoolean()); break;
                    // Other types, dates among them, are read as strings.
                    default: metadata.put(p.getName(), p.getString());
                }
            }
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
        return metadata;
    }

    /** Writes every key of the metadata back to the review node; the caller saves. */
    public void setMetadata(String reviewId, JSONObject metadata, State state) throws RepositoryException, JSONException {
        // Throws NullPointerException when the review does not exist. Keys absent from metadata
        // are kept on the node, never removed.
        Node review = getReviewNode(reviewId, state).getJcrNode();
        for (String key : metadata.keySet()) {
            Object value = metadata.get(key);
            if (value instanceof Boolean) {
                review.setProperty(key, (Boolean) value);
            } else if (value instanceof Integer || value instanceof Long) {
                review.setProperty(key, ((Number) value).longValue());
            } else if (value instanceof Number) {
                review.setProperty(key, ((Number) value).doubleValue());
            } else {
                review.setProperty(key, value.toString());
            }
        }
    }

    public NodeHolder getEventsNode(String reviewId, State state) {
        NodeHolder reviewNode = getReviewNode(reviewId, state);
        return reviewNode == null ? null : getEventsNode(reviewNode);
    }

    public NodeHolder getEventsNode(NodeHolder reviewNode) {
        // Null while the review has no events. Unlike attachments, this node is not created here.
        return reviewNode.getNode("events");
    }

    public NodeHolder getAttachmentNode(NodeHolder reviewNode) throws RepositoryException {
        return reviewNode.getOrAddNode("attachments", "nt:unstructured");
    }

    public NodeHolder getAttachmentNode(String reviewId, State state) {
        // Never creates the node, and throws NullPointerException when the review does not exist.
        return getReviewNode(reviewId, state).getNode("attachments");
    }

    public NodeHolder getUserNode(NodeHolder reviewNode) {
        return reviewNode.getNode("users");
    }

    /**
     * The review page of the review. Links opened from a task or from the closing mail
     * (wcmmodeDisabled) open it outside the authoring mode.
     */
    public String getReviewPage(JSONObject metadata, boolean wcmmodeDisabled) {
        // E.g. rId "r1" gives ".../page.html?rId=r1&wcmmode=disabled".
        return REVIEW_PAGE + metadata.optString("rId") + (wcmmodeDisabled ? "&wcmmode=disabled" : "");
    }

    /** The review page of the review that the workflow instance wfId created. */
    public String getReviewPage(String wfId, boolean wcmmodeDisabled, Session session) throws RepositoryException {
        // wfId is the workflow instance's path. Its metaData child must hold rId, or getNode or
        // getProperty throws.
        String reviewId = session.getNode(wfId + "/metaData").getProperty("rId").getString();
        return getReviewPage(new JSONObject().put("rId", reviewId), wcmmodeDisabled);
    }
}
