package com.sysavio.workflow.core.graph;

/**
 * Stand-in for the workflow server's error category of a failed token.
 */
public enum ErrorCategory {
    ACTION_FAILED, CHILD_PROCESS_FAILED
}
