package com.sysavio.workflow.driver.event;

/**
 * Stand-in for the workflow server's process event types.
 */
public enum WorkflowProcessEventType {
    STARTED, COMPLETED, FAILED, CANCELLED, STOPPED
}
