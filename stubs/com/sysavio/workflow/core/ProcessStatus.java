package com.sysavio.workflow.core;

/**
 * Stand-in for the workflow server's process status.
 */
public enum ProcessStatus {
    RUNNING, COMPLETED, FAILED, STOPPED, CANCELLED
}
