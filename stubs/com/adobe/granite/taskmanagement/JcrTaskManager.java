// Stand-in for the host's task manager: each task is a granite:Task node (task id = node path)
// under a root folder, written with the session of the resolver it was adapted from. Creating or
// saving a task sends a TASK_SAVED TaskEvent, completing one TASK_COMPLETED, through the event
// admin the start hands in.
package com.adobe.granite.taskmanagement;

import com.adobe.granite.workflow.exec.Status;

import host.JcrValues;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.osgi.service.event.EventAdmin;

public class JcrTaskManager implements TaskManager, TaskManagerFactory {
    public static final String TASKS_ROOT = "/var/taskmanagement/tasks";
    private static final String TASK_TYPE = "granite:Task";
    private static final AtomicLong COUNTER = new AtomicLong();

    private final Session session;
    private final String root;
    private final EventAdmin events;

    public JcrTaskManager(Session session, String root, EventAdmin events) {
        this.session = session;
        this.root = root;
        this.events = events;
    }

    /** Registers the granite namespace and a minimal granite:Task node type. */
    public static void registerNodeType(Session session) throws Exception {
        CndImporter.registerNodeTypes(new StringReader(
                "<granite = 'urn:stand-in:granite'>\n[granite:Task] > nt:unstructured"), session);
    }

    @Override
    public Task getTask(String id) throws TaskManagerException {
        try {
            if (id != null && id.startsWith("/") && session.nodeExists(id)) {
                Node node = session.getNode(id);
                if (node.isNodeType(TASK_TYPE)) {
                    return read(node);
                }
            }
        } catch (RepositoryException e) {
            throw new TaskManagerException(e.getMessage());
        }
        throw new TaskManagerException("No task " + id);
    }

    @Override
    public Task createTask(Task task) throws TaskManagerException {
        JcrTask t = (JcrTask) task;
        try {
            Node parent = JcrUtils.getOrCreateByPath(root, "nt:unstructured", session);
            Node node = parent.addNode(t.type + "-" + COUNTER.incrementAndGet(), TASK_TYPE);
            t.id = node.getPath();
            t.status = Status.ACTIVE;
            t.timeStarted = new Date();
            write(node, t);
        } catch (RepositoryException e) {
            throw new TaskManagerException(e.getMessage());
        }
        send("TASK_SAVED", t);
        return t;
    }

    @Override
    public TaskManagerFactory getTaskManagerFactory() {
        return this;
    }

    @Override
    public void saveTask(Task task) throws TaskManagerException {
        saveTask((JcrTask) task, "TASK_SAVED");
    }

    @Override
    public void completeTask(String taskId, String actionId) throws TaskManagerException {
        JcrTask task = (JcrTask) getTask(taskId);
        task.status = Status.COMPLETE;
        task.selectedAction = actionId;
        saveTask(task, "TASK_COMPLETED");
    }

    private void saveTask(JcrTask task, String eventType) throws TaskManagerException {
        try {
            write(session.getNode(task.id), task);
        } catch (RepositoryException e) {
            throw new TaskManagerException(e.getMessage());
        }
        send(eventType, task);
    }

    @Override
    public Iterator<Task> getTasks(Filter filter) throws TaskManagerException {
        List<Task> tasks = new ArrayList<>();
        try {
            // The manager of the global task folder finds tasks anywhere, a project's only its own.
            String prefix = TASKS_ROOT.equals(root) ? "/" : root + "/";
            NodeIterator nodes = session.getWorkspace().getQueryManager()
                    .createQuery("SELECT * FROM [granite:Task]", javax.jcr.query.Query.JCR_SQL2).execute().getNodes();
            while (nodes.hasNext()) {
                Node node = nodes.nextNode();
                if (node.getPath().startsWith(prefix) && matches(node, filter)) {
                    tasks.add(read(node));
                }
            }
        } catch (RepositoryException e) {
            throw new TaskManagerException(e.getMessage());
        }
        return tasks.iterator();
    }

