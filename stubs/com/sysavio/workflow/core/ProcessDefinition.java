package com.sysavio.workflow.core;

/**
 * Stand-in for the workflow server's process template: its name and category.
 */
public class ProcessDefinition {

    private final String name;
    private final String category;

    public ProcessDefinition(String name, String category) {
        this.name = name;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }
}
