package com.adobe.fmdita.service;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.apache.sling.commons.scheduler.Job;

/**
 * Schedules one-time Sling jobs. The returned id is what Unschedule takes.
 */
public interface JobScheduler {
    /** Runs the job once at fireDate and returns its id. */
    String Schedule(Job job, Map<String, Serializable> config, Date fireDate, String name, String group);

    /** Cancels a job that has not run yet; false when there is no such pending job. */
    boolean Unschedule(String jobId);
}
