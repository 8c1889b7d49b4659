/*
 * Carries the event type, process and token beside the throwable kept by WorkflowEvent, and only
 * stores and returns them.
 */
package com.sysavio.workflow.driver.event;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.WorkflowEvent;

/**
 * Stand-in for the workflow server's event about a process and the token it happened on.
 */
public class WorkflowProcessEvent extends WorkflowEvent {

    private final WorkflowProcessEventType type;
    private final WorkflowProcess process;
    private final CustomToken token;

    public WorkflowProcessEvent(WorkflowProcessEventType type, WorkflowProcess process, CustomToken token, Throwable throwable) {
        super(throwable);
        this.type = type;
        this.process = process;
        this.token = token;
    }

    public WorkflowProcessEventType getType() {
        return type;
    }

    public WorkflowProcess getProcess() {
        return process;
    }

    public CustomToken getToken() {
        return token;
    }
}
