package com.adobe.fmdita.common;

import com.adobe.fmdita.service.AEMVars;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * Installation variables: the workflow models the bundle starts live under /var/workflow, so
 * "/models/close-review" is the model "/var/workflow/models/close-review".
 */
@Component
@Service(AEMVars.class)
public class AEMVarsImpl implements AEMVars {
    /**
     * A shared instance for callers outside OSGi. It holds no state, so it behaves like the
     * registered component.
     */
    private static final AEMVarsImpl INSTANCE = new AEMVarsImpl();

    public static AEMVarsImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public String getWorkflowModel(String key) {
        // No slash is added, so key must start with "/".
        return "/var/workflow" + key;
    }
}
