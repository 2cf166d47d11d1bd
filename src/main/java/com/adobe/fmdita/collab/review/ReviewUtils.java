/*
 * Sets a task's due time from a deadline string converted by CollabUtil.FormatDeadline; a
 * ParseException goes to the caller.
 */
package com.adobe.fmdita.collab.review;

import com.adobe.fmdita.collab.CollabUtil;
import com.adobe.granite.taskmanagement.Task;

import java.text.ParseException;

public class ReviewUtils {

    public static void setDueDate(Task task, String deadline) throws ParseException {
        task.setDueTime(CollabUtil.FormatDeadline(deadline));
    }
}
