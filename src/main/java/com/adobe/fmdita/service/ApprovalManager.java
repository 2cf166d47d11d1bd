/*
 * Contract for creating and closing approvals from workflow metadata, each reporting success as a
 * boolean.
 */
package com.adobe.fmdita.service;

import com.day.cq.workflow.metadata.MetaDataMap;

public interface ApprovalManager {
    boolean CreateApproval(MetaDataMap meta, String wfID, String initiator);

    boolean CloseApproval(MetaDataMap meta);
}
