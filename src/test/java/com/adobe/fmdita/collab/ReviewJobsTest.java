/*
 * Tests the review jobs end to end: creating a review with its tasks and rights, review mail,
 * scheduled and manual closing, reviewer reassignment, the review-id and attachment servlets,
 * event append with client counts, timeline comments, reading and editing review data, and the
 * dashboard. Each test creates a fresh Fixture; f.meta and f.workflow follow the review most
 * recently created by that fixture. Static helpers find close workflows by polling, reassign
 * tasks, upload and unzip attachments, and build event and request JSON. Scheduled closing is
 * checked against the real clock, so these tests sleep and poll.
 */
package com.adobe.fmdita.collab;

import static com.adobe.fmdita.collab.Fixture.HOST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.collab.review.AttachmentServelet;
import com.adobe.fmdita.collab.review.ReviewAttachmentServlet;
import com.adobe.fmdita.collab.review.ReviewDashboardImpl;
import com.adobe.fmdita.collab.review.ReviewIdServlet;
import com.adobe.fmdita.collab.review.ReviewManagerImpl;
import com.adobe.fmdita.common.JobSchedulerImpl;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.ReviewDataManager;
import com.adobe.fmdita.common.State;
import com.adobe.granite.taskmanagement.Task;
import com.adobe.granite.taskmanagement.TaskManager;
import com.adobe.granite.workflow.exec.Status;

import example.Host;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;

