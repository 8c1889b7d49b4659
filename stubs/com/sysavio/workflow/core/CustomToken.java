package com.sysavio.workflow.core;

import com.sysavio.workflow.core.graph.ErrorDetails;

/**
 * Stand-in for the workflow server's token: a path of execution in a process.
 */
public class CustomToken {

    private final long id;
    private final WorkflowProcess processInstance;
    private long parentTokenIdForChild;
    private ErrorDetails errorDetails;

    public CustomToken(long id, WorkflowProcess processInstance) {
        this.id = id;
        this.processInstance = processInstance;
    }

    public long getId() {
        return id;
    }

    public WorkflowProcess getProcessInstance() {
        return processInstance;
    }

    /**
     * Not 0 when the token runs in a branch of its parent token.
     */
    public long getParentTokenIdForChild() {
        return parentTokenIdForChild;
    }

    public void setParentTokenIdForChild(long parentTokenIdForChild) {
        this.parentTokenIdForChild = parentTokenIdForChild;
    }

    public ErrorDetails getErrorDetails() {
        return errorDetails;
    }

    public void setErrorDetails(ErrorDetails errorDetails) {
        this.errorDetails = errorDetails;
    }
}
