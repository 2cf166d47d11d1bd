// Part of the host stand-in (not an API of the host): the adapters the host gives Sling, for every
// thread (the observation and scheduler threads too).
// A resource resolver adapts to the task manager of the global task folder, to its user's
// UserManager, Authorizable and User, to the Externalizer (author base URL from the setting
// host.author.url) and to the profile-reading UserPropertiesManager; a project's tasks resource
// adapts to the task manager of that folder.
package host;

import com.adobe.granite.security.user.ProfileUserPropertiesManager;
import com.adobe.granite.security.user.UserPropertiesManager;
import com.adobe.granite.taskmanagement.JcrTaskManager;
import com.adobe.granite.taskmanagement.TaskManager;
import com.day.cq.commons.Externalizer;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.adapter.AdapterManager;
import org.apache.sling.api.adapter.SlingAdaptable;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.event.EventAdmin;

public class HostAdapters implements AdapterManager {
    private final EventAdmin events;

    private HostAdapters(EventAdmin events) {
        this.events = events;
    }

    /** Installs the adapters as Sling's adapter manager; task events go to the given event admin. */
    public static HostAdapters register(EventAdmin events) {
        HostAdapters adapters = new HostAdapters(events);
        SlingAdaptable.setAdapterManager(adapters);
        return adapters;
    }

    public void unregister() {
        SlingAdaptable.unsetAdapterManager(this);
    }

    @Override
    public <T> T getAdapter(Object adaptable, Class<T> type) {
        if (adaptable instanceof Resource) {
            Resource resource = (Resource) adaptable;
            Session session = resource.getResourceResolver().adaptTo(Session.class);
            return type == TaskManager.class ? type.cast(new JcrTaskManager(session, resource.getPath(), events)) : null;
        }
        // An adaptable that is neither a Resource nor a ResourceResolver throws ClassCastException
        // here, unlike Sling's AdapterManager, which returns null when it cannot adapt.
        ResourceResolver resolver = (ResourceResolver) adaptable;
        JackrabbitSession session = (JackrabbitSession) resolver.adaptTo(Session.class);
        try {
            if (type == TaskManager.class) {
                return type.cast(new JcrTaskManager(session, JcrTaskManager.TASKS_ROOT, events));
            } else if (type == UserManager.class) {
                return type.cast(session.getUserManager());
            } else if (type == Authorizable.class || type == User.class) {
                return type.cast(session.getUserManager().getAuthorizable(session.getUserID()));
            } else if (type == Externalizer.class) {
                String base = System.getProperty("host.author.url", "http://localhost:4502");
                return type.cast((Externalizer) (r, path) -> base + path);
            } else if (type == UserPropertiesManager.class) {
                return type.cast(new ProfileUserPropertiesManager(resolver));
            }
        } catch (RepositoryException e) {
            return null;
        }
        return null;
    }
}
