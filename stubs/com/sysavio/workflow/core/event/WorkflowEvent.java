package com.sysavio.workflow.core.event;

/**
 * Stand-in for the workflow server's event, handed to each handler's receive.
 */
public class WorkflowEvent {

    private final Throwable throwable;

    public WorkflowEvent(Throwable throwable) {
        this.throwable = throwable;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
