package com.adobe.fmdita.service;

/**
 * Holds the active review and approval managers, registered by their components on activation.
 */
public final class ServiceController {
    /**
     * volatile, so a manager set on activation is seen by other threads without locking.
     */
    private static volatile ApprovalManager approvalManager;
    private static volatile ReviewManager reviewManager;

    private ServiceController() {
    }

    public static void setApprovalManager(ApprovalManager manager) {
        approvalManager = manager;
    }

    public static void setReviewManager(ReviewManager manager) {
        reviewManager = manager;
    }
}
