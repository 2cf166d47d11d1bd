/*
 * Hosts the bundle inside one JVM. The constructor starts a local SMTP server and builds a Sling
 * resolver factory over an in-memory Oak repository. It then installs content, node types and
 * permissions, and creates the listed bundle components in a fixed order, binding each reference
 * to a service added earlier and activating it. get looks services up by type in insertion order,
 * and the event admin passes task events synchronously to two handlers. Workflows start through
 * startWorkflow, and runSteps runs their process steps from the models map, storing the workflow
 * data after each step. Test data goes in through withAdmin, each call in its own saved service
 * session.
 */
package example;

import com.adobe.fmdita.collab.ApprovalManagerImpl;
import com.adobe.fmdita.collab.ApprovalTaskCompleteListener;
import com.adobe.fmdita.collab.CreateApprovalTask;
import com.adobe.fmdita.collab.DynamicParticipantProvider;
import com.adobe.fmdita.collab.review.AttachmentServelet;
import com.adobe.fmdita.collab.review.CloseDitaReview;
import com.adobe.fmdita.collab.review.CreateReview;
import com.adobe.fmdita.collab.review.CreateReviewTasks;
import com.adobe.fmdita.collab.review.DitamapHierarchyService;
import com.adobe.fmdita.collab.review.ProjectTaskCloseStep;
import com.adobe.fmdita.collab.review.ReviewAttachmentServlet;
import com.adobe.fmdita.collab.review.ReviewAttachmentUploadService;
import com.adobe.fmdita.collab.review.ReviewDashboardImpl;
import com.adobe.fmdita.collab.review.ReviewIdServlet;
import com.adobe.fmdita.collab.review.ReviewManagerImpl;
import com.adobe.fmdita.collab.review.ReviewTaskEventHandler;
import com.adobe.fmdita.collab.review.ReviewTaskSaveEventHandler;
import com.adobe.fmdita.collab.review.ScheduleCloseReview;
import com.adobe.fmdita.collab.review.SendReviewEmail;
import com.adobe.fmdita.common.AEMVarsImpl;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.JobSchedulerImpl;
import com.adobe.granite.taskmanagement.JcrTaskManager;
import com.adobe.granite.taskmanagement.TaskEvent;
import com.day.cq.mailer.SmtpMessageGatewayService;
import com.day.cq.workflow.JcrWorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.Workflow;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.exec.WorkflowProcess;
import com.day.cq.workflow.metadata.SimpleMetaDataMap;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import host.HostAdapters;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.observation.Event;
import javax.jcr.security.Privilege;
import javax.servlet.Servlet;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.commons.jackrabbit.authorization.AccessControlUtils;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.api.SlingRepository;
import org.apache.sling.testing.mock.osgi.MockOsgi;
import org.apache.sling.testing.mock.sling.MockSling;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.apache.sling.testing.mock.sling.servlet.MockSlingJakartaHttpServletResponse;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

/**
 * Does the host's part for the bundle, and no more: an in-memory Oak repository behind Sling's
 * resolver, a local SMTP server (GreenMail on host.smtp.host:host.smtp.port, default
 * 127.0.0.1:3025), the mail content installed from src/main/content/jcr_root, the bundle's
 * components created with their references bound and activated as the OSGi component runtime
 * would, the task event handlers and the Sling adapters registered. Workflow models are run step
 * by step here, in model order, since the stand-in engine does not run steps itself.
 */
