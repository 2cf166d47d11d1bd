/*
 * All jobs run in turn on one daemon thread, so a long job delays the jobs after it. Schedule
 * builds a unique id, wraps it with the configuration in a JobContext and queues the job with its
 * remaining delay. The pending map holds each future until the job starts or is unscheduled;
 * Unschedule uses that map to cancel jobs that are still waiting.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.service.JobScheduler;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.scheduler.Job;
import org.apache.sling.commons.scheduler.JobContext;

/**
 * Runs each scheduled job once, at its fire date, on a scheduler thread.
 */
@Component
@Service(JobScheduler.class)
public class JobSchedulerImpl implements JobScheduler {
    /**
     * The thread is a daemon, so it does not keep the JVM running.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "fmdita-job-scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, ScheduledFuture<?>> pending = new ConcurrentHashMap<>();

    @Override
    public String Schedule(Job job, Map<String, Serializable> config, Date fireDate, String name, String group) {
        // The random UUID keeps ids unique even when group and name repeat, e.g. "g/n/<uuid>".
        String jobId = group + "/" + name + "/" + UUID.randomUUID();
        JobContext context = new JobContext() {
            public String getName() {
                return jobId;
            }

            public Map<String, Serializable> getConfiguration() {
                return config;
            }
        };
        // A fire date in the past gives no delay: one due 5000 ms ago gives max(0, -5000) = 0, so
        // the job runs as soon as the thread is free.
        long delay = Math.max(0, fireDate.getTime() - System.currentTimeMillis());
        pending.put(jobId, executor.schedule(() -> {
            // The entry is removed before the job runs, so a later Unschedule call returns false.
            pending.remove(jobId);
            job.execute(context);
        }, delay, TimeUnit.MILLISECONDS));
        return jobId;
    }

    /** True when the job was still waiting and will not run. */
    @Override
    public boolean Unschedule(String jobId) {
        ScheduledFuture<?> job = jobId == null ? null : pending.remove(jobId);
        // cancel(false) never interrupts a job that has already started. An unknown id or a null
        // id gives false.
        return job != null && job.cancel(false);
    }
}
