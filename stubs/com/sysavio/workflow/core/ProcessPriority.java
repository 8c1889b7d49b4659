package com.sysavio.workflow.core;

/**
 * Stand-in for the workflow server's work order priority.
 */
public enum ProcessPriority {
    P10, P20, P30
}
