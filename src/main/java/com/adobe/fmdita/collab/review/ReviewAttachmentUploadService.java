/*
 * Persists one uploaded file for a review topic and returns its generated id and stored path. The
 * review's attachments node gets a child per topic, created on first use. Under it sits a node
 * named by a random UUID that holds timeStamp, commentId, replyId and fileName, then an nt:file
 * named after the file with its jcr:content resource. ReviewAttachment's 2.0 download matches
 * requested ids against that UUID node name and, since no "path" property is set, finds the file
 * at the node path plus fileName. All writes are saved by a single state.save() at the end.
 */
package com.adobe.fmdita.collab.review;

import com.adobe.fmdita.common.NodeHolder;
import com.adobe.fmdita.common.ReviewDataManager;
import com.adobe.fmdita.common.State;
import com.adobe.fmdita.review.UploadAttachmentSRO;

import java.io.InputStream;
import java.util.Date;
import java.util.UUID;

import javax.jcr.Binary;
import javax.jcr.RepositoryException;
import javax.jcr.ValueFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

/**
 * Service to store an attachment for a review topic under the review's attachments node
 */
@Component
@Service(ReviewAttachmentUploadService.class)
@Properties({
        @Property(name = "service.description", value = "Uploads an attachment to review"),
        @Property(name = "service.vendor", value = "Adobe")
 })
public class ReviewAttachmentUploadService {
    
    public ReviewAttachmentResponse uploadAttachment(UploadAttachmentSRO uploadAttachmentSRO, final State state) throws RepositoryException {
        String rId = uploadAttachmentSRO.getReviewId();
        ReviewDataManager dataManager = new ReviewDataManager();
        String topicId = uploadAttachmentSRO.getTopicId();
        // The name is validated before any node is touched, so an invalid name throws with no
        // nodes added.
        String fileName = getAttachmentName(uploadAttachmentSRO.getFileName());
        // create a node under the attachments node for this topic if it doesn't exist
        NodeHolder reviewNode = dataManager.getReviewNode(rId, state);
        NodeHolder attachmentNode = dataManager.getAttachmentNode(reviewNode).getOrAddNode(topicId, "nt:unstructured");
        InputStream inputStream = uploadAttachmentSRO.getInputStream();
        ValueFactory valueFactory = state.getValueFactory();
        Binary contentValue = valueFactory.createBinary(inputStream);
        String attachmentId = UUID.randomUUID().toString();
        // A fresh UUID per upload means repeated uploads of the same file name under one topic
        // land in separate nodes.
        NodeHolder node = attachmentNode.addNode(attachmentId, "nt:unstructured");
        // The same millisecond time is used for the node timeStamp and jcr:lastModified, so the
        // two always match.
        Long currentTime = new Date().getTime();
        node.setProperty("timeStamp", currentTime);
        node.setProperty("commentId", uploadAttachmentSRO.getCommentId());
        node.setProperty("replyId", uploadAttachmentSRO.getReplyId());
        node.setProperty("fileName", fileName);
        NodeHolder fileNode = node.addNode(fileName, "nt:file");
        NodeHolder resNode = fileNode.addNode("jcr:content", "nt:resource");
        resNode.setProperty("jcr:mimeType", uploadAttachmentSRO.getContentType());
        resNode.setProperty("jcr:data", contentValue);
        resNode.setProperty("jcr:lastModified", currentTime);
        state.save();
        return new ReviewAttachmentResponse(attachmentId, fileNode.getPath());
    }

    // Same rule as in ReviewAttachment: keeps the part after the last / or \ and throws on null,
    // empty, "." or "..".
    private static String getAttachmentName(String fileName) throws RepositoryException {
        String name = FilenameUtils.getName(fileName);
        if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            throw new RepositoryException("Invalid attachment file name: " + fileName);
        }
        return name;
    }
}
