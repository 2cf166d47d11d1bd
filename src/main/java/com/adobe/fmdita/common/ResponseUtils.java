package com.adobe.fmdita.common;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public final class ResponseUtils {
    private ResponseUtils() {
    }

    /** Replaces whatever the response holds, when still possible, with this status and body. */
    public static void updateStatusOfResponse(HttpServletResponse response, int status, String body, String contentType)
            throws IOException {
        // reset would throw on a committed response. The status and content type are then ignored
        // and the body is appended.
        if (!response.isCommitted()) {
            response.reset();
        }
        response.setStatus(status);
        response.setContentType(contentType);
        response.getWriter().print(body);
    }
}
