/*
 * Stores, deletes and bundles review attachments in the repository. uploadAttachment builds a JSON
 * record for the file and hands it, with the binary content, to CollabUtil under the topic's
 * events node. Downloads read the review metadata to pick a layout. Version "2.0" reviews keep
 * attachments under a per-topic attachments node. Older reviews keep them as event nodes marked
 * with an eventType of "attachment". Both layouts collect candidate nodes, narrow them by comment
 * id, give each file a unique entry name and stream all files as one ZIP into the HTTP response.
 */
package com.adobe.fmdita.collab.review;

import com.adobe.fmdita.collab.CollabUtil;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.NodeHolder;
import com.adobe.fmdita.common.NodeHolderIterator;
import com.adobe.fmdita.common.ReviewDataManager;
import com.adobe.fmdita.common.State;
import com.adobe.fmdita.review.DownloadAttachmentSRO;
import com.adobe.fmdita.review.UploadAttachmentSRO;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.sling.api.SlingHttpServletResponse;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReviewAttachment {

    private static final Logger log = LoggerFactory.getLogger(ReviewAttachment.class.getName());
    
    /**
     * Property name that marks an event node's type; createNodeJson writes it as "attachment" and
     * downloadAttachmentsV1 selects only nodes carrying that value.
     */
    public static final String EVENT_TYPE = "eventType";
    
    /**
     * Returns the stored JSON record, or null when any step throws, since every exception is
     * logged and swallowed here. The name check runs before any repository lookup, so an invalid
     * name such as "dir/" fails before anything is written.
     */
    public static JSONObject uploadAttachment(UploadAttachmentSRO uploadAttachmentSRO,
            State state) {
        try {
            String rId = uploadAttachmentSRO.getReviewId();
            ReviewDataManager dataManager = new ReviewDataManager();
            String topicId = uploadAttachmentSRO.getTopicId();
            String fileName = getAttachmentName(uploadAttachmentSRO.getFileName());
            NodeHolder eventNode = dataManager.getEventsNode(rId, state).getNode(topicId);     
            InputStream inputStream = uploadAttachmentSRO.getInputStream();
            ValueFactory valueFactory = state.getValueFactory();
            Binary contentValue = valueFactory.createBinary(inputStream);
            JSONObject obj = createNodeJson(uploadAttachmentSRO);
            // createNodeJson stored the raw client name; this replaces it with the directory-free
            // name, so "C:\docs\a.pdf" becomes "a.pdf".
            obj.put("fileName", fileName);
            CollabUtil.attachmentToNode(obj, eventNode, contentValue);
            state.save();
            return obj;
        } catch (Exception ex) {
            log.error("Error uploading Attachments", ex);
        }
        return null;
    }
    
    /**
     * Removes the node at the given path and sets deleted=true on its parent instead of removing
     * the parent, so the parent record remains. Returns false when the path does not exist or any
     * repository call fails, and in that case this method saves nothing.
     */
    public static boolean deleteAttachment(String path, Session session) {
        try {
            Node ntResourceNode = session.getNode(path);
            Node parentNode = ntResourceNode.getParent();
            ntResourceNode.remove();
            parentNode.setProperty("deleted" , true);
            session.save();
            return true;
        } catch (RepositoryException ex) {
            log.error("Error: ", ex);
            return false;
        }
    }
    
    public static void downloadAttachment(DownloadAttachmentSRO downloadAttachmentSRO, SlingHttpServletResponse response, Session session) {
        try {

            ReviewDataManager dataManager = new ReviewDataManager();
            State state = new State(session);
            String rId = downloadAttachmentSRO.getReviewId();
            String topicId = downloadAttachmentSRO.getTopicId();
            // Reviews without a reviewVersion in their metadata count as "1.0", and any value
            // other than exactly "2.0" takes the older event-node layout.
            String version = dataManager.getMetadata(rId, state).optString("reviewVersion", "1.0");
            String commentId = downloadAttachmentSRO.getCommentId();
            List<String> attachmentIds = downloadAttachmentSRO.getAttachmentIds();
            if (version.equals("2.0")) {
                NodeHolder attachmentNode = dataManager.getAttachmentNode(rId, state).getNode(topicId);
                // Only the 2.0 layout uses attachmentIds; the older layout filters by comment id
                // alone.
                downloadAttachmentsV2(attachmentNode, commentId, attachmentIds, response, session);
            } else {
                NodeHolder eventNode = dataManager.getEventsNode(rId, state).getNode(topicId);
                downloadAttachmentsV1(eventNode, commentId, response, session);
            }
        } catch (Exception ex) {
            log.error("Error uploading Attachments", ex);
        }
    }
    
    /**
     * Keeps each child of the topic's events node whose eventType equals "attachment"; other event
     * types and nodes without the property are skipped.
     */
    private static void downloadAttachmentsV1(NodeHolder eventNode, String commentId, SlingHttpServletResponse response, Session session) {
        NodeHolderIterator children = eventNode.getNodes();
        List<NodeHolder> childNodes = new ArrayList<>();
        while(children.hasNext()) {
            NodeHolder child = children.nextNode();
            // Check if the node is attachment or not.
            String eventType = child.hasProperty(EVENT_TYPE) ? child.getString(EVENT_TYPE) : null;
            if(eventType != null && eventType.equals("attachment")) {
                childNodes.add(child);  
            }
        }
        downloadAttachmentNodes(childNodes, commentId, response, session);
    }
    
    private static void downloadAttachmentsV2(NodeHolder attachmentNode, String commentId, List<String> attachmentIds, SlingHttpServletResponse response, Session session) throws RepositoryException {
        // An empty id list selects every attachment of the topic; otherwise a node is kept only
        // when its name, which is the attachment id, is in the set.
        Set<String> attachmentIdsSet = new HashSet<>(attachmentIds);
        NodeHolderIterator children = attachmentNode.getNodes();
        List<NodeHolder> childNodes = new ArrayList<>();
        while(children.hasNext()) {
            NodeHolder child = children.nextNode();
            if(attachmentIdsSet.isEmpty() || attachmentIdsSet.contains(child.getName())) {
                childNodes.add(child);
            }
        }
        downloadAttachmentNodes(childNodes, commentId, response, session);
    }
    
    
    private static void downloadAttachmentNodes(List<NodeHolder> childNodes, String commentId, SlingHttpServletResponse response, Session session) {
        
        // To handle duplicate file name, keeping track of same names.
        Map<String, Integer> filesCount = new HashMap<>();
        ArrayList<String> fileList = new ArrayList<>();
        
        // Maps each zip entry name to the JCR path of its file.
        Map<String, String> files = new HashMap<>();
        for(NodeHolder child: childNodes) {
            // When a comment id is given, nodes for other comments and nodes without a commentId
            // property are both dropped; a null commentId keeps every node.
            String nodeCommentId = child.hasProperty("commentId") ? child.getString("commentId") : null;
            if(commentId != null && !commentId.equals(nodeCommentId)) {
                continue;
            } 
            String fileName = child.getString("fileName");            
            String filePath;
            // A stored "path" property takes precedence over the node's own location.
            if(child.hasProperty("path")) {
                 filePath = child.getString("path");
            } else {
                // No explicit path: the file is stored under the node itself.
                filePath = child.getPath()+"/"+fileName;
            }
            // The first occurrence keeps its name. Later ones get a counter, e.g. the second
            // "a.pdf" becomes "a(1).pdf" and the third "a(2).pdf", skipping names already taken.
            if(files.containsKey(fileName)) {
                // The default of 1 covers names that entered the map only as generated names. For
                // example, the inputs "a.pdf", "a.pdf" and "a(1).pdf" give "a.pdf", "a(1).pdf" and
                // then "a(1)(1).pdf", because the third name is already taken and has no counter
                // yet.
                Integer fileCount = filesCount.getOrDefault(fileName, 1);
                while(files.containsKey(getFileName(fileName, fileCount))) {
                    fileCount++;
                }
                filesCount.put(fileName, fileCount + 1);
                fileName = getFileName(fileName, fileCount);
            } else {
                filesCount.put(fileName, 1);
            }
            // The entry name is the map key; each entry name is used once.
            files.put(fileName, filePath);
            fileList.add(fileName);
        }
        // fileList keeps entries in the order they were named, and that order is passed to the ZIP
        // writer.
        ZipAttachments(fileList,response, files, session);
    }
    
    /**
     * Strips any directory part with FilenameUtils.getName, which treats both / and \ as
     * separators, and rejects null, empty, "." or "..". For example, "../x.pdf" gives "x.pdf",
     * while "dir/" gives "" and throws.
     */
    private static String getAttachmentName(String fileName) throws RepositoryException {
        String name = FilenameUtils.getName(fileName);
        if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            throw new RepositoryException("Invalid attachment file name: " + fileName);
        }
        return name;
    }

    /**
     * Inserts the counter before the last extension only, so "report.v2.pdf" with a count of 2
     * gives "report.v2(2).pdf".
     */
    private static String getFileName(String oldFileName, Integer count) {
        String baseName = FilenameUtils.getBaseName(oldFileName);
        String extension = FilenameUtils.getExtension(oldFileName);
        return baseName + "(" + count.toString() + ")." + extension;
    }
    
    /**
     * Writes the ZIP straight to the response output stream without setting headers or content
     * type here. An IOException is logged and not rethrown, so callers see no failure.
     */
    private static void ZipAttachments(ArrayList<String> fileList, SlingHttpServletResponse response, Map<String, String> files, Session session) {
     // Download attachment
        try {
            // The callback supplies each entry's content stream. It returns null for unknown names
            // or repository failures, which are logged as errors; those entries are left out.
            MiscUtils.zipFiles(fileList, response.getOutputStream(), fileName -> {
                // Names not in fileList are refused, so only entries named above are resolved to
                // repository paths.
                if (fileList.contains(fileName)) {
                    try {
                       String filePath = files.get(fileName);
                       Node jcrContent = session.getNode(filePath).getNode("jcr:content");
                       return jcrContent.getProperty("jcr:data").getBinary().getStream();
                    } catch(RepositoryException ex) {
                      log.error("Unable to create ZIP.", ex);
                    }
                }
                return null;
            }, null);
            response.getOutputStream().flush();
        } catch(IOException ex) {
            log.error("Unable to download attachment file");
        }
    }

    
    /**
     * Builds the attachment record with a fresh random attachmentId and a fixed timestamp of 0.
     * fileName here is the client's raw name, which uploadAttachment overwrites. Returns null if
     * the JSON cannot be built.
     */
    private static JSONObject createNodeJson(UploadAttachmentSRO uploadAttachmentSRO) {
        try {
            JSONObject obj = new JSONObject("{}");
            obj.put("eventId", uploadAttachmentSRO.getTopicId());
            obj.put("attachmentId", UUID.randomUUID().toString());
            obj.put(EVENT_TYPE, "attachment");
            obj.put("timestamp", 0);
            obj.put("commentId", uploadAttachmentSRO.getCommentId());
            obj.put("replyId", uploadAttachmentSRO.getReplyId());
            obj.put("mimeType", uploadAttachmentSRO.getContentType());
            obj.put("fileName", uploadAttachmentSRO.getFileName());
            return obj;
        } catch (JSONException ex) {
            log.error("ReviewAttachment - Unable to create JSON Object");
            return null;
        }
            
    }
}
