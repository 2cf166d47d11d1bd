/*
 * Tests how the review manager handles DITA maps and older reviews, using the shared in-process
 * HOST. It lists the topics of a map and of the maps it nests, converts hierarchy JSON between
 * paths and node identifiers, and reads source and published topic paths. It also keeps comment
 * JSON on a topic's latest review and moves a review held only in workflow metadata onto a review
 * node. Each test builds its own Fixture, so folders, users and reviews do not collide. Tests
 * share only HOST and the manager taken from it.
 */
package com.adobe.fmdita.collab;

import static com.adobe.fmdita.collab.Fixture.HOST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.collab.review.DitamapHierarchyService;
import com.adobe.fmdita.collab.review.ReviewManagerImpl;
import com.adobe.fmdita.common.NodeHolder;
import com.adobe.fmdita.common.ReviewDataManager;
import com.adobe.fmdita.common.State;
import com.adobe.granite.taskmanagement.Task;
import com.adobe.granite.taskmanagement.TaskManager;
import com.day.cq.workflow.exec.Workflow;

import example.Host;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MapAndMigrationJobsTest {
    /**
     * Taken once per test instance from the host's registry. Every test in this class calls into
     * the manager through this field.
     */
    private final ReviewManagerImpl reviews = HOST.get(ReviewManagerImpl.class);

    @Test
    void reviewmapTopicsListTheTopicsOfAMapAndOfTheMapsItNests() throws Exception {
        Fixture f = new Fixture();
        // This review puts topics A and B under review, which is why the listing below expects
        // true for them. Topic C is added afterwards and is in no review, so it lists false.
        f.review();
        String topicC = f.folder + "/c.dita";
        HOST.addFile(topicC, "Topic C", "<topic id=\"c\"/>");
        String map = f.folder + "/maps/main.ditamap";
        // The main map mixes several cases: a topicref whose href carries a fragment, a topichead
        // wrapping topic C, a mapref to the sub map, and an external topicref. The expected list
        // shows that the fragment is dropped to reach a.dita, that topichead children are followed
        // and that the external reference is skipped.
        HOST.addFile(map, "Main", "<map><topicref href=\"../a.dita#a/step\"/><topichead navtitle=\"Part\">"
                + "<topicref href=\"../c.dita\"/></topichead><mapref href=\"sub.ditamap\"/>"
                + "<topicref href=\"http://example.com/x.dita\" scope=\"external\"/></map>");
        // The sub map adds topic B, repeats a.dita and points back at main.ditamap. Topic A still
        // appears once and the cycle does not loop, so repeats and back references add nothing.
        HOST.addFile(f.folder + "/maps/sub.ditamap", "Sub", "<map><topicref href=\"" + f.topicB + "\"/><topicref href=\"../a.dita\"/>"
                + "<topicref href=\"main.ditamap\" format=\"ditamap\"/></map>");
        try (ResourceResolver admin = HOST.serviceResolver()) {
            List<JSONObject> topics = reviews.getReviewmapTopics(map, admin.adaptTo(Session.class), new ArrayList<>());
            List<String> listed = new ArrayList<>();
            for (JSONObject topic : topics) {
                // Each topic is flattened to "title path status", so one assertion checks order,
                // titles, paths and review flags together.
                listed.add(topic.getString("title") + " " + topic.getString("path") + " " + topic.getBoolean("reviewStatus"));
            }
            assertEquals(List.of("Topic A " + f.topicA + " true", "Topic C " + topicC + " false", "Topic B " + f.topicB + " true"),
                    listed);
        }
    }

    @Test
    void mapHierarchiesTopicPathsStatusesAndProjectTasksOfAReview() throws Exception {
        Fixture f = new Fixture();
        String rId = f.review();
        DitamapHierarchyService hierarchy = HOST.get(DitamapHierarchyService.class);
        // Two-level hierarchy: topic A with topic B as its only child, and B with an empty items
        // array.
        String paths = new JSONArray().put(new JSONObject().put("path", f.topicA)
                .put("items", new JSONArray().put(new JSONObject().put("path", f.topicB).put("items", new JSONArray())))).toString();
        try (ResourceResolver admin = HOST.serviceResolver()) {
            Session session = admin.adaptTo(Session.class);
            // Without the fmdita.uuid system property, conversion returns the JSON unchanged.
            assertEquals(paths, hierarchy.convertHierarchyToUuid(paths, session));
            // The system property switches conversion to identifier form. The finally block clears
            // it, so later tests in the same JVM see the default again.
            System.setProperty("fmdita.uuid", "true");
            try {
                String uuids = hierarchy.convertHierarchyToUuid(paths, session);
                String idA = session.getNode(f.topicA).getIdentifier();
                // In identifier form each path becomes "GUID-" + the node's JCR identifier +
                // ".dita". Converting back restores the original JSON exactly.
                assertEquals("GUID-" + idA + ".dita", new JSONArray(uuids).getJSONObject(0).getString("path"));
                assertEquals(paths, hierarchy.convertHierarchyToPath(uuids, session, new java.util.HashMap<>()));
            } finally {
                System.clearProperty("fmdita.uuid");
            }

            assertEquals(f.topicB, reviews.GetSourceTopicPath(1, rId, session));
            assertEquals(f.topicA, reviews.GetSourceTopicPath(2, rId, session));
            assertEquals(f.topicB, reviews.GetSourceTopicPath(-1, rId, session));
            State state = new State(session);
            // pubTopics is a pipe-separated list. The reads below show that a query string
            // ("?x=1") or fragment ("#b") is cut off, giving "/out/a.html" and "/out/b.html".
            new ReviewDataManager().setMetadata(rId, new JSONObject().put("pubTopics", "/out/a.html?x=1|/out/b.html#b"), state);
            state.save();
            // With index -1 the second argument is a topic path, and topic B maps to the second
            // published entry. With index 0 and the review id, the first entry is returned.
            assertEquals("/out/b.html", reviews.GetPublishedTopicPath(-1, f.topicB, session));
            assertEquals("/out/a.html", reviews.GetPublishedTopicPath(0, rId, session));

            // Topic A is in an open review here, and its content node reports status 1.
            assertEquals(1, reviews.getReviewStatusForNode(session.getNode(f.topicA + "/jcr:content")));
            List<String> taskIds = new ArrayList<>();
            // The project holds exactly one task, the review's project task recorded in the
            // workflow metadata.
            for (Task task : reviews.getProjectTasks(admin.getResource(f.project))) {
                taskIds.add(task.getId());
            }
            assertEquals(List.of(f.meta("projectTask")), taskIds);
        }
    }

    @Test
    void reviewCommentsJsonIsKeptOnTheLatestReviewOfATopic() throws Exception {
        Fixture f = new Fixture();
        // Two reviews cover the same topics. The comments must land on the second, latest one,
        // whose id is kept in rId.
        f.review();
        String rId = f.review();
        String comments = new JSONObject().put("c1", "Fine").toString();
        reviews.UpdateLatestReviewComments(f.topicA, comments);
        assertEquals(comments, reviews.GetLatestReviewComments(f.topicA));
        // The boolean selects how the second argument is read: true takes a review id, false a
        // topic path. Both reach the same stored JSON.
        assertEquals(comments, reviews.GetComments(0, rId, true));
        assertEquals(comments, reviews.GetComments(0, f.topicA, false));
        // A topic that has never been reviewed yields an empty string rather than an error.
        assertEquals("", reviews.GetLatestReviewComments(f.folder + "/none.dita"));
        try (ResourceResolver admin = HOST.serviceResolver()) {
            reviews.AddEvents(rId, ReviewJobsTest.events(0, "e1", "Hi").toString(), admin);
        }
        assertEquals(1, new JSONObject(reviews.GetCommentsModifiedTime(f.topicA)).getLong("modifiedTime"));
    }

    @Test
    void reviewsKeptInWorkflowMetadataMoveToReviewNodes() throws Exception {
        Fixture f = new Fixture();
        // The legacy workflow carries the whole review in its metadata: pipe-joined orgTopics, a
        // versionJson and status 1. No review node exists for it yet.
        Workflow legacy = HOST.startWorkflow("/var/workflow/models/ReviewDITAMAP", "JCR_PATH", f.folder, Host.metadata(
                "initiator", f.initiator, "assignee", f.reviewer, "title", "Legacy " + f.n, "description", "Old",
                "deadline", Fixture.deadline(86_400_000L), "orgTopics", f.topicA + "|" + f.topicB,
                "versionJson", f.versionJson(f.reviewer), "status", 1L));
        String wfId = legacy.getId();
        try (ResourceResolver admin = HOST.serviceResolver()) {
            Session session = admin.adaptTo(Session.class);
            // Users and events are built by hand under the workflow's metaData, in the layout
            // getOlderEvents reads: events/0 holds eventCount, topicPath and one addcomment event
            // node.
            Node metaData = session.getNode(wfId + "/metaData");
            Node user = metaData.addNode("users").addNode(f.reviewer);
            user.setProperty("id", f.reviewer);
            user.setProperty("lastOnlineTime", 0L);
            Node events = metaData.addNode("events").addNode("0");
            events.setProperty("eventCount", 1L);
            events.setProperty("topicPath", f.topicA);
            Node event = events.addNode("e1");
            event.setProperty("eventType", "addcomment");
            event.setProperty("comment", "Old comment");
            TaskManager tasks = admin.adaptTo(TaskManager.class);
            // A reviewer notification task and a project task are created. The project task's wId
            // links it to the legacy workflow, and migration must clear it.
            Task child = tasks.createTask(tasks.getTaskManagerFactory().newTask("review-task-notification"));
            Task project = tasks.createTask(tasks.getTaskManagerFactory().newTask("review-task"));
            project.setProperty("wId", wfId);
            tasks.saveTask(project);
            // Saved before listing so that getListOfReviews and getOlderEvents see the hand-built
            // nodes.
            session.save();

            JSONObject item = null;
            // Keeps the listing entry whose wfId matches the legacy workflow. The entry is then
            // given the project task id and a pipe-terminated taskIds string for setPermissions
            // and updateTaskUrl to read.
            for (JSONObject listed : reviews.getListOfReviews(session)) {
                item = wfId.equals(listed.getString("wfId")) ? listed : item;
            }
            item.put("projectTask", project.getId()).put("taskIds", child.getId() + "|");
            State state = new State(session);
            // The first element holds topic 0's old events and the versions recorded for it.
            JSONObject older = reviews.getOlderEvents(state, HOST.resolverFactory, wfId).getJSONObject(0);
            assertEquals("Old comment", older.getJSONArray("events").getJSONObject(0).getString("comment"));
            assertEquals(List.of("1.0"), older.getJSONArray("versions").toList());

            // The migration steps all run on one State: create the review node, copy the workflow
            // metadata, copy old events, grant permissions through a new users node, then rewrite
            // task URLs. Nothing is persisted until state.save().
            NodeHolder review = new ReviewDataManager().createReview(state);
            String rId = review.getString("rId");
            reviews.setReviewMetadata(legacy.getMetaDataMap(), review);
            reviews.copyOlderEvents(wfId, review, state);
            reviews.setPermissions(item, admin, review.addNode("users"), session);
            reviews.updateTaskUrl(item, "/review?rId=" + rId, rId, state);
            state.save();

            assertEquals("Legacy " + f.n, review.getString("title"));
            assertEquals("Old comment", session.getProperty(review.getPath() + "/events/0/e1/comment").getString());
            assertTrue(session.nodeExists(review.getPath() + "/users/" + f.initiator));
            // The in-review topics are read from the pipe-separated orgTopics in their original
            // order.
            assertEquals(List.of(f.topicA, f.topicB), List.of(reviews.getReviewTopics(item, session).inReviewTopics));
            // Both the project task and the notification task now point at the new review page and
            // carry its rId.
            for (Task task : List.of(Fixture.task(project.getId()), Fixture.task(child.getId()))) {
                assertEquals("/review?rId=" + rId, task.getContentPath());
                assertEquals(rId, task.getProperty("rId"));
            }
            assertEquals(null, Fixture.task(project.getId()).getProperty("wId"));
        }
        try (ResourceResolver reviewer = HOST.resolverFor(f.reviewer)) {
            // The migrated reviewer can set properties under the old workflow's metadata. "x" is a
            // property path that need not exist; it is used only to ask about the permission.
            assertTrue(reviewer.adaptTo(Session.class).hasPermission(wfId + "/metaData/x", Session.ACTION_SET_PROPERTY));
        }
    }
}
