// Stand-in for the host's workflow engine, without running any step: an instance is a node under
// /var/workflow/instances (its id is the node path) with modelId, state, payload and a metaData
// child that holds the MetaDataMap. Like the engine, it reads and writes instances with a session
// of its own; the session it is asked for only names the initiator.
package com.day.cq.workflow;

import com.day.cq.workflow.exec.WorkItem;
import com.day.cq.workflow.exec.Workflow;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.metadata.MetaDataMap;
import com.day.cq.workflow.metadata.SimpleMetaDataMap;
import com.day.cq.workflow.model.WorkflowModel;

import host.JcrValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.jcr.api.SlingRepository;

public class JcrWorkflowService implements WorkflowService {
    public static final String INSTANCES = "/var/workflow/instances";
    private static final AtomicLong COUNTER = new AtomicLong();

    private final SlingRepository repository;

    public JcrWorkflowService(SlingRepository repository) {
        this.repository = repository;
    }

    @Override
    public WorkflowSession getWorkflowSession(Session session) {
        return new JcrWorkflowSession(session.getUserID());
    }

    private interface Work<T> {
        T run(Session session) throws Exception;
    }

    private <T> T engine(Work<T> work) throws WorkflowException {
        Session session = null;
        try {
            session = repository.loginService("workflow-engine", null);
            T result = work.run(session);
            session.save();
            return result;
        } catch (Exception e) {
            throw new WorkflowException(e.toString());
        } finally {
            if (session != null) {
                session.logout();
            }
        }
    }

    private static Workflow load(Node node) throws Exception {
        Map<String, Object> properties = JcrValues.read(node);
        SimpleMetaDataMap metaData = new SimpleMetaDataMap();
        if (node.hasNode("metaData")) {
            metaData.putAll(JcrValues.read(node.getNode("metaData")));
        }
        return new JcrWorkflow(node.getPath(), (String) properties.get("modelId"),
                new Data((String) properties.get("payloadType"), properties.get("payload"), metaData));
    }

    private class JcrWorkflowSession implements WorkflowSession {
        private final String userId;

        JcrWorkflowSession(String userId) {
            this.userId = userId;
        }

        @Override
        public Workflow getWorkflow(String id) throws WorkflowException {
            return engine(session -> load(session.getNode(id)));
        }

        @Override
        public void updateWorkflowData(Workflow workflow, WorkflowData data) throws WorkflowException {
            engine(session -> {
                Node metaData = JcrUtils.getOrAddNode(session.getNode(workflow.getId()), "metaData", "nt:unstructured");
                for (Map.Entry<String, Object> entry : data.getMetaDataMap().entrySet()) {
                    JcrValues.set(metaData, entry.getKey(), entry.getValue());
                }
                return null;
            });
        }

        @Override
        public void terminateWorkflow(Workflow workflow) throws WorkflowException {
            engine(session -> session.getNode(workflow.getId()).setProperty("state", "ABORTED"));
        }

        @Override
        public WorkflowData newWorkflowData(String payloadType, Object payload) {
            return new Data(payloadType, payload, new SimpleMetaDataMap());
        }

        @Override
        public WorkflowModel getModel(String id) {
            // Any id gives a model here, with no lookup and no check that it exists, unlike AEM,
            // which reads the stored model.
            return () -> id;
        }

        @Override
        public Workflow startWorkflow(WorkflowModel model, WorkflowData data) throws WorkflowException {
            String id = engine(session -> {
                // Instances sit directly under INSTANCES and are named from the model id's last
                // path segment plus a process-wide counter, so model /etc/workflow/models/review
                // and counter 3 give review-3.
                Node node = JcrUtils.getOrCreateByPath(INSTANCES + "/" + Text.getName(model.getId()) + "-"
                        + COUNTER.incrementAndGet(), "nt:unstructured", session);
                node.setProperty("modelId", model.getId());
                node.setProperty("state", "RUNNING");
                node.setProperty("initiator", userId);
                node.setProperty("payloadType", data.getPayloadType());
                node.setProperty("payload", String.valueOf(data.getPayload()));
                return node.getPath();
            });
            Workflow workflow = new JcrWorkflow(id, model.getId(), data);
            updateWorkflowData(workflow, data);
            return workflow;
        }

        @Override
        public Workflow[] getWorkflows(String[] states) throws WorkflowException {
            return engine(session -> {
                List<Workflow> workflows = new ArrayList<>();
                if (session.nodeExists(INSTANCES)) {
                    for (NodeIterator it = session.getNode(INSTANCES).getNodes(); it.hasNext();) {
                        Node node = it.nextNode();
                        String state = node.getProperty("state").getString();
                        if (Arrays.stream(states).anyMatch(state::equals)) {
                            workflows.add(load(node));
                        }
                    }
                }
                return workflows.toArray(new Workflow[0]);
            });
        }
    }

    private static class JcrWorkflow implements Workflow {
        private final String id;
        private final String modelId;
        private final WorkflowData data;

        JcrWorkflow(String id, String modelId, WorkflowData data) {
            this.id = id;
            this.modelId = modelId;
            this.data = data;
        }

        public String getId() {
            return id;
        }

        public WorkflowData getWorkflowData() {
            return data;
        }

        public MetaDataMap getMetaDataMap() {
            return data.getMetaDataMap();
        }

        public WorkflowModel getWorkflowModel() {
            return () -> modelId;
        }
    }

    private static class Data implements WorkflowData {
        private final String payloadType;
        private final Object payload;
        private final MetaDataMap metaData;

        Data(String payloadType, Object payload, MetaDataMap metaData) {
            this.payloadType = payloadType;
            this.payload = payload;
            this.metaData = metaData;
        }

        public MetaDataMap getMetaDataMap() {
            return metaData;
        }

        public String getPayloadType() {
            return payloadType;
        }

        public Object getPayload() {
            return payload;
        }
    }

    /** The work item the engine hands a step: the workflow and its data. */
    public static class Item implements WorkItem {
        private final Workflow workflow;

        public Item(Workflow workflow) {
            this.workflow = workflow;
        }

        public WorkflowData getWorkflowData() {
            return workflow.getWorkflowData();
        }

        public Workflow getWorkflow() {
            return workflow;
        }
    }
}
