package com.adobe.fmdita.service;

import com.adobe.fmdita.exception.ApplicationException;

import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONArray;

/**
 * Contract that returns a project's review tasks as a JSON array, failing with
 * ApplicationException.
 */
public interface ReviewDashboard {
    JSONArray getReviewTasks(String projectPath, ResourceResolver resolver) throws ApplicationException;
}