    private static boolean matches(Node node, Filter filter) throws RepositoryException {
        if (filter.taskTypes != null && filter.taskTypes.length > 0
                && !List.of(filter.taskTypes).contains(node.getProperty("taskTypeName").getString())) {
            return false;
        }
        // Each condition is tested as string equality, whatever its comparisonOperator holds. The
        // host's task manager applies the operator that the condition names.
        for (Condition condition : filter.conditions) {
            if (!node.hasProperty(condition.propertyName)
                    || !node.getProperty(condition.propertyName).getString().equals(String.valueOf(condition.comparisonValue))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Task newTask(String taskType) {
        return new JcrTask(taskType);
    }

    @Override
    public TaskAction newTaskAction(String actionId) {
        return () -> actionId;
    }

    private void write(Node node, JcrTask t) throws RepositoryException {
        JcrValues.set(node, "taskTypeName", t.type);
        JcrValues.set(node, "status", t.status.name());
        JcrValues.set(node, "name", t.name);
        JcrValues.set(node, "description", t.description);
        JcrValues.set(node, "contentPath", t.contentPath);
        JcrValues.set(node, "assignee", t.assignee);
        JcrValues.set(node, "actionNames", t.actions);
        JcrValues.set(node, "selectedAction", t.selectedAction);
        JcrValues.set(node, "timeStarted", t.timeStarted);
        JcrValues.set(node, "dueTime", t.dueTime);
        for (Map.Entry<String, Object> property : t.properties.entrySet()) {
            JcrValues.set(node, property.getKey(), property.getValue());
        }
        session.save();
    }

    private static JcrTask read(Node node) throws RepositoryException {
        Map<String, Object> values = JcrValues.read(node);
        JcrTask t = new JcrTask((String) values.remove("taskTypeName"));
        t.id = node.getPath();
        t.status = Status.valueOf((String) values.remove("status"));
        t.name = (String) values.remove("name");
        t.description = (String) values.remove("description");
        t.contentPath = (String) values.remove("contentPath");
        t.assignee = (String) values.remove("assignee");
        t.actions = (String[]) values.remove("actionNames");
        t.selectedAction = (String) values.remove("selectedAction");
        t.timeStarted = (Date) values.remove("timeStarted");
        t.dueTime = (Date) values.remove("dueTime");
        t.properties.putAll(values);
        return t;
    }

    private void send(String eventType, JcrTask task) {
        if (events != null) {
            events.sendEvent(new TaskEvent(eventType, task.id, task.type));
        }
    }

    static class JcrTask implements Task {
        final String type;
        final Map<String, Object> properties = new HashMap<>();
        String id;
        Status status = Status.ACTIVE;
        String name;
        String description;
        String contentPath;
        String assignee;
        String[] actions;
        String selectedAction;
        Date timeStarted;
        Date dueTime;

        JcrTask(String type) {
            this.type = type;
        }

        public String getId() {
            return id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setContentPath(String contentPath) {
            this.contentPath = contentPath;
        }

        public String getContentPath() {
            return contentPath;
        }

        public void setCurrentAssignee(String assignee) {
            this.assignee = assignee;
        }

        public String getCurrentAssignee() {
            return assignee;
        }

        public void setActions(List<TaskAction> actions) {
            this.actions = actions.stream().map(TaskAction::getActionID).toArray(String[]::new);
        }

        public void setProperty(String name, Object value) {
            properties.put(name, value);
        }

        public Object getProperty(String name) {
            return properties.get(name);
        }

        public Status getStatus() {
            return status;
        }

        public TaskAction getSelectedAction() {
            return selectedAction == null ? null : () -> selectedAction;
        }

        public void setDueTime(Date dueTime) {
            this.dueTime = dueTime;
        }

        public Date getTimeStarted() {
            return timeStarted;
        }
    }
}
