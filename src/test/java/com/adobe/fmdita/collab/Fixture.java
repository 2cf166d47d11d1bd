/*
 * Builds per-test input on one shared Host. A static initializer starts the host once and grants
 * everyone read access on /content. Each Fixture takes a counter number n that suffixes its users,
 * group, project and paths, so tests do not collide. review() and approval() start a workflow and
 * keep it in workflow, which meta() reads. The static helpers read tasks, properties and received
 * mail through a fresh admin resolver on each call.
 */
package com.adobe.fmdita.collab;

import com.adobe.fmdita.common.ReviewDataManager;
import com.adobe.fmdita.common.State;
import com.adobe.granite.taskmanagement.Task;
import com.adobe.granite.taskmanagement.TaskManager;
import com.day.cq.workflow.exec.Workflow;

import example.Host;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jcr.Session;
import javax.jcr.security.Privilege;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One host for all tests, and input made fresh for each test: users, a project, topics and a
 * review or approval started through its workflow model.
 */
final class Fixture {
    static final Host HOST;
    /**
     * An AtomicInteger keeps n unique even when fixtures are created from several threads.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    static {
        try {
            HOST = Host.start();
            HOST.allow("/content", "everyone", Privilege.JCR_READ);
        } catch (Exception e) {
            // A startup failure becomes an ExceptionInInitializerError, so the first use of
            // Fixture fails and later uses get NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The input of one review or approval; the users get e-mail addresses "id@example.com". */
    final String n = String.valueOf(COUNTER.incrementAndGet());
    /**
     * With n = 3 these are "ini3", "rev3", "mem3", "project3-reviewers", "/content/projects/p3"
     * and "/content/dam/p3/a.dita".
     */
    final String initiator = "ini" + n;
    final String reviewer = "rev" + n;
    final String member = "mem" + n;
    final String group = "project" + n + "-reviewers";
    final String project = "/content/projects/p" + n;
    final String folder = "/content/dam/p" + n;
    final String topicA = folder + "/a.dita";
    final String topicB = folder + "/b.dita";
    /**
     * Set by review() or approval() and replaced on every call, so meta() reads the most recent
     * workflow.
     */
    Workflow workflow;

    Fixture() throws Exception {
        for (String user : List.of(initiator, reviewer, member)) {
            HOST.addUser(user, "Name", user, user + "@example.com");
        }
        // The group holds only the member; the reviewer is assigned by name in review().
        HOST.addGroup(group, member);
        HOST.addProject(project, "Project " + n);
        HOST.addFile(topicA, "Topic A", "<topic id=\"a\"><title>Topic A</title></topic>");
        HOST.addFile(topicB, "Topic B", "<topic id=\"b\"><title>Topic B</title></topic>");
    }