import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ReviewJobsTest {
    /**
     * Shared entry point for the manager calls in every test, taken from the host once per test
     * instance.
     */
    private final ReviewManagerImpl reviews = HOST.get(ReviewManagerImpl.class);

    @Test
    void createReviewStoresTheReviewItsIndexRightsAndTasks() throws Exception {
        Fixture f = new Fixture();
        String rId = f.review();
        try (ResourceResolver admin = HOST.serviceResolver()) {
            Session session = admin.adaptTo(Session.class);
            // Each review lives under /var/dxml/reviews/<rId>. Its events children are numbered by
            // topic index in orgTopics order, so 0 is topic A and 1 is topic B.
            Node review = session.getNode("/var/dxml/reviews/" + rId);
            assertEquals("Review " + f.n, review.getProperty("title").getString());
            assertEquals(f.topicA, review.getProperty("events/0/topicPath").getString());
            assertEquals(f.topicB, review.getProperty("events/1/topicPath").getString());
            // The users child node names are the initiator, the reviewer and the member.
            assertEquals(Set.of(f.initiator, f.reviewer, f.member), names(review.getNode("users").getNodes()));
            // The topic keeps an index of the reviews it belongs to, and here it holds only this
            // review.
            assertEquals(List.of(rId), List.of(NodeUtils.getReviewIds(f.topicB, session)));
            assertEquals("In-Review", session.getProperty(f.topicA + "/jcr:content/metadata/docstate").getString());
        }
        // The initiator and the member both gain set-property rights under the review workflow's
        // metadata. The "x" child only names a path for the permission check.
        for (String user : List.of(f.initiator, f.member)) {
            try (ResourceResolver resolver = HOST.resolverFor(user)) {
                assertTrue(resolver.adaptTo(Session.class).hasPermission(f.workflow.getId() + "/metaData/x", Session.ACTION_SET_PROPERTY));
            }
        }
        // The project task goes to the initiator. It records the review workflow as RevWf and the
        // same pipe-joined reviewer task ids that the workflow metadata and the review node hold.
        Task projectTask = Fixture.task(f.meta("projectTask"));
        assertEquals(f.initiator, projectTask.getCurrentAssignee());
        assertEquals(f.workflow.getId(), projectTask.getProperty("RevWf"));
        assertEquals(f.meta("taskIds"), projectTask.getProperty("taskIds"));
        Set<String> assignees = new HashSet<>();
        // One task per reviewer, each tagged with the review id. The assignees must be exactly the
        // reviewer and the member.
        for (Task task : Fixture.tasks(f.meta("taskIds"))) {
            assertEquals(rId, task.getProperty("rId"));
            assignees.add(task.getCurrentAssignee());
        }
        assertEquals(Set.of(f.reviewer, f.member), assignees);
        assertEquals(f.meta("taskIds"), Fixture.reviewMetadata(rId).getString("taskIds"));
    }

    @Test
    void sendReviewEmailMailsEachReviewerOnlyWhenAsked() throws Exception {
        Fixture f = new Fixture();
        // Three-argument review(): assignee list, deadline, and whether to send mail.
        String rId = f.review(f.reviewer + "," + f.group, Fixture.deadline(16, 45), "true");
        // Exactly one mail reaches the member.
        List<String> mails = Fixture.mailsTo(f.member);
        assertEquals(1, mails.size());
        String mail = mails.get(0);
        assertTrue(mail.startsWith("Review: Review " + f.n));
        // The body names the initiator, carries the description "Check n", and shows the topic
        // count 2 inside its markup.
        assertTrue(mail.contains(f.initiator) && mail.contains("Check " + f.n) && mail.contains("num-topics\">2<"), mail);
        assertTrue(mail.contains("http://localhost:4502/libs/fmdita/clientlibs/xmleditor_review/page.html?rId=" + rId), mail);
        // The deadline appears as day, month name, year and 24-hour time, followed by "hrs".
        assertTrue(mail.contains("15 March, 2030 16:45 hrs"), mail);

        Fixture quiet = new Fixture();
        // With notification "false", the reviewer receives no mail at all.
        quiet.review(quiet.reviewer, Fixture.deadline(86_400_000L), "false");
        assertTrue(Fixture.mailsTo(quiet.reviewer).isEmpty());

        // An unknown reviewer id and a review without title or description still mail the others.
        Fixture plain = new Fixture();
        // Started straight on the review model with an empty asset payload and isDitamap false.
        // There is no title and no description, and the first assignee id is unknown, yet the
        // member still gets a mail.
        HOST.startWorkflow(Host.REVIEW_MODEL, "JCR_PATH", plain.folder, Host.metadata("initiator", plain.initiator,
                "assignee", "nobody" + plain.n + "," + plain.group, "orgTopics", plain.topicA,
                "versionJson", plain.versionJson(plain.group), "payloadJson", "{\"asset\":[]}", "notifyViaEmail", "true",
                "projectPath", plain.project, "isDitamap", false));
        assertEquals(1, Fixture.mailsTo(plain.member).size());
    }

    @Test
    void scheduleCloseReviewStartsTheCloseWorkflowTwoSecondsAfterTheDeadline() throws Exception {
        Fixture f = new Fixture();
        // The deadline is only a short offset ahead, so the test can wait for it in real time.
        String deadline = Fixture.deadline(500);
        String rId = f.review(f.reviewer, deadline, "false");
        assertNotNull(f.meta("reviewClosureJobId"));
        assertEquals(f.meta("reviewClosureJobId"), Fixture.reviewMetadata(rId).getString("reviewClosureJobId"));
        // FormatDeadline parses the stored deadline string back into a Date, so the waits below
        // are measured against the same instant the scheduler uses.
        long due = CollabUtil.FormatDeadline(deadline).getTime();
        // Sleeps until 1.5 s past the deadline. Math.max keeps the argument non-negative, because
        // Thread.sleep throws IllegalArgumentException for negative values.
        Thread.sleep(Math.max(0, due + 1500 - System.currentTimeMillis()));
        // At 1.5 s past the deadline the close workflow must not exist yet, since it is due two
        // seconds after. The await then allows up to 10 s past the deadline.
        assertNull(closingWorkflow(f.workflow.getId()));
        assertNotNull(awaitClosingWorkflow(f.workflow.getId(), due + 10_000));
    }

    /**
     * Scans every workflow of the close-review model and returns the first one whose
     * metaData/collabWorkflow names the given review workflow. Returns null when none matches.
     */
    static String closingWorkflow(String reviewWorkflowId) throws Exception {
        for (String id : HOST.workflowsOf(Host.CLOSE_REVIEW_MODEL)) {
            if (reviewWorkflowId.equals(Fixture.property(id + "/metaData/collabWorkflow"))) {
                return id;
            }
        }
        return null;
    }

    /**
     * Checks once, then polls every 200 ms until a match appears or the clock passes until. It can
     * overrun until by at most one poll, and returns null on timeout.
     */
    static String awaitClosingWorkflow(String reviewWorkflowId, long until) throws Exception {
        String id = closingWorkflow(reviewWorkflowId);
        while (id == null && System.currentTimeMillis() < until) {
            Thread.sleep(200);
            id = closingWorkflow(reviewWorkflowId);
        }
        return id;
    }

    @Test
    void completingTheProjectTaskClosesTheReviewButKeepsTopicsOfAnotherOpenReviewInReview() throws Exception {
        Fixture f = new Fixture();
        // The first review's task ids are read before the second review exists, because f.meta
        // then switches to the second review.
        String first = f.review();
        String projectTask = f.meta("projectTask");
        String taskIds = f.meta("taskIds");
        String second = f.review();
        try (ResourceResolver admin = HOST.serviceResolver()) {
            // Completing the project task with the review-complete action closes only the first
            // review (status 2) and completes its reviewer tasks. Topic A stays In-Review because
            // the second review is still open (status 1).
            admin.adaptTo(TaskManager.class).completeTask(projectTask, "review-complete");
        }
        assertEquals(2, Fixture.reviewMetadata(first).getLong("status"));
        assertEquals(1, Fixture.reviewMetadata(second).getLong("status"));
        for (Task task : Fixture.tasks(taskIds)) {
            assertEquals(Status.COMPLETE, task.getStatus());
        }
        assertEquals("In-Review", Fixture.property(f.topicA + "/jcr:content/metadata/docstate"));
        assertTrue(Fixture.mailsTo(f.reviewer).stream().anyMatch(mail -> mail.startsWith("Review Complete: Review " + f.n)));

        // f.workflow now refers to the second review. Starting the close model for it closes that
        // review, and with no open review left the topic becomes Reviewed.
        HOST.startWorkflow(Host.CLOSE_REVIEW_MODEL, "JCR_PATH", "", Host.metadata("collabWorkflow", f.workflow.getId()));
        assertEquals(2, Fixture.reviewMetadata(second).getLong("status"));
        assertEquals("Reviewed", Fixture.property(f.topicA + "/jcr:content/metadata/docstate"));
    }

    @Test
    void projectTaskCloseStepPassesOnTheReviewOfACompletedTaskAndEndsOtherWorkflows() throws Exception {
        Fixture f = new Fixture();
        f.review();
        String projectTask = f.meta("projectTask");
        try (ResourceResolver admin = HOST.serviceResolver()) {
            admin.adaptTo(TaskManager.class).completeTask(projectTask, "review-complete");
        }
        // With a completed project task as payload, the project-task workflow records the review
        // workflow id under reviewWorkflows.
        String passed = HOST.startWorkflow(Host.PROJECT_TASK_MODEL, "JCR_PATH", projectTask, Map.of()).getId();
        assertEquals(f.workflow.getId(), Fixture.property(passed + "/metaData/reviewWorkflows"));
        // With a topic path as payload, which is not a task, the same model ends in ABORTED.
        String ended = HOST.startWorkflow(Host.PROJECT_TASK_MODEL, "JCR_PATH", f.topicA, Map.of()).getId();
        assertEquals("ABORTED", Fixture.property(ended + "/state"));
    }

    @Test
    void savingAReviewerTaskWithAnotherAssigneeReplacesTheReviewer() throws Exception {
        Fixture f = new Fixture();
        String newcomer = "new" + f.n;
        HOST.addUser(newcomer, "New", "Reviewer", newcomer + "@example.com");
        // Reviewer and member are listed in that order, so the assertion below checks that the
        // newcomer takes the reviewer's place in the list.
        String rId = f.review(f.reviewer + "," + f.member, Fixture.deadline(86_400_000L), "false");
        reassign(f.meta("taskIds"), f.reviewer, newcomer);
        JSONObject metadata = Fixture.reviewMetadata(rId);
        JSONArray reviewers = new JSONArray(metadata.getString("versionJson")).getJSONObject(0).getJSONArray("reviewers");
        assertEquals(List.of(newcomer, f.member), reviewers.toList());
        assertEquals(Set.of(newcomer, f.member), Set.of(metadata.getString("assignee").split(",")));
        // The newcomer also gets an entry under the review's users node.
        assertNotNull(Fixture.property("/var/dxml/reviews/" + rId + "/users/" + newcomer + "/id"));

        // A topic that names no reviewers, and then a review without assignees, still take the change.
        JSONArray versions = new JSONArray(metadata.getString("versionJson"));
        // Topic 0 loses its reviewers array. The reassignment must still update topic 1 and must
        // not fail on topic 0.
        versions.getJSONObject(0).remove("reviewers");
        try (ResourceResolver admin = HOST.serviceResolver()) {
            Node review = admin.adaptTo(Session.class).getNode("/var/dxml/reviews/" + rId);
            review.setProperty("versionJson", versions.toString());
            // Committed before each reassign, because reassign works through its own resolver and
            // only sees persisted changes.
            admin.commit();
            reassign(f.meta("taskIds"), newcomer, f.initiator);
            assertEquals(List.of(f.initiator, f.member), new JSONArray(Fixture.reviewMetadata(rId).getString("versionJson"))
                    .getJSONObject(1).getJSONArray("reviewers").toList());
            // With the assignee property gone, the next reassignment rebuilds the assignee list,
            // as the final assertion shows.
            review.getProperty("assignee").remove();
            admin.commit();
            reassign(f.meta("taskIds"), f.initiator, f.reviewer);
        }
        assertEquals(Set.of(f.reviewer, f.member), Set.of(Fixture.reviewMetadata(rId).getString("assignee").split(",")));
    }

    /**
     * Changes only tasks whose current assignee is from. Saving each changed task through the task
     * manager is what sets off the reviewer replacement checked in the test.
     */
    private static void reassign(String taskIds, String from, String to) throws Exception {
        try (ResourceResolver admin = HOST.serviceResolver()) {
            for (Task task : Fixture.tasks(taskIds)) {
                if (task.getCurrentAssignee().equals(from)) {
                    task.setCurrentAssignee(to);
                    admin.adaptTo(TaskManager.class).saveTask(task);
                }
            }
        }
    }

    @Test
    void reviewIdServletListsTheReviewsOfAnAssetAndRejectsAMissingPath() throws Exception {
        Fixture f = new Fixture();
        String rId = f.review();
        try (ResourceResolver admin = HOST.serviceResolver()) {
            // asset_path selects the topic. The servlet answers with a JSON array of that topic's
            // reviews, each with rId, status and title.
            MockSlingHttpServletRequest request = HOST.request("GET", admin);
            request.setParameterMap(Map.of("asset_path", f.topicA));
            MockSlingHttpServletResponse response = HOST.call(HOST.get(ReviewIdServlet.class), request);
            assertEquals(200, response.getStatus());
            JSONObject listed = new JSONArray(response.getOutputAsString()).getJSONObject(0);
            assertEquals(rId, listed.getString("rId"));
            assertEquals(1, listed.getLong("status"));
            assertEquals("Review " + f.n, listed.getString("title"));

            // Without asset_path the servlet returns 400 with a JSON body whose code is
            // TECHNICAL_ERROR.
            response = HOST.call(HOST.get(ReviewIdServlet.class), HOST.request("GET", admin));
            assertEquals(400, response.getStatus());
            assertEquals("TECHNICAL_ERROR", new JSONObject(response.getOutputAsString()).getString("code"));
        }
    }

    @Test
    void attachmentsAreUploadedZippedUnderUniqueNamesAndDeleted() throws Exception {
        Fixture f = new Fixture();
        String rId = f.review();
        AttachmentServelet servlet = HOST.get(AttachmentServelet.class);
        try (ResourceResolver admin = HOST.serviceResolver()) {
            // Both uploads end in notes.txt, the second under a directory. The zip later holds
            // notes.txt and notes(1).txt, so the directory part is dropped and a clash gets a
            // numbered suffix.
            JSONObject first = new JSONObject(upload(servlet, admin, rId, "notes.txt", "one", 201));
            upload(servlet, admin, rId, "dir/notes.txt", "two", 201);
            // The client then posts the attachment events, which count them.
            JSONObject attachment = new JSONObject().put("eventType", "attachment");
            // Client count 0 matches the server's count, so both attachment events are appended.
            // The server gives each event a non-empty timeStamp.
            reviews.AddEvents(rId, new JSONObject().put("0", new JSONObject().put("eventCount", 0)
                    .put("events", new JSONArray().put(attachment).put(attachment))).toString(), admin);
            JSONArray events = reviews.GetEventsOnly("0", rId, 0, admin);
            assertEquals(2, events.length());
            assertFalse(events.getJSONObject(0).getString("timeStamp").isEmpty());

            // A GET with rId and topicId returns a zip of every attachment of that topic.
            MockSlingHttpServletRequest download = HOST.request("GET", admin);
            download.setParameterMap(Map.of("rId", rId, "topicId", "0"));
            MockSlingHttpServletResponse zip = HOST.call(servlet, download);
            assertEquals(Map.of("notes.txt", "one", "notes(1).txt", "two"), unzip(zip.getOutput()));

            // Deleting by the stored path answers 201. It marks the first attachment event deleted
            // instead of removing it, so the event list keeps its length.
            MockSlingHttpServletRequest delete = HOST.request("DELETE", admin);
            delete.setParameterMap(Map.of("path", first.getString("path")));
            assertEquals(201, HOST.call(servlet, delete).getStatus());
            assertTrue(reviews.GetEventsOnly("0", rId, 0, admin).getJSONObject(0).getBoolean("deleted"));

            // A POST with no file part is rejected with 400 and TECHNICAL_ERROR.
            MockSlingHttpServletRequest noFile = HOST.request("POST", admin);
            noFile.setParameterMap(Map.of("rId", rId, "topicId", "0"));
            MockSlingHttpServletResponse rejected = HOST.call(servlet, noFile);
            assertEquals(400, rejected.getStatus());
            assertEquals("TECHNICAL_ERROR", new JSONObject(rejected.getOutputAsString()).getString("code"));
        }
    }

    @Test
    void reviewAttachmentServletStoresVersion2AttachmentsAndRejectsBadNames() throws Exception {
        Fixture f = new Fixture();
        String rId = f.review();
        try (ResourceResolver admin = HOST.serviceResolver()) {
            State state = new State(admin.adaptTo(Session.class));
            // Setting reviewVersion to 2.0 makes this servlet store uploads under
            // attachments/<topicId>/<attachmentId> inside the review node.
            new ReviewDataManager().setMetadata(rId, new JSONObject().put("reviewVersion", "2.0"), state);
            state.save();
            ReviewAttachmentServlet servlet = HOST.get(ReviewAttachmentServlet.class);
            JSONObject stored = new JSONObject(upload(servlet, admin, rId, "shot.png", "png", 201));
            assertTrue(stored.getString("path").startsWith("/var/dxml/reviews/" + rId + "/attachments/0/" + stored.getString("attachmentId")));
            upload(servlet, admin, rId, "other.png", "other", 201);

            MockSlingHttpServletRequest download = HOST.request("GET", admin);
            // Naming an attachmentId limits the zip to that one file, so other.png is left out.
            download.setParameterMap(Map.of("rId", rId, "topicId", "0", "attachmentId", stored.getString("attachmentId")));
            assertEquals(Map.of("shot.png", "png"), unzip(HOST.call(HOST.get(AttachmentServelet.class), download).getOutput()));

            // The file name ".." is refused with 400 and TECHNICAL_ERROR.
            assertEquals("TECHNICAL_ERROR", new JSONObject(upload(servlet, admin, rId, "..", "x", 400)).getString("code"));
        }
    }

    /**
     * Posts one file as topic 0, comment c1 of the review and checks the expected status. The
     * response body is used as the failure message and then returned, so callers can parse either
     * the stored path or the error code.
     */
    private static String upload(javax.servlet.Servlet servlet, ResourceResolver resolver, String rId, String name, String content,
            int status) throws Exception {
        MockSlingHttpServletRequest request = HOST.request("POST", resolver);
        request.setParameterMap(Map.of("rId", rId, "topicId", "0", "commentId", "c1"));
        request.addRequestParameter("file", content.getBytes(StandardCharsets.UTF_8), "text/plain", name);
        MockSlingHttpServletResponse response = HOST.call(servlet, request);
        assertEquals(status, response.getStatus(), response.getOutputAsString());
        return response.getOutputAsString();
    }

    /**
     * Maps each entry name to its UTF-8 content. readAllBytes reads only up to the end of the
     * current entry, and getNextEntry moves to the next one.
     */
    private static Map<String, String> unzip(byte[] zip) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    @Test
    void addEventsAppendsOnlyWhenTheClientCountIsCurrent() throws Exception {
        Fixture f = new Fixture();
        String rId = f.review();
        try (ResourceResolver admin = HOST.serviceResolver()) {
            // The first append with count 0 matches the server. It returns outofsync false and
            // echoes the stored event under "event".
            JSONObject added = reviews.AddEvents(rId, events(0, "e1", "First").toString(), admin).getJSONObject("0");
            assertFalse(added.getBoolean("outofsync"));
            assertEquals("First", added.getJSONArray("event").getJSONObject(0).getString("comment"));
            // A second call still claiming count 0 is stale because the server now has 1. It
            // reports outofsync and stores nothing, so one event remains.
            assertTrue(reviews.AddEvents(rId, events(0, "e2", "Late").toString(), admin).getJSONObject("0").getBoolean("outofsync"));
            assertEquals(1, reviews.GetEventsOnly("0", rId, 0, admin).length());
            // A client that already has 1 event receives an empty "event" array, meaning no newer
            // events.
            JSONObject after = reviews.GetEvents(rId, new JSONObject().put("0", new JSONObject().put("eventCount", 1)).toString(), false, admin);
            assertEquals(0, after.getJSONObject("0").getJSONArray("event").length());
        }
    }

    /**
     * Builds a payload keyed by topic index "0": the client's eventCount plus one addcomment event
     * by admin. Its eventId and commentId share the same value.
     */
    static JSONObject events(int count, String eventId, String comment) {
        return new JSONObject().put("0", new JSONObject().put("eventCount", count).put("events", new JSONArray()
                .put(new JSONObject().put("eventId", eventId).put("eventType", "addcomment").put("comment", comment)
                        .put("commentId", eventId).put("user", "admin"))));
    }

    @Test
    void timelineCommentsRepliesAndStatusesAreStoredAndListed() throws Exception {
        Fixture f = new Fixture();
        f.review();
        try (ResourceResolver admin = HOST.serviceResolver()) {
            // The comment's id is taken from the listing and used for the reply and the status
            // change that follow.
            assertTrue(reviews.AddComment(timeline(admin, f.topicA, "comment", "Needs a picture"), admin));
            String commentId = new JSONArray(reviews.GetComments(timeline(admin, f.topicA), admin)).getJSONObject(0).getString("id");
            assertTrue(reviews.AddReply(timeline(admin, f.topicA, "commentId", commentId, "reply", "Added one"), admin));
            assertTrue(reviews.SaveCommentStatus(timeline(admin, f.topicA, "commentId", commentId, "status", "accepted"), admin));

            JSONArray comments = new JSONArray(reviews.GetComments(timeline(admin, f.topicA), admin));
            assertEquals(1, comments.length());
            JSONObject comment = comments.getJSONObject(0);
            assertEquals("Needs a picture", comment.getString("text"));
            assertEquals("accepted", comment.getString("status"));
            // The listing records the topic version the comment was made on and the user who made
            // it, here the service resolver's admin.
            assertEquals("1.0", comment.getString("subject_version"));
            assertEquals("Added one", comment.getJSONArray("replies").getJSONObject(0).getString("text"));
            assertEquals("admin", comment.getJSONObject("created_by").getString("id"));
        }
    }

    /**
     * Turns alternating name/value strings into POST parameters and adds source as the topic path.
     * The (Object[]) cast passes the String array as the varargs array itself instead of as a
     * single element.
     */
    private static MockSlingHttpServletRequest timeline(ResourceResolver resolver, String topic, String... parameters) {
        MockSlingHttpServletRequest request = HOST.request("POST", resolver);
        Map<String, Object> map = new HashMap<>(Host.metadata((Object[]) parameters));
        map.put("source", topic);
        request.setParameterMap(map);
        return request;
    }

    @Test
    void getReviewIdAndGetReviewDataReadTheReviewForItsUsers() throws Exception {
        Fixture f = new Fixture();
        String unprofiled = "bare" + f.n;
        // This user's profile node is removed, and the review must still be created and read with
        // such a reviewer among the assignees.
        HOST.addUser(unprofiled, "Bare", "User", null);
        try (ResourceResolver admin = HOST.serviceResolver()) {
            admin.adaptTo(Session.class).getNode(admin.adaptTo(UserManager.class).getAuthorizable(unprofiled).getPath() + "/profile").remove();
            admin.commit();
        }
        String rId = f.review(f.reviewer + "," + f.group + "," + unprofiled, Fixture.deadline(86_400_000L), "true");
        String outsider = "out" + f.n;
        HOST.addUser(outsider, "Out", "Sider", null);
        try (ResourceResolver admin = HOST.serviceResolver()) {
            assertEquals(rId, reviews.GetReviewId(admin, f.meta("projectTask")));
            // Read through the project task id. Topic sizes and titles come back as strings with a
            // trailing separator after each topic.
            JSONObject plain = new JSONObject(reviews.GetReviewData(admin, f.meta("projectTask"), null, null, null, false, true));
            assertEquals("0,0,", plain.getString("topicSizes"));
            assertEquals("Topic A|Topic B|", plain.getString("topictitles"));
        }
        try (ResourceResolver member = HOST.resolverFor(f.member)) {
            // Read by topic path as the member. Topic B gives index "1", curUserTopics lists -1, 0
            // and 1, and the users array begins with the requesting member.
            JSONObject inline = new JSONObject(reviews.GetReviewData(member, null, f.topicB, null, null, true, false));
            assertEquals("1", inline.getString("idx"));
            assertEquals(f.topicB, inline.getString("topicPath"));
            assertFalse(inline.getBoolean("unauthorized"));
            assertEquals("[-1, 0, 1]", inline.getString("curUserTopics"));
            assertEquals(List.of("1.0"), inline.getJSONArray("versions").toList());
            assertEquals(f.member, inline.getJSONArray("users").getJSONObject(0).getString("id"));
            assertEquals(4, inline.getJSONArray("users").length());
        }
        // The outsider may read the reviews tree but is not a user of this review, so the data
        // comes back flagged unauthorized.
        HOST.allow("/var/dxml/reviews", outsider, javax.jcr.security.Privilege.JCR_READ);
        try (ResourceResolver out = HOST.resolverFor(outsider)) {
            assertTrue(new JSONObject(reviews.GetReviewData(out, null, null, rId, "0", true, true)).getBoolean("unauthorized"));
        }
    }

    @Test
    void setReviewDataRenamesMailsNewVersionsMovesTheDeadlineAndAddsReviewers() throws Exception {
        Fixture f = new Fixture();
        String newcomer = "new" + f.n;
        HOST.addUser(newcomer, "New", "Reviewer", newcomer + "@example.com");
        String rId = f.review();
        // The closure job id before the edit, later compared with the one the edit schedules.
        String oldJob = Fixture.reviewMetadata(rId).getString("reviewClosureJobId");
        HOST.newVersion(f.topicA);
        String deadline = Fixture.deadline(700);
        JSONArray versions = new JSONArray(f.versionJson(f.reviewer, f.group));
        // Topic A got a new version above, and the edit now offers it at version 1.1. That change
        // makes the reviewer get a "has new versions" mail.
        versions.getJSONObject(0).put("version", "1.1");
        JSONObject edit = new JSONObject().put("title", "Renamed " + f.n).put("description", "New text").put("deadline", deadline)
                .put("assignee", f.reviewer + "," + f.group + "," + newcomer).put("versions", versions.toString());
        try (ResourceResolver admin = HOST.serviceResolver(); ResourceResolver editor = HOST.serviceResolver()) {
            // The edit goes through the project task id and needs the job scheduler to replace the
            // closure job.
            assertTrue(reviews.SetReviewData(admin, editor, HOST.get(JobSchedulerImpl.class), edit.toString(), f.meta("projectTask")));
        }
        JSONObject metadata = Fixture.reviewMetadata(rId);
        assertEquals("Renamed " + f.n, metadata.getString("title"));
        assertEquals(deadline, metadata.getString("deadline"));
        assertNotEquals(oldJob, metadata.getString("reviewClosureJobId"));
        long due = CollabUtil.FormatDeadline(deadline).getTime();
        // The project task and every reviewer task take the new deadline as dueTime. split drops
        // the empty string after the trailing pipe.
        for (String taskId : (f.meta("projectTask") + "|" + f.meta("taskIds")).split("\\|")) {
            try (ResourceResolver admin = HOST.serviceResolver()) {
                assertEquals(due, admin.adaptTo(Session.class).getProperty(taskId + "/dueTime").getDate().getTimeInMillis());
            }
        }
        assertTrue(Fixture.mailsTo(f.reviewer).stream().anyMatch(mail -> mail.contains("has new versions")));

        String newTask = null;
        // Looks for the task created for the added reviewer. The newcomer can then resolve the
        // review from it, read the renamed title and write to the workflow metadata.
        for (Task task : Fixture.tasks(metadata.getString("taskIds"))) {
            newTask = newcomer.equals(task.getCurrentAssignee()) ? task.getId() : newTask;
        }
        assertNotNull(newTask);
        assertTrue(Fixture.mailsTo(newcomer).get(0).startsWith("Review: Renamed " + f.n));
        try (ResourceResolver resolver = HOST.resolverFor(newcomer)) {
            assertEquals(rId, reviews.GetReviewId(resolver, newTask));
            assertEquals("Renamed " + f.n, new JSONObject(reviews.GetReviewData(resolver, newTask, null, null, null, false, true)).getString("title"));
            assertTrue(resolver.adaptTo(Session.class).hasPermission(f.workflow.getId() + "/metaData/x", Session.ACTION_SET_PROPERTY));
        }
        // The replacement closure job still starts the close workflow soon after the new deadline.
        assertNotNull(awaitClosingWorkflow(f.workflow.getId(), due + 10_000));
    }

    @Test
    void dashboardCountsNewCommentsAndListsReviewers() throws Exception {
        Fixture f = new Fixture();
        String rId = f.review();
        try (ResourceResolver admin = HOST.serviceResolver()) {
            // The reviewer adds c1 and c2 and accepts c2. The member adds c3, rejects it, then
            // sets it back to None. The counts asserted below are taken over this sequence.
            JSONArray events = new JSONArray()
                    .put(event("c1", "addcomment", f.reviewer, ""))
                    .put(event("c2", "addcomment", f.reviewer, ""))
                    .put(event("c2", "commentstatus", f.reviewer, "Accepted"))
                    .put(event("c3", "addcomment", f.member, ""))
                    .put(event("c3", "commentstatus", f.member, "Rejected"))
                    .put(event("c3", "commentstatus", f.member, "None"));
            reviews.AddEvents(rId, new JSONObject().put("0", new JSONObject().put("eventCount", 0).put("events", events)).toString(), admin);

            JSONObject task = HOST.get(ReviewDashboardImpl.class).getReviewTasks(f.project, admin).getJSONObject(0);
            assertEquals(rId, task.getString("rId"));
            assertEquals(f.initiator, task.getString("initby"));
            // Reviewers appear by display name, each followed by ", ".
            assertEquals("Name " + f.reviewer + ", Name " + f.member + ", ", task.getString("reviewers"));
            assertEquals(2, task.getInt("newcomments"));

            // In the users listing the "id" field holds the display name. The left map is keyed by
            // it, and every reviewer is reported as Not Started.
            JSONObject users = HOST.get(ReviewDashboardImpl.class).getReviewUsers(rId, admin);
            assertEquals(List.of("Topic A", "Topic B"), users.getJSONArray("titles").toList());
            Map<String, Integer> left = new HashMap<>();
            for (Object user : users.getJSONArray("users")) {
                JSONObject reviewer = (JSONObject) user;
                assertEquals("Not Started", reviewer.getString("status"));
                left.put(reviewer.getString("id"), reviewer.getJSONObject("topics").getJSONObject("0").getInt("commentsleft"));
            }
            assertEquals(Map.of("Name " + f.reviewer, 2, "Name " + f.member, 1), left);
        }
        try (ResourceResolver member = HOST.resolverFor(f.member)) {
            // The member gets an empty task list for the project from the dashboard.
            assertTrue(HOST.get(ReviewDashboardImpl.class).getReviewTasks(f.project, member).isEmpty());
        }
    }

    /**
     * The eventId joins comment id, type and status, so every event in one batch gets a distinct
     * id even when they share a comment.
     */
    private static JSONObject event(String commentId, String type, String user, String status) {
        return new JSONObject().put("eventId", commentId + type + status).put("eventType", type).put("commentId", commentId)
                .put("user", user).put("commentStatus", status).put("comment", "text");
    }

    /**
     * Collects child node names into a set, so assertions ignore the order of the nodes.
     */
    static Set<String> names(NodeIterator nodes) throws Exception {
        Set<String> names = new HashSet<>();
        while (nodes.hasNext()) {
            names.add(nodes.nextNode().getName());
        }
        return names;
    }
}
