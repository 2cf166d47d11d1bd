// Stand-in for the host's API: one property condition of a task filter.
package com.adobe.granite.taskmanagement;

public class Condition {
    String propertyName;
    Object comparisonValue;
    ComparisonOperator comparisonOperator = ComparisonOperator.EQUALS;

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public void setComparisonValue(Object comparisonValue) {
        this.comparisonValue = comparisonValue;
    }

    public void setComparisonOperator(ComparisonOperator comparisonOperator) {
        this.comparisonOperator = comparisonOperator;
    }
}
