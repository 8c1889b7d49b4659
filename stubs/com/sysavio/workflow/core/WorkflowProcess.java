package com.sysavio.workflow.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the workflow server's process instance (a work order): holds what the handlers read.
 */
public class WorkflowProcess {

    private final long id;
    private final ProcessDefinition processDefinition;
    private final ContextInstance contextInstance = new ContextInstance();
    private final CustomToken rootToken;
    private final List<WorkflowProcess> subProcessInstances = new ArrayList<>();
    private CustomToken superProcessToken;
    private ProcessStatus status = ProcessStatus.RUNNING;

    public WorkflowProcess(long id, ProcessDefinition processDefinition) {
        this.id = id;
        this.processDefinition = processDefinition;
        this.rootToken = new CustomToken(id, this);
    }

    public long getId() {
        return id;
    }

    public ProcessDefinition getProcessDefinition() {
        return processDefinition;
    }

    public ContextInstance getContextInstance() {
        return contextInstance;
    }

    public CustomToken getRootToken() {
        return rootToken;
    }

    public List<WorkflowProcess> getSubProcessInstances() {
        return subProcessInstances;
    }

    public CustomToken getSuperProcessToken() {
        return superProcessToken;
    }

    public void setSuperProcessToken(CustomToken superProcessToken) {
        this.superProcessToken = superProcessToken;
    }

    public ProcessStatus getStatus() {
        return status;
    }

    public void setStatus(ProcessStatus status) {
        this.status = status;
    }
}
