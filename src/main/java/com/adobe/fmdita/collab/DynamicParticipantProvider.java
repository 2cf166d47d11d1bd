/*
 * Chooses the participant for a dynamic workflow step: the value stored under "initiator" in the
 * workflow metadata, or the literal user "admin" when that key has no value.
 */
package com.adobe.fmdita.collab;

import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.ParticipantStepChooser;
import com.day.cq.workflow.exec.WorkItem;
import com.day.cq.workflow.metadata.MetaDataMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

@Component
@Service
@Properties({
        @Property(name = "service.description", value = "Dynamic Participant Provider"),
        @Property(name = "service.vendor", value = "Adobe"),
        @Property(name = "chooser.label", value = "Dynamic Participant Provider") })
public class DynamicParticipantProvider implements ParticipantStepChooser
{
    @Override
    public String getParticipant(WorkItem workItem, WorkflowSession workflowSession, MetaDataMap args)
            throws WorkflowException
    {
        Object participant = workItem.getWorkflowData().getMetaDataMap().get("initiator");
        // The metadata value is read untyped, so toString turns it into the user id; a missing key
        // falls back to "admin" rather than returning null.
        return (participant != null) ? participant.toString() : "admin";
    }
}
