package com.sysavio.cms.workflow.eventhandler.commons;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEventType;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the workflow event handlers: each one owns a scheduler for its tasks and filters events
 * with the checks below.
 */
public abstract class AbstractEventHandler {

    public static final String DISTRIBUTION_CATEGORY = "Distribution";
    public static final String CONTENT_PROCESSING_CATEGORY = "ContentProcessing";
    private static final String TITLE_ID_VARIABLE = "titleId";

    protected WorkflowProcessEventType[] eventTypes;

    protected SchedulerService schedulerService;

    protected AbstractEventHandler(String schedulerName, int corePoolSize, int maximumPoolSize) {
        schedulerService = new SchedulerService(schedulerName, corePoolSize, maximumPoolSize);
    }

    public abstract String getColleagueName();

    public abstract void receive(WorkflowEvent event);

    protected boolean isEventTypeToBeHandled(WorkflowProcessEventType eventType) {
        return Arrays.asList(eventTypes).contains(eventType);
    }

    protected boolean isSubprocess(WorkflowProcess process) {
        return process.getSuperProcessToken() != null;
    }

    protected boolean isBranchedProcess(CustomToken token) {
        return token.getParentTokenIdForChild() != 0;
    }

    protected String getTitleId(WorkflowProcess process) {
        Object titleId = process.getContextInstance().getVariables().get(TITLE_ID_VARIABLE);
        return titleId == null ? null : titleId.toString();
    }

    protected boolean isTitleIdValid(String titleId) {
        return StringUtils.isNotBlank(titleId);
    }

    protected boolean isDistributionTemplate(WorkflowProcess process) {
        return DISTRIBUTION_CATEGORY.equals(process.getProcessDefinition().getCategory());
    }

    protected boolean isContentProcessingTemplate(WorkflowProcess process) {
        return CONTENT_PROCESSING_CATEGORY.equals(process.getProcessDefinition().getCategory());
    }
}
