// Stand-in for the host's API: the state of a task.
package com.adobe.granite.workflow.exec;

public enum Status {
    ACTIVE, COMPLETE
}
