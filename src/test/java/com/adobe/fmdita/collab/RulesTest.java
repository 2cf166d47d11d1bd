/*
 * Checks four rules of the collaboration code against the shared HOST. A topic's review list keeps
 * each review id once, in the order first added. A topic can be named by its path or by a GUID
 * built from its node identifier, including when the fmdita.uuid system property is set. The job
 * scheduler runs a job once, no earlier than its date, and can unschedule only jobs still pending.
 * Only topics not flagged out of review in the JSON are reported, together with their positions.
 * Each repository test builds its own Fixture and works through a service resolver that
 * try-with-resources closes at the end.
 */
package com.adobe.fmdita.collab;

import static com.adobe.fmdita.collab.Fixture.HOST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.collab.review.ReviewManagerImpl;
import com.adobe.fmdita.common.JobSchedulerImpl;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.ReviewDataManager;
import com.adobe.fmdita.common.State;
import com.adobe.fmdita.common.TopicReviewData;
import com.adobe.fmdita.common.TopicReviewUtils;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.PathConverter;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jcr.Session;

import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.resource.ResourceResolver;
import org.junit.jupiter.api.Test;

class RulesTest {
    /**
     * Looked up once per test instance, so all tests in an instance call the same review manager.
     */
    private final ReviewManagerImpl reviews = HOST.get(ReviewManagerImpl.class);

    @Test
    void topicIndexKeepsEachReviewOnceOldestFirst() throws Exception {
        Fixture f = new Fixture();
        try (ResourceResolver admin = HOST.serviceResolver()) {
            Session session = admin.adaptTo(Session.class);
            State state = new State(session);
            new ReviewDataManager().createReview(state);
            // "r1" is added twice; the expected ["r1", "r2"] below shows that the repeat is
            // dropped and the first insertion order is kept.
            for (String reviewId : List.of("r1", "r2", "r1")) {
                reviews.updateTopicJcrNode(f.topicA, reviewId, state);
            }
            // The updates go through State, so they are saved before NodeUtils reads them back
            // from the session.
            state.save();
            assertEquals(List.of("r1", "r2"), List.of(NodeUtils.getReviewIds(f.topicA, session)));
            assertEquals(0, NodeUtils.getReviewIds(f.topicB, session).length);
            // The ids are expected on the topic's side only: the review index node must not gain a
            // property keyed by topicA's escaped path.
            assertFalse(session.getNode(ReviewDataManager.REVIEW_INDEX).hasProperty(Text.escapeIllegalJcrChars(f.topicA)));
        }
    }

    @Test
    void referencesNameTopicsByPathOrByGuidInUuidMode() throws Exception {
        Fixture f = new Fixture();
        try (ResourceResolver admin = HOST.serviceResolver()) {
            Session session = admin.adaptTo(Session.class);
            // The GUID form is "GUID-" + node identifier + ".dita", which lets the same topic be
            // reached without its path.
            String guid = "GUID-" + session.getNode(f.topicA).getIdentifier() + ".dita";
            assertEquals(f.topicA, UuidUtils.getUUIDWithExtension(f.topicA, session));
            assertEquals(f.topicA, UuidUtils.getPathFromUUID(guid, session));
            // Both an identifier that matches no node and a plain path that lacks the GUID form
            // resolve to null.
            assertNull(UuidUtils.getPathFromUUID("GUID-0000.dita", session));
            assertNull(UuidUtils.getPathFromUUID(f.topicA, session));

            PathConverter converter = PathConverter.getinstance(session);
            assertEquals(f.topicA, ReferenceFactory.getInstance().getReference(null, guid).accept(converter).getString());
            assertEquals(f.topicB, ReferenceFactory.getInstance().getReference(null, f.topicB).accept(converter).getString());
            // The relative "../b.dita" is resolved against the map's folder. folder/maps minus one
            // level gives folder, so the result is folder + "/b.dita", which is the expected value
            // of topicB.
            assertEquals(f.topicB, ReferenceFactory.getInstance().getReference(f.folder + "/maps/m.ditamap", "../b.dita").getString());

            // A JVM-wide switch that turns on GUID naming. The finally block clears it so later
            // tests run in path mode again.
            System.setProperty("fmdita.uuid", "true");
            try {
                assertEquals(guid, UuidUtils.getUUIDWithExtension(f.topicA, session));
                State state = new State(session);
                new ReviewDataManager().createReview(state);
                // The topic is passed by its GUID, yet the ids are read below by topicA's path, so
                // the GUID must resolve to that node.
                reviews.updateTopicJcrNode(guid, "r9", state);
                state.save();
                assertEquals(List.of("r9"), List.of(NodeUtils.getReviewIds(f.topicA, session)));
            } finally {
                System.clearProperty("fmdita.uuid");
            }
        }
    }

    @Test
    void schedulerRunsAJobOnceAtItsTimeAndUnschedulesOnlyPendingJobs() throws Exception {
        JobSchedulerImpl scheduler = HOST.get(JobSchedulerImpl.class);
        // An id that was never scheduled cannot be unscheduled.
        assertFalse(scheduler.Unschedule("collaboration/close-review/unknown"));
        BlockingQueue<String> runs = new ArrayBlockingQueue<>(10);
        Map<String, Serializable> config = Map.of("k", "v");
        // Due 300 ms from now and cancelled at once. The second Unschedule returns false because
        // the job is no longer pending.
        String cancelled = scheduler.Schedule(context -> runs.add("cancelled"), config,
                new Date(System.currentTimeMillis() + 300), "close-review", "collaboration");
        assertTrue(scheduler.Unschedule(cancelled));
        assertFalse(scheduler.Unschedule(cancelled));

        long at = System.currentTimeMillis() + 300;
        // The job records whether it ran at or after `at`, its context name and the config value.
        // The expected "true <id> v" shows the context name equals the id that Schedule returned.
        String id = scheduler.Schedule(context -> runs.add((System.currentTimeMillis() >= at) + " " + context.getName()
                + " " + context.getConfiguration().get("k")), config, new Date(at), "close-review", "collaboration");
        assertEquals("true " + id + " v", runs.poll(5, TimeUnit.SECONDS));
        // A further 600 ms with no entry shows the job ran only once. Once it has run, it can no
        // longer be unscheduled.
        assertNull(runs.poll(600, TimeUnit.MILLISECONDS));
        assertFalse(scheduler.Unschedule(id));
    }

    @Test
    void onlyTopicsMarkedForReviewAreInReviewAtTheirPositions() throws Exception {
        // Only b and c have JSON entries, and b is marked false. a, which has no entry, still
        // counts as in review, so the result is a and c with indices "0" and "2" as strings.
        TopicReviewData data = TopicReviewUtils.getInReviewTopics(new String[] {"/a.dita", "/b.dita", "/c.dita"},
                "[{\"path\":\"/b.dita\",\"version\":\"1.0\",\"review\":false},{\"path\":\"/c.dita\",\"review\":true}]");
        assertEquals(List.of("/a.dita", "/c.dita"), List.of(data.inReviewTopics));
        assertEquals(List.of("0", "2"), List.of(data.inReviewIndices));
    }
}