    static String deadline(long millisFromNow) {
        // The XXX pattern writes the zone offset, for example "2030-03-15T17:00:00.000+01:00".
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new Date(System.currentTimeMillis() + millisFromNow));
    }

    /** A deadline on 15 March 2030 at the given local time. */
    static String deadline(int hour, int minute) {
        // GregorianCalendar months are zero-based, hence Calendar.MARCH. Local time is used so the
        // wall-clock time, such as 17:00, is the same in any zone.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new GregorianCalendar(2030, Calendar.MARCH, 15, hour, minute).getTime());
    }

    String versionJson(String... reviewers) {
        JSONArray names = new JSONArray(List.of(reviewers));
        // Both topics get version "1.0", "review": true and the same reviewer list.
        return new JSONArray()
                .put(new JSONObject().put("path", topicA).put("version", "1.0").put("review", true).put("reviewers", names))
                .put(new JSONObject().put("path", topicB).put("version", "1.0").put("review", true).put("reviewers", names))
                .toString();
    }

    /** A review of both topics by the reviewer and the group, due in a day, with mail. */
    String review() throws Exception {
        // 86_400_000 ms is 24 hours, so the review is due one day after the call.
        return review(reviewer + "," + group, deadline(86_400_000L), "true");
    }

    /** Starts the review model and returns the review id. */
    String review(String assignee, String deadline, String notifyViaEmail) throws Exception {
        // The assignee string is split on ",", so "rev3,project3-reviewers" gives both names as
        // reviewers in versionJson. payloadJson lists only topic A.
        workflow = HOST.startWorkflow(Host.REVIEW_MODEL, "JCR_PATH", folder, Host.metadata(
                "initiator", initiator, "assignee", assignee, "title", "Review " + n, "description", "Check " + n,
                "deadline", deadline, "orgTopics", topicA + "|" + topicB, "versionJson", versionJson(assignee.split(",")),
                "payloadJson", new JSONObject().put("asset", new JSONArray().put(topicA)).toString(),
                "notifyViaEmail", notifyViaEmail, "projectPath", project, "isDitamap", false));
        return workflow.getMetaDataMap().get("rId", String.class);
    }

    /** Starts the approval model with the member as approver and returns the approval task id. */
    String approval() throws Exception {
        workflow = HOST.startWorkflow(Host.APPROVAL_MODEL, "JCR_PATH", folder, Host.metadata(
                "initiator", initiator, "assignee", member, "title", "Approval " + n, "description", "Approve " + n,
                "deadline", deadline(17, 0), "orgTopics", topicA + "|" + topicB, "pubTopics", topicA + "|" + topicB,
                "versionJson", versionJson(member), "operation", "AEM_APPROVAL", "projectPath", project));
        // The member is given full rights on the topic folder only after the workflow has started.
        HOST.allow(folder, member, Privilege.JCR_ALL);
        return workflow.getMetaDataMap().get("taskId", String.class);
    }

    String meta(String key) {
        return workflow.getMetaDataMap().get(key, String.class);
    }

    /** The review's metadata as the review store gives it. */
    static JSONObject reviewMetadata(String rId) throws Exception {
        try (ResourceResolver admin = HOST.serviceResolver()) {
            return new ReviewDataManager().getMetadata(rId, new State(admin.adaptTo(Session.class)));
        }
    }

    static Task task(String id) throws Exception {
        try (ResourceResolver admin = HOST.serviceResolver()) {
            return admin.adaptTo(TaskManager.class).getTask(id);
        }
    }

    static List<Task> tasks(String ids) throws Exception {
        List<Task> tasks = new ArrayList<>();
        // split takes a regex, so "|" must be escaped; unescaped, it would split between every
        // character.
        for (String id : ids.split("\\|")) {
            tasks.add(task(id));
        }
        return tasks;
    }

    static String property(String path) throws Exception {
        try (ResourceResolver admin = HOST.serviceResolver()) {
            Session session = admin.adaptTo(Session.class);
            // Returns null instead of throwing for a missing property, which assertNull relies on.
            return session.propertyExists(path) ? session.getProperty(path).getString() : null;
        }
    }

    /** Subject and body of each mail received for the user so far. */
    static List<String> mailsTo(String user) throws Exception {
        List<String> mails = new ArrayList<>();
        for (MimeMessage message : HOST.mail.getReceivedMessages()) {
            // Only the first TO recipient is compared with the user's address.
            if (message.getRecipients(Message.RecipientType.TO)[0].toString().equals(user + "@example.com")) {
                // The subject comes first and is followed by a newline, which is why the tests use
                // startsWith on the subject.
                mails.add(message.getSubject() + "\n" + text(message));
            }
        }
        return mails;
    }

    private static String text(Part part) throws Exception {
        // Recurses into multipart content and joins the text of all parts in order.
        if (part.getContent() instanceof Multipart) {
            Multipart parts = (Multipart) part.getContent();
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < parts.getCount(); i++) {
                text.append(text(parts.getBodyPart(i)));
            }
            return text.toString();
        }
        return part.getContent().toString();
    }
}
