package com.sysavio.workflow.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the workflow server's process context: the process variables.
 */
public class ContextInstance {

    private final Map<String, Object> variables = new HashMap<>();

    public Map<String, Object> getVariables() {
        return variables;
    }
}
