/*
 * Shared constants for the review and approval collaboration code: the review report page, email
 * templates and stylesheet, workflow model keys, task types and action names, approval status
 * codes, and metadata key names. Approval status codes are longs: 0 none, 1 in progress, 2
 * accepted, 3 rejected.
 */
package com.adobe.fmdita.collab;

public final class Constants {
	/**
	 * The review ID is appended directly after rId= to form the report link.
	 */
	public static final String REVIEW_REPORT_PAGE = "/libs/fmdita/review/review_report.html?rId=";
	public static final String COLLAB_CREATE_REVIEW_EMAIL_TEMPLATE = "/libs/fmdita/mail/createreview.html";
	public static final String COLLAB_CLOSE_REVIEW_EMAIL_TEMPLATE = "/libs/fmdita/mail/closereview.html";
	public static final String COLLAB_CREATE_APPROVAL_EMAIL_TEMPLATE = "/libs/fmdita/mail/createapproval.html";
	public static final String COLLAB_CLOSE_APPROVAL_EMAIL_TEMPLATE = "/libs/fmdita/mail/closeapproval.html";
	public static final String TOPIC_APPROVAL_EMAIL_TEMPLATE = "/libs/fmdita/mail/topicapproval.html";
	public static final String COLLAB_EMAIL_CSS = "/libs/fmdita/mail/reviewapproval.css";
	/**
	 * These model keys have the same form as the /models/publishditamap key that CollabUtil
	 * resolves through AEMVarsImpl.getWorkflowModel.
	 */
	public static final String WF_MODEL_PUB_COLLAB_KEY = "/models/publish-collaboration";
	public static final String WF_MODEL_CLOSE_REVIEW_KEY = "/models/close-review";

	/* List of constants */
	public static final String APPROVAL_ACTION_COMPLETE = "approval-complete";
	public static final String REVIEW_TASK_ACTION_COMPLETE = "review-complete";	
	public static final long APPROVAL_STATUS_NONE = 0;
	public static final long APPROVAL_STATUS_IN_PROGRESS = 1;
	public static final long APPROVAL_STATUS_ACCEPTED = 2;
	public static final long APPROVAL_STATUS_REJECTED = 3;
	public static final String START_TIME = "startTime";
	public static final String INITIATOR = "initiator";
	public static final String ABSOLUTE_TIME = "absoluteTime";	
	/**
	 * host and port are metadata key names, not address values.
	 */
	public static final String REVIEW_HOST = "host";
	public static final String REVIEW_PORT = "port";
	public static final String REVIEW_OPERATION = "AEM_REVIEW";
	public static final String REVIEW_TASK_TYPE = "review-task";
	public static final String REVIEW_TASK_NOTIFICATION = "review-task-notification";
	public static final String TASK_DUE_DATE = "taskDueDate";
	public static final String APPROVAL_TASK_TYPE = "approval-task";
	public static final String APPROVAL_TASK_NOTIFICATION = "approval-task-notification";	
	public static final String REVIEW_WORKFLOWS = "reviewWorkflows";
	public static final String APPROVAL_WORKFLOWS = "approvalWorkflows";
}
