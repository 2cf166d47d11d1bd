package com.adobe.fmdita.collab;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableState;
import com.adobe.granite.taskmanagement.Task;
import com.adobe.granite.taskmanagement.TaskManager;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;
import javax.jcr.observation.EventListener;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a service with no configuration; the no-arg constructor leaves every field null,
 * so only instances built with the four-argument constructor can process events.
 */
@Component(metatype = false)
@Service

/**
 * This class presents an observer that handles approval-task-completion events.
 * It performs cleanup and also adds a task for the user who initiated the approval workflow.
 * The notification is kept minimal. It only tells the user that all participants
 * have completed their steps.
 */

public class ApprovalTaskCompleteListener implements Runnable, EventListener {


   private final Logger logger = LoggerFactory.getLogger(this.getClass());

   private SlingRepository repository;
   private ResourceResolverFactory resolverFactory;
   private String taskPath;
   /**
    * Starts as the approval task's ID but is overwritten with the new notification task's ID once
    * completion is handled, so a later event would look up the wrong parent task.
    */
   private String taskId;

   public ApprovalTaskCompleteListener() {
   }

   /**
    * constructor to initialize local fields.
    * Listeners observe the repository generally, and need the following parameters to differentiate
    * the many listeners that might be registered.
    * @param taskPath the path of the approval task that we are observing
    * @param taskId the original ID of the approval task whose path we are observing
    * @param repository the repository (needed for session)
    * @param resolverFactory the resolver factory needed to obtain the resolver used to query the repo
    */
   public ApprovalTaskCompleteListener(final String taskPath,
                                       final String taskId,
                                       final SlingRepository repository,
                                       final ResourceResolverFactory resolverFactory) {
      this.taskPath = taskPath;
      this.taskId = taskId;
      this.repository = repository;
      this.resolverFactory = resolverFactory;
   }

   /**
    * Implementation of the EventListener's onEvent() method, invoked when an event occurs.
    * Event occurs when a task changes (e.g. when a participant completes their part)
    * Here, we check to see if the task is the collab task we are interested in.
    * if so, create a task to notify the user who started the approval workflow that it is complete
    * @param itr the iterator over the events.
    */

   @Override
   public void onEvent(final EventIterator itr) {

      // Repeat for each event popped into queue
      while (itr.hasNext()) {
         // Each event opens and closes its own session and resolver, so a failure on one event is
         // logged and the loop moves on to the next.
         final Event event = itr.nextEvent();
         try {
            // service user used to manage workflows
            final String serviceUserId = "fmdita-serviceuser";
            // obtain the service user with the combined closable wrapper.
            // this will help us close the session and resolver properly
            // when done
            try (final ClosableState closableState =
                         new ClosableState(serviceUserId, repository, null);
                 final ClosableResolver closable =
                         new ClosableResolver(resolverFactory, serviceUserId)
            ) {

               // obtain actual session
               final Session session = closableState.getSession();

               // get the path of the changed node.  if it is the Collab Task
               // that we are observing, go ahead and do our processing
               final String path = Text.getRelativeParent(event.getPath(), 1);
               // A property event carries the property's path, so its parent must be the observed
               // task node; events on child nodes are ignored.
               if (path.equals(taskPath)) {

                  // Obtain and check the state of the task
                  // for COMPLETE state.
                  final Node n = session.getNode(path);
                  // Throws if the node has no "status" property, which is caught below; any status
                  // other than "COMPLETE" leaves the listener registered for later events.
                  if (n.getProperty("status").getString().equals("COMPLETE")) {

                     // Obtain task manager using the resolver
                     final ResourceResolver resolver = closable.getResolver();
                     // adaptTo may return null, which then surfaces as an exception on the next
                     // call and is only logged.
                     final TaskManager tm = resolver.adaptTo(TaskManager.class);

                     // Obtain the original approval task (using the task manager).
                     // We'll want to use its properties to perform this task's processing
                     final Task parentTask = tm.getTask(taskId);

                     // We'll want to send notification to the person who initiated the approval process...
                     // so save reference to that person
                     final String initiator = (String) parentTask.getProperty("initiator");

                     // Create a new "notification" task so that user can see that the collab is complete
                     final Task newTask = tm.createTask(tm.getTaskManagerFactory().newTask("approval-done"));
                     // Replaces the stored approval task ID with the new task's ID; see the taskId
                     // field.
                     taskId = newTask.getId();
                     newTask.setName("Approval Workflow Complete");
                     newTask.setDescription("Approval Workflow Complete");
                     // The content path is taken from the parent's "org0" property, cast straight
                     // to String.
                     newTask.setContentPath((String) parentTask.getProperty("org0"));

                     // We want the task to be assigned to the user who started the approval and not
                     // to the service user.  Obtain a reference to that user and get their user ID
                     final UserManager um = resolver.adaptTo(UserManager.class);
                     // A null Authorizable for an unknown initiator fails on getID() after the
                     // task was already created but before it is assigned or saved.
                     final Authorizable a = um.getAuthorizable(initiator);
                     newTask.setCurrentAssignee(a.getID());

                     // Save the task using the task manager.
                     tm.saveTask(newTask);

                     // unregister this listener
                     session.getWorkspace().getObservationManager().removeEventListener(this);

                     // Save data to the repository
                     session.save();
                  }
               }
            }
         } catch (final Exception e) {
            // Errors are logged with an empty message, so only the stack trace identifies the
            // failing event.
            logger.error("", e);
         }
      }
   }

   /**
    * only logs that it is running.  required by "Runnable" interface because this class implements it
    */
   @Override
   public void run() {
      // Has no work of its own; event handling happens only in onEvent.
      logger.info("Running...");
   }
}
