/*
 * GET servlet at /bin/fmdita/review/reviewids that writes, as JSON, the array
 * ReviewManager.getAllReviews returns for the asset_path request parameter.
 */
package com.adobe.fmdita.collab.review;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.service.ReviewManager;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = "/bin/fmdita/review/reviewids", methods = "GET",  metatype = false)
public class ReviewIdServlet  extends SlingAllMethodsServlet{

	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	private static final String ASSET_PATH = "asset_path"; 
	
	@Reference
	ReviewManager reviewmanager;
	
	@Override
	protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException 
	{
		try 
		{
			//get parameters
			response.setContentType("application/json;charset=utf-8");
			// A missing asset_path parameter gives null, which is passed on to getAllReviews
			// unchanged.
			String assetPath = request.getParameter(ASSET_PATH);
			final JSONArray reviewIds = this.reviewmanager.getAllReviews(assetPath);
			response.getWriter().println(reviewIds.toString());
		} 
		catch (Exception e) 
		{
			// Any failure, including one from the manager, is logged as a warning with its stack
			// trace and answered with status 400 and the error as a JSON body.
			final DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,						
					"Failed to get all reviews");
			logger.warn("Error: {}", error, e);
			ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");		
		}
	}
	
	protected void bindReviewmanager(ReviewManager reviewmanager) {
		this.reviewmanager = reviewmanager;
	}
	
	/**
	 * The reference is cleared only when the unbound instance is the one held.
	 */
	protected void unbindReviewmanager(ReviewManager manager) {
		if (this.reviewmanager == manager) {
			this.reviewmanager = null;
		}
	}

}
