/*
 * Reads the versions and the review ids of repository assets. Version lookups use the version
 * manager of the resolver's JCR session and turn a RepositoryException into null or no entries.
 * getReviewIds reads the JSON stored under a topic's key in the BTree index at REVIEW_INDEX.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.uuid.UuidUtils;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionIterator;
import javax.jcr.version.VersionManager;

import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NodeUtils {
    private NodeUtils() {
    }

    /** The property, or null when the node has none of that name. */
    public static Property getNodeProperty(Node node, String name) {
        try {
            // A repository failure is also reported as null.
            return node.hasProperty(name) ? node.getProperty(name) : null;
        } catch (RepositoryException e) {
            return null;
        }
    }

    /** The name of the asset's base version, or null when it is not versioned. */
    public static String GetCurrentVersionOfTopic(String path, ResourceResolver resolver) {
        try {
            // A path that is not versionable or does not exist raises an exception and so gives
            // null.
            return versionManager(resolver).getBaseVersion(path).getName();
        } catch (RepositoryException e) {
            return null;
        }
    }

    /**
     * Gives the same result as GetCurrentVersionOfTopic.
     */
    public static String getCurrentAssetVersion(String path, ResourceResolver resolver) {
        return GetCurrentVersionOfTopic(path, resolver);
    }

    /** Adds the names of the asset's versions, oldest first, to versions. */
    public static void getAssetVersionHistory(String path, ResourceResolver resolver, List<String> versions) {
        try {
            // getAllVersions includes the root version, which is filtered out below. An asset
            // checked in once therefore adds a single name, e.g. "1.0".
            VersionIterator it = versionManager(resolver).getVersionHistory(path).getAllVersions();
            while (it.hasNext()) {
                Version version = it.nextVersion();
                if (!"jcr:rootVersion".equals(version.getName())) {
                    versions.add(version.getName());
                }
            }
        } catch (RepositoryException e) {
            // not versioned: no history
        }
    }

    private static VersionManager versionManager(ResourceResolver resolver) throws RepositoryException {
        return resolver.adaptTo(Session.class).getWorkspace().getVersionManager();
    }

    public static void removePropertyIfExists(Node node, String name) throws RepositoryException {
        if (node.hasProperty(name)) {
            node.getProperty(name).remove();
        }
    }

    /**
     * The ids of the reviews of a topic, oldest first, from the topic-to-review index that
     * ReviewManagerImpl.updateTopicJcrNode writes.
     */
    public static String[] getReviewIds(String path, Session session) {
        try {
            // With no index node yet, no review has been recorded, so the result is empty.
            if (!session.nodeExists(ReviewDataManager.REVIEW_INDEX)) {
                return new String[0];
            }
            // In UUID mode the key is the topic's GUID reference. Otherwise the path is escaped
            // for characters that are illegal in JCR names, because the key is looked up as a
            // property name.
            String key = Environment.isUUID() ? UuidUtils.getUUIDWithExtension(path, session) : Text.escapeIllegalJcrChars(path);
            Property property = new BTree(session.getNode(ReviewDataManager.REVIEW_INDEX)).getProperty(key);
            // An entry such as {"reviewWorkflows":["a","b"]} gives ["a","b"]. A missing entry or a
            // missing array gives an empty array.
            JSONArray ids = property == null ? null : new JSONObject(property.getString()).optJSONArray("reviewWorkflows");
            String[] reviewIds = new String[ids == null ? 0 : ids.length()];
            for (int i = 0; i < reviewIds.length; i++) {
                reviewIds[i] = ids.getString(i);
            }
            return reviewIds;
        } catch (RepositoryException | JSONException e) {
            // Malformed JSON and repository failures both give no ids instead of an error.
            return new String[0];
        }
    }
}
