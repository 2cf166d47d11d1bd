package com.adobe.fmdita.service;

/**
 * Looks up configured workflow model ids by key.
 */
public interface AEMVars {
    /** The id of the workflow model known by a key such as "/models/close-review". */
    String getWorkflowModel(String key);
}
