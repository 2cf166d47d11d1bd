// Stand-in for the host's API: how a task filter condition compares a property.
package com.adobe.granite.taskmanagement;

public enum ComparisonOperator {
    EQUALS
}
