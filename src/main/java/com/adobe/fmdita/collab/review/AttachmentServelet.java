/*
 * Sling servlet at /bin/attachments that handles review attachments: POST uploads a file, DELETE
 * removes one by path, and GET returns selected attachments as a zip. Each handler reads request
 * parameters, adapts the request's resource resolver to a JCR Session and delegates to static
 * ReviewAttachment methods. Upload wraps its inputs in UploadAttachmentSRO plus a State over the
 * session, and download wraps them in DownloadAttachmentSRO and lets ReviewAttachment write to the
 * response. Any exception in a handler is logged and answered with 400, with a JSON body for
 * upload and delete and plain text for download.
 */
package com.adobe.fmdita.collab.review;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlApiErrorText;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.common.State;
import com.adobe.fmdita.review.DownloadAttachmentSRO;
import com.adobe.fmdita.review.UploadAttachmentSRO;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = { "/bin/attachments" }, methods = { "DELETE","POST","GET" }, metatype = false)
public class AttachmentServelet extends SlingAllMethodsServlet {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Reference
    ResourceResolverFactory resolverFactory;

    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {

        try{

            int responseStatus = HttpServletResponse.SC_BAD_REQUEST;

            String topicId = request.getParameter("topicId");

            String reviewId = request.getParameter("rId");

            // If the request has no "file" part, getRequestParameter returns null, and the
            // resulting exception lands in the catch block as a 400.
            InputStream inputStream = request.getRequestParameter("file").getInputStream();

            String commentId = request.getParameter("commentId");

            String replyId = request.getParameter("replyId");

            String contentType =   request.getRequestParameter("file").getContentType();

            String fileName =    request.getRequestParameter("file").getFileName();

            UploadAttachmentSRO uploadAttachmentSRO =new UploadAttachmentSRO(reviewId,topicId, inputStream, commentId,replyId,contentType,fileName);

            Session session = request.getResourceResolver().adaptTo(Session.class);

            State state= new State(session);

            JSONObject attachment = ReviewAttachment.uploadAttachment(uploadAttachmentSRO, state);

            // A non-null attachment JSON counts as success and yields 201 Created; null yields
            // 400.
            responseStatus = attachment != null ? HttpServletResponse.SC_CREATED : HttpServletResponse.SC_BAD_REQUEST;

            response.setStatus(responseStatus);

            // When attachment is null, println writes the text "null" as the body alongside the
            // 400 status.
            response.getWriter().println(attachment);



        } catch (Exception e) {

            // Every failure, such as a missing file part or a repository error, becomes 400 with
            // the DxmlApiError string as a JSON body; the exception itself goes only to the log.
            DxmlApiError error = new  DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR ,"Failed to attach file" );
            logger.warn("Error: {}", error, e);
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(),"application/json;charset=utf-8");
        }


    }


    @Override
    protected void doDelete(SlingHttpServletRequest req, SlingHttpServletResponse response) throws IOException {

        try {

            int responseStatus = HttpServletResponse.SC_BAD_REQUEST;

            Session session = req.getResourceResolver().adaptTo(Session.class);

            // The repository path comes straight from the "path" request parameter.
            boolean deleted = ReviewAttachment.deleteAttachment(req.getParameter("path"), session);

            // Success is reported as 201, and neither outcome writes a response body.
            responseStatus = deleted ? HttpServletResponse.SC_CREATED : HttpServletResponse.SC_BAD_REQUEST;

            response.setStatus(responseStatus);

        } catch (Exception e) {

            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Failed to delete the attachement");
            logger.warn("Error: {}", error, e);
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");

        }
    }

    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {

        try {

            // Content type and download headers are set before ReviewAttachment writes the zip,
            // because headers cannot change once the body is committed.
            response.setContentType("application/zip");

            response.setHeader("Content-Disposition", "attachment;filename=Attachments.zip");

            String reviewId = request.getParameter("rId");

            String topicId = request.getParameter("topicId");

            String commentId = request.getParameter("commentId");

            String[] attachmentIdsArray = request.getParameterValues("attachmentId");

            // No attachmentId parameters gives an empty list instead of null; for example
            // ?attachmentId=a&attachmentId=b gives [a, b].
            List<String> attachmentIds = Arrays.asList(Optional.ofNullable(attachmentIdsArray).orElse(new String[]{}));

            DownloadAttachmentSRO downloadAttachmentSRO = new DownloadAttachmentSRO(reviewId, topicId, commentId, attachmentIds);

            Session session = request.getResourceResolver().adaptTo(Session.class);

            ReviewAttachment.downloadAttachment(downloadAttachmentSRO, response, session);

        } catch (Exception e) {

            // Download errors use the plain-text DxmlApiErrorText and pass text/plain to
            // ResponseUtils instead of the zip type set earlier.
            DxmlApiErrorText error = new DxmlApiErrorText(DxmlErrorCodes.TECHNICAL_ERROR, "Failed to get the attachment");
            logger.warn("Error: {}", error, e);
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "text/plain");

        }
    }

    protected void bindResolverFactory(ResourceResolverFactory  resolverFactory )  {
        this.resolverFactory = resolverFactory;
    }

    // Clears the reference only if it is the instance being unbound, so a newer bound factory is
    // kept.
    protected void unbindResolverFactory(ResourceResolverFactory  resolverFactory) {
        if (this.resolverFactory == resolverFactory) {
            this.resolverFactory = null;
        }
    }
}
