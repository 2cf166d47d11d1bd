/*
 * Accepts a multipart POST that attaches one file to a review topic. The parameters rId, topicId,
 * commentId and replyId, plus the "file" part, are packed into an UploadAttachmentSRO. That object
 * goes, with a State built over the request's JCR session, to the injected upload service. The
 * returned id and path are written back as JSON with status 201, and repository failures become a
 * 400 with an error body.
 */
package com.adobe.fmdita.collab.review;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.common.State;
import com.adobe.fmdita.review.UploadAttachmentSRO;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet to attach a file to a review topic
 */
@SlingServlet(paths = {"/bin/guides/review/attachment"}, methods = "POST", metatype = false)

public class ReviewAttachmentServlet extends SlingAllMethodsServlet {
    
    private final Logger logger = LoggerFactory.getLogger(ReviewAttachmentServlet.class);
    
    // Set and cleared by the bind and unbind methods below.
    @Reference
    private ReviewAttachmentUploadService reviewAttachmentUploadService;
    
    @Override
    protected void doPost(final SlingHttpServletRequest request, final SlingHttpServletResponse response) throws IOException {
        try {
            String topicId = request.getParameter("topicId");
            String reviewId = request.getParameter("rId");
            // A request without a "file" part is answered as a bad request below.
            if (request.getRequestParameter("file") == null) {
                throw new RepositoryException("No file to attach");
            }
            InputStream inputStream = request.getRequestParameter("file").getInputStream();
            String commentId = request.getParameter("commentId");
            String replyId = request.getParameter("replyId");
            String contentType = request.getRequestParameter("file").getContentType();
            String fileName = request.getRequestParameter("file").getFileName();
            UploadAttachmentSRO uploadAttachmentSRO = new UploadAttachmentSRO(reviewId, topicId, inputStream, commentId, replyId, contentType, fileName);
            
            // The request's own session is used, so the node writes run with the requesting user's
            // repository permissions.
            final Session session = request.getResourceResolver().adaptTo(Session.class);
            final State state = new State(session);
            ReviewAttachmentResponse reviewAttachmentResponse = reviewAttachmentUploadService.uploadAttachment(uploadAttachmentSRO, state);
            // The upload service either returns a response carrying the new file node's path or
            // throws, so the 400 status here applies only if that path is null.
            response.setStatus(reviewAttachmentResponse.getPath() != null ? HttpServletResponse.SC_CREATED : HttpServletResponse.SC_BAD_REQUEST); //201 for file creation else 400 for bad request
            Gson gson = new Gson();
            // Gson serializes the response object's two fields, giving a body with attachmentId
            // and path.
            response.getWriter().println(gson.toJson(reviewAttachmentResponse));
        } catch (RepositoryException e) {
            // Only RepositoryException is handled here; an IOException from reading the file part
            // or writing the response propagates out of doPost.
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Failed to attach file");
            logger.warn("Error in upload attachment: {}", error, e);
            // Repository failures, including an invalid file name or a missing file, are reported as
            // 400 with a JSON error body.
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
        }
    }
     
    protected void bindReviewAttachmentUploadService(final ReviewAttachmentUploadService reviewAttachmentUploadService) {
        this.reviewAttachmentUploadService = reviewAttachmentUploadService;
    }

    // Clears the field only when the service being unbound is the one currently held, so unbinding
    // a replaced instance leaves the newer binding in place.
    protected void unbindReviewAttachmentUploadService(final ReviewAttachmentUploadService service) {
        if (this.reviewAttachmentUploadService == service) {
            this.reviewAttachmentUploadService = null;
        }
    }
}
