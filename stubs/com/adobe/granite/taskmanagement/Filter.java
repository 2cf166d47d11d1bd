// Stand-in for the host's API: selects tasks by type and property conditions.
package com.adobe.granite.taskmanagement;

import java.util.ArrayList;
import java.util.List;

public class Filter {
    String[] taskTypes;
    final List<Condition> conditions = new ArrayList<>();

    public Filter(String... taskTypes) {
        this.taskTypes = taskTypes;
    }

    public void addCondition(Condition condition) {
        conditions.add(condition);
    }

    public void setTaskTypes(String[] taskTypes) {
        this.taskTypes = taskTypes;
    }
}