public final class Host implements AutoCloseable {
    static {
        // Sets defaults only when the command line gave none: SLF4J simple logging at error level,
        // and a 60000 ms wait for the mock resolver factory to activate.
        if (System.getProperty("org.slf4j.simpleLogger.defaultLogLevel") == null) {
            System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "error");
        }
        if (System.getProperty("sling.mock.resourceresolverfactoryactivator.timeout.ms") == null) {
            System.setProperty("sling.mock.resourceresolverfactoryactivator.timeout.ms", "60000");
        }
    }

    public static final String REVIEW_MODEL = "/var/workflow/models/review";
    /**
     * Computed at class initialization through the bundle's variables singleton, unlike the
     * literal ids. The models map and the polling in Example both key on this exact value.
     */
    public static final String CLOSE_REVIEW_MODEL = AEMVarsImpl.getInstance().getWorkflowModel("/models/close-review");
    public static final String APPROVAL_MODEL = "/var/workflow/models/approval";
    public static final String PROJECT_TASK_MODEL = "/var/workflow/models/close-project-task";

    /**
     * Created during field initialization, before the constructor body, so the resolver factory
     * and mock requests can use it.
     */
    public final BundleContext bundleContext = MockOsgi.newBundleContext();
    public final ResourceResolverFactory resolverFactory;
    public final SlingRepository repository;
    public final JcrWorkflowService workflowService;
    public final GreenMail mail;
    /**
     * Registered in the constructor and unregistered in close.
     */
    private final HostAdapters adapters;
    /**
     * Ordered registry searched linearly by get, so for any type the earliest matching instance
     * wins.
     */
    private final List<Object> services = new ArrayList<>();
    private final Map<String, List<WorkflowProcess>> models;
    /**
     * Copy-on-write, so sendEvent iterates over a stable snapshot even if a registration is added
     * meanwhile.
     */
    private final List<Registration> handlers = new CopyOnWriteArrayList<>();
    /**
     * Sessions that carry observation listeners. They stay logged in until close, so the listeners
     * keep receiving events.
     */
    private final List<Session> observers = new ArrayList<>();

    /**
     * One subscription: an exact topic, an LDAP filter over event properties, and the handler to
     * call.
     */
    private record Registration(String topic, Filter filter, EventHandler handler) {
    }

    /** The host's event admin: delivers each event to the handlers whose topic and filter match. */
    private final EventAdmin eventAdmin = new EventAdmin() {
        // Delivers synchronously on the caller's thread through sendEvent, so a posted event is
        // handled before postEvent returns.
        public void postEvent(org.osgi.service.event.Event event) {
            sendEvent(event);
        }

        public void sendEvent(org.osgi.service.event.Event event) {
            for (Registration registration : handlers) {
                // Topics are compared exactly, with no wildcard matching; Event.matches then tests
                // the filter against the event's properties.
                if (registration.topic.equals(event.getTopic()) && event.matches(registration.filter)) {
                    registration.handler.handleEvent(event);
                }
            }
        }
    };

    private Host() throws Exception {
        mail = new GreenMail(new ServerSetup(Integer.getInteger("host.smtp.port", 3025),
                System.getProperty("host.smtp.host", "127.0.0.1"), ServerSetup.PROTOCOL_SMTP));
        // Started before any component exists, so mail sent during activation or workflow steps
        // can be received.
        mail.start();
        // JCR_OAK backs the resolvers with a real in-memory Oak repository, giving node types,
        // versioning, access control and observation.
        resolverFactory = MockSling.newResourceResolverFactory(ResourceResolverType.JCR_OAK, bundleContext);
        adapters = HostAdapters.register(eventAdmin);
        // Obtained from the bundle context, where creating the resolver factory has registered the
        // SlingRepository service.
        repository = bundleContext.getService(bundleContext.getServiceReference(SlingRepository.class));
        workflowService = new JcrWorkflowService(repository);
        // This session is logged out in the finally block even if any setup step throws.
        Session admin = repository.loginService("host", null);
        try {
            // The task node type must exist before the tasks root and any task node are created.
            JcrTaskManager.registerNodeType(admin);
            // The namespaces of asset metadata (dam:size, dc:title).
            admin.getWorkspace().getNamespaceRegistry().registerNamespace("dam", "urn:stand-in:dam");
            admin.getWorkspace().getNamespaceRegistry().registerNamespace("dc", "http://purl.org/dc/elements/1.1/");
            // The content directory comes from host.content.dir; each file below it is installed
            // at the same relative repository path.
            installContent(admin, Path.of(System.getProperty("host.content.dir", "src/main/content/jcr_root")));
            // The host's own stores: everyone works with tasks and reads content and profiles.
            Node tasks = JcrUtils.getOrCreateByPath(JcrTaskManager.TASKS_ROOT, "nt:unstructured", admin);
            // Read and rep:write on the parent of the tasks root let every user create and update
            // tasks, not only the administrator.
            Principal everyone = AccessControlUtils.getEveryonePrincipal(admin);
            AccessControlUtils.addAccessControlEntry(admin, tasks.getParent().getPath(), everyone,
                    new String[] {Privilege.JCR_READ, "rep:write"}, true);
            AccessControlUtils.addAccessControlEntry(admin, "/libs", everyone, new String[] {Privilege.JCR_READ}, true);
            // getAbsoluteParent(path, 0) keeps only the first path segment; for
            // /home/users/x/admin it gives /home, so everyone may read all user homes and
            // profiles.
            String home = Text.getAbsoluteParent(((JackrabbitSession) admin).getUserManager().getAuthorizable("admin").getPath(), 0);
            AccessControlUtils.addAccessControlEntry(admin, home, everyone, new String[] {Privilege.JCR_READ}, true);
            // Gives the administrator a profile with an empty family name and a mail address.
            profile((JackrabbitSession) admin, "admin", "Administrator", "", "admin@localhost");
            // A single save persists all the setup above together.
            admin.save();
        } finally {
            admin.logout();
        }

        // Added before any component, so bind methods can receive the factory, repository,
        // workflow service, mail gateway and variables singleton.
        services.addAll(List.of(resolverFactory, repository, workflowService, new SmtpMessageGatewayService(),
                AEMVarsImpl.getInstance()));
        // Order matters: a bind method can only get a service added earlier, and get throws
        // IllegalArgumentException for any type not yet present.
        for (Class<?> type : List.of(ClosableResourceFactory.class, JobSchedulerImpl.class, DitamapHierarchyService.class,
                ReviewAttachmentUploadService.class, ReviewManagerImpl.class, ApprovalManagerImpl.class,
                ReviewDashboardImpl.class, CreateReview.class, CreateReviewTasks.class, SendReviewEmail.class,
                ScheduleCloseReview.class, CloseDitaReview.class, ProjectTaskCloseStep.class, CreateApprovalTask.class,
                com.adobe.fmdita.collab.CloseApprovalTask.class, DynamicParticipantProvider.class, ReviewIdServlet.class, AttachmentServelet.class,
                ReviewAttachmentServlet.class, ReviewTaskEventHandler.class, ReviewTaskSaveEventHandler.class)) {
            // Each component needs a no-argument constructor; reflection creates it, then activate
            // binds, activates and registers it.
            activate(type.getDeclaredConstructor().newInstance());
        }
        // Topic and filter as the handlers declare them in their @Property annotations.
        handlers.add(new Registration(TaskEvent.TOPIC, FrameworkUtil.createFilter("(EventTypeString=TASK_COMPLETED)"),
                get(ReviewTaskEventHandler.class)));
        // Only events whose EventTypeString property is TASK_SAVED reach this handler;
        // TASK_COMPLETED events reach the handler registered just above.
        handlers.add(new Registration(TaskEvent.TOPIC, FrameworkUtil.createFilter("(EventTypeString=TASK_SAVED)"),
                get(ReviewTaskSaveEventHandler.class)));
        // Immutable map from model id to its process steps in run order. runSteps finds no steps
        // for any id missing here, such as a model started elsewhere.
        models = Map.of(
                REVIEW_MODEL, List.of(get(CreateReview.class), get(CreateReviewTasks.class), get(SendReviewEmail.class),
                        get(ScheduleCloseReview.class)),
                CLOSE_REVIEW_MODEL, List.of(get(CloseDitaReview.class)),
                APPROVAL_MODEL, List.of(get(CreateApprovalTask.class)),
                PROJECT_TASK_MODEL, List.of(get(ProjectTaskCloseStep.class)));
    }

    public static Host start() throws Exception {
        return new Host();
    }

    /** Binds each reference through the component's bind method, then calls its activate method. */
    private void activate(Object component) throws Exception {
        // Scans declared methods, private ones included but not inherited ones. Every
        // one-parameter method whose name starts with "bind" gets the registered service of its
        // parameter type.
        for (Method method : component.getClass().getDeclaredMethods()) {
            if (method.getName().startsWith("bind") && method.getParameterCount() == 1) {
                method.setAccessible(true);
                method.invoke(component, get(method.getParameterTypes()[0]));
            }
        }
        // Activation runs only after all binds are done. activate receives null for each
        // parameter, whatever their count.
        for (Method method : component.getClass().getDeclaredMethods()) {
            if (method.getName().equals("activate")) {
                method.setAccessible(true);
                method.invoke(component, new Object[method.getParameterCount()]);
            }
        }
        // Registered last, so a component is never bound to itself, and later components can bind
        // to it.
        services.add(component);
    }

    /** The service or component of that type. */
    public <T> T get(Class<T> type) {
        // Uses isInstance, so asking for an interface returns the earliest registered
        // implementation.
        for (Object service : services) {
            if (type.isInstance(service)) {
                return type.cast(service);
            }
        }
        throw new IllegalArgumentException("No service " + type.getName());
    }

    /** Installs folders as nt:folder and files as nt:file, as a content package would. */
    private static void installContent(Session session, Path root) throws Exception {
        // Files.walk is closed by the try block; only regular files are installed, and their
        // folders are created on the way.
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Relative path with separators made '/': root/apps/mail/a.txt becomes
                // /apps/mail/a.txt.
                String path = "/" + root.relativize(file).toString().replace(File.separatorChar, '/');
                Node folder = JcrUtils.getOrCreateByPath(path.substring(0, path.lastIndexOf('/')), "nt:folder", session);
                try (InputStream in = Files.newInputStream(file)) {
                    // Every file is stored as text/plain whatever its extension. The constructor's
                    // save persists it.
                    JcrUtils.putFile(folder, file.getFileName().toString(), "text/plain", in);
                }
            }
        }
    }

    /** A resolver of the service user (the administrator here); the caller closes it. */
    public ResourceResolver serviceResolver() throws Exception {
        // The subservice name selects the service user mapping; the resolver works with
        // administrator rights.
        return resolverFactory.getServiceResourceResolver(
                Collections.singletonMap(ResourceResolverFactory.SUBSERVICE, (Object) "fmdita-serviceuser"));
    }

    /** A resolver working as that user; the caller closes it. */
    public ResourceResolver resolverFor(String userId) throws Exception {
        Session admin = repository.loginService("host", null);
        try {
            // Impersonation needs no password; the admin session is logged out right after, while
            // the impersonated session lives on inside the returned resolver.
            Session session = admin.impersonate(new SimpleCredentials(userId, new char[0]));
            return resolverFactory.getResourceResolver(Collections.singletonMap("user.jcr.session", (Object) session));
        } finally {
            admin.logout();
        }
    }

    // ---- input: users, groups, projects, topics and maps ------------------------------------

    /** A user with a profile (names and e-mail; no e-mail when null). */
    public void addUser(String id, String givenName, String familyName, String email) throws Exception {
        withAdmin(session -> {
            // The password equals the user id.
            session.getUserManager().createUser(id, id);
            profile(session, id, givenName, familyName, email);
        });
    }

    private static void profile(JackrabbitSession session, String id, String givenName, String familyName, String email)
            throws Exception {
        Node profile = JcrUtils.getOrAddNode(session.getNode(session.getUserManager().getAuthorizable(id).getPath()),
                "profile", "nt:unstructured");
        profile.setProperty("givenName", givenName);
        profile.setProperty("familyName", familyName);
        // In JCR, setting a property to null removes it, so a null email leaves the profile
        // without one.
        profile.setProperty("email", email);
    }

    public void addGroup(String id, String... members) throws Exception {
        withAdmin(session -> {
            UserManager users = session.getUserManager();
            Group group = users.createGroup(id);
            for (String member : members) {
                // Each member must already exist, since it is looked up by id.
                group.addMember(users.getAuthorizable(member));
            }
        });
    }

    /** Allows the privileges (e.g. Privilege.JCR_READ) on the path, created if missing, to a user, a group or "everyone". */
    public void allow(String path, String principal, String... privileges) throws Exception {
        // A path is created as nt:unstructured if missing. "everyone" maps to the everyone
        // principal; any other name must be an existing user or group. The entry allows, never
        // denies.
        withAdmin(session -> AccessControlUtils.addAccessControlEntry(session,
                JcrUtils.getOrCreateByPath(path, "nt:unstructured", session).getPath(), "everyone".equals(principal)
                ? AccessControlUtils.getEveryonePrincipal(session) : session.getUserManager().getAuthorizable(principal).getPrincipal(),
                privileges, true));
    }

    /** A project: the node and its jcr:content, where its tasks go. */
    public void addProject(String path, String title) throws Exception {
        // The title goes on jcr:content, not on the project node itself.
        withAdmin(session -> JcrUtils.getOrCreateByPath(path + "/jcr:content", "nt:unstructured", session)
                .setProperty("jcr:title", title));
    }

    /** A versioned DITA file (topic or map) with its title, size and first version "1.0". */
    public void addFile(String path, String title, String xml) throws Exception {
        withAdmin(session -> {
            Node file = JcrUtils.getOrCreateByPath(path, "nt:unstructured", session);
            // The mixin must be added before the first save, so the checkpoint below can version
            // the node.
            file.addMixin("mix:versionable");
            Node content = file.addNode("jcr:content", "nt:unstructured");
            content.setProperty("jcr:data", session.getValueFactory().createBinary(
                    new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
            content.setProperty("fmditaTitle", title);
            Node metadata = content.addNode("metadata", "nt:unstructured");
            metadata.setProperty("dc:title", title);
            // Counts characters, not bytes; the two match only for ASCII XML such as the topics in
            // Example.
            metadata.setProperty("dam:size", (long) xml.length());
            // The node and its mixin must be persisted before the version manager can check it in.
            session.save();
            // checkpoint checks in and at once checks out again, so the file stays editable after
            // its first version is recorded.
            session.getWorkspace().getVersionManager().checkpoint(path);
        });
    }

    /** Checks in a new version of the file and returns its name. */
    public String newVersion(String path) throws Exception {
        // A one-element array carries the version name out of the lambda, which can only capture
        // effectively final variables.
        String[] name = new String[1];
        withAdmin(session -> {
            // Touches jcr:lastModified so the file has a saved change to check in as the next
            // version.
            session.getNode(path + "/jcr:content").setProperty("jcr:lastModified", Calendar.getInstance());
            session.save();
            name[0] = session.getWorkspace().getVersionManager().checkpoint(path).getName();
        });
        return name[0];
    }

    private interface AdminWork {
        void run(JackrabbitSession session) throws Exception;
    }

    /**
     * Each call uses its own service session; the work is saved only if it finishes without
     * throwing, and the session is logged out either way.
     */
    private void withAdmin(AdminWork work) throws Exception {
        Session session = repository.loginService("host", null);
        try {
            work.run((JackrabbitSession) session);
            session.save();
        } finally {
            session.logout();
        }
    }

    // ---- the host's calls into the bundle ----------------------------------------------------

    /** Metadata from alternating keys and values. */
    public static Map<String, Object> metadata(Object... keysAndValues) {
        // LinkedHashMap keeps argument order, and a repeated key keeps its last value. An odd
        // argument count throws ArrayIndexOutOfBoundsException, and a key that is not a String
        // throws ClassCastException.
        Map<String, Object> metadata = new java.util.LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            metadata.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return metadata;
    }

    /** Starts a workflow of the model with this metadata and runs the model's steps. */
    public Workflow startWorkflow(String modelId, String payloadType, String payload, Map<String, Object> metadata)
            throws Exception {
        try (ResourceResolver resolver = serviceResolver()) {
            WorkflowSession wfSession = workflowService.getWorkflowSession(resolver.adaptTo(Session.class));
            WorkflowData data = wfSession.newWorkflowData(payloadType, payload);
            // Metadata must be in the workflow data before startWorkflow, since the steps read it
            // from there.
            data.getMetaDataMap().putAll(metadata);
            // The steps run before this returns, so the caller gets the instance with the metadata
            // its steps stored.
            return runSteps(wfSession.startWorkflow(wfSession.getModel(modelId), data).getId());
        }
    }

    /** Runs the process steps of the instance's model. */
    public Workflow runSteps(String workflowId) throws Exception {
        return runSteps(workflowId, null);
    }

    /**
     * Runs the steps (null: those of the instance's model) in order, each on the same work item,
     * storing the workflow data after each step as the engine does; stops when a step terminates
     * the workflow.
     */
    public Workflow runSteps(String workflowId, List<WorkflowProcess> steps) throws Exception {
        try (ResourceResolver resolver = serviceResolver()) {
            Session session = resolver.adaptTo(Session.class);
            WorkflowSession wfSession = workflowService.getWorkflowSession(session);
            Workflow workflow = wfSession.getWorkflow(workflowId);
            // Explicit steps take precedence; with null, the steps of the instance's model are
            // used, or none for an unknown model.
            for (WorkflowProcess step : steps != null ? steps : models.getOrDefault(workflow.getWorkflowModel().getId(), List.of())) {
                // Each step gets a new item over the same workflow object and an empty argument
                // map, so metadata changes made by a step stay on the shared workflow data.
                step.execute(new JcrWorkflowService.Item(workflow), wfSession, new SimpleMetaDataMap());
                // refresh(false) drops this session's unsaved changes and shows changes other
                // sessions saved, so the state read next is current.
                session.refresh(false);
                // The workflow id is the instance's node path; once a step has aborted the
                // instance, the loop stops without storing data.
                if ("ABORTED".equals(session.getNode(workflowId).getProperty("state").getString())) {
                    break;
                }
                // Persists the metadata after each step so later steps and callers can read what
                // this one stored.
                wfSession.updateWorkflowData(workflow, workflow.getWorkflowData());
            }
            // Re-read so the caller sees the stored state, not the object the steps worked on.
            return wfSession.getWorkflow(workflowId);
        }
    }

    /** The ids of the workflow instances of a model, oldest first. */
    public List<String> workflowsOf(String modelId) throws Exception {
        List<String> ids = new ArrayList<>();
        try (ResourceResolver resolver = serviceResolver()) {
            WorkflowSession wfSession = workflowService.getWorkflowSession(resolver.adaptTo(Session.class));
            // All three states are requested, so an instance that is already completed or aborted
            // is still found.
            for (Workflow workflow : wfSession.getWorkflows(new String[] {"RUNNING", "COMPLETED", "ABORTED"})) {
                if (workflow.getWorkflowModel().getId().equals(modelId)) {
                    ids.add(workflow.getId());
                }
            }
        }
        return ids;
    }

    /** A request to a servlet of the bundle, answered through the servlet's service method. */
    public MockSlingHttpServletResponse call(Servlet servlet, MockSlingHttpServletRequest request) throws Exception {
        // The Sling mock response wraps a Jakarta mock response, which holds the status and output
        // read by the caller.
        MockSlingHttpServletResponse response = new MockSlingHttpServletResponse(new MockSlingJakartaHttpServletResponse());
        servlet.service(request, response);
        return response;
    }

    public MockSlingHttpServletRequest request(String method, ResourceResolver resolver) {
        // Bound to the given resolver, so the servlet acts with that resolver's rights.
        MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(resolver, bundleContext);
        request.setMethod(method);
        return request;
    }

    /**
     * Registers an ApprovalTaskCompleteListener for the approval task, as its caller does: it
     * hears property changes of the task node.
     */
    public void watchApprovalTask(String taskId) throws Exception {
        Session session = repository.loginService("host", null);
        // Kept open until close, because the listener only hears events while its session is
        // logged in.
        observers.add(session);
        // Listens for property changes on the task node itself: the task id serves as the absolute
        // path, and deep is false, so child nodes are not watched.
        session.getWorkspace().getObservationManager().addEventListener(
                new ApprovalTaskCompleteListener(taskId, taskId, repository, resolverFactory),
                Event.PROPERTY_CHANGED, taskId, false, null, null, false);
    }

    @Override
    public void close() {
        // Listener sessions are logged out before the OSGi context shuts down the repository they
        // use.
        observers.forEach(Session::logout);
        mail.stop();
        adapters.unregister();
        MockOsgi.shutdown(bundleContext);
    }
}
