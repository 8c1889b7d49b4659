package com.sysavio.workflow.core.graph;

/**
 * Stand-in for the workflow server's error details of a failed token.
 */
public class ErrorDetails {

    private final String message;
    private final ErrorCategory category;

    public ErrorDetails(String message, ErrorCategory category) {
        this.message = message;
        this.category = category;
    }

    public String getMessage() {
        return message;
    }

    public ErrorCategory getCategory() {
        return category;
    }
}
