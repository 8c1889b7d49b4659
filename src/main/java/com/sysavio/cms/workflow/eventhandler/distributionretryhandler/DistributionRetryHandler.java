package com.sysavio.cms.workflow.eventhandler.distributionretryhandler;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.cms.workflow.eventhandler.commons.AbstractEventHandler;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEventType;

import org.apache.log4j.Logger;

public class DistributionRetryHandler extends AbstractEventHandler
{
    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(DistributionRetryHandler.class));
    
    /**
     * Path string. The 1st parameter is the title id,
     * the following 2 parameters are the work order id and the event type
     */
    private static final String PATH = "%s/workorderid/%s/eventtype/%s";
    
    /**
     * Constructor
     * Handles FAILED and CANCELLED workflow process events
     */
    public DistributionRetryHandler()
    {
        super("DistributionRetryScheduler", 1, 2);
        eventTypes = new WorkflowProcessEventType[] { WorkflowProcessEventType.FAILED, WorkflowProcessEventType.CANCELLED };
    }

    @Override
    public String getColleagueName()
    {
        return "Distribution Retry Handler";
    }

    /**
     * This is the entrance of the handler
     * Receive the event and send it to Title Service to decide whether and how to retry
     */
    @Override
    public void receive(WorkflowEvent event)
    {
        // Events that are not process events are dropped without logging, since the checks below
        // need the process and its token.
        if (!(event instanceof WorkflowProcessEvent))
        {
            return;
        }

        WorkflowProcessEvent processEvent = (WorkflowProcessEvent) event;
        WorkflowProcessEventType eventType = processEvent.getType();
        WorkflowProcess process = processEvent.getProcess();
        long processId = process.getId();
        
        LOGGER.debug("DistributionRetryHandler receives Event: " + eventType + ", workorder id: " + processId);
        
        // Each filter returns early with a debug log, so only FAILED or CANCELLED top-level
        // distribution work orders with a valid title id are passed on.
        if (!isEventTypeToBeHandled(eventType))
        {
            LOGGER.debug("DistributionRetryHandler doesn't handle event: " + eventType + ", workorder id: " + processId);
            return;
        }
        if (!isDistributionTemplate(process))
        {
            LOGGER.debug("DistributionRetryHandler doesn't handle non-distribution template, workorder id: " + processId); 
            return;
        }
        if (isBranchedProcess(processEvent.getToken()))
        {
            LOGGER.debug("DistributionRetryHandler doesn't handle branched process, workorder id: " + processId);
            return;
        }
        if (isSubprocess(process))
        {
            LOGGER.debug("DistributionRetryHandler doesn't handle subprocess, workorder id: " + processId);
            return;
        }
        
        String titleId = getTitleId(process);
        if (!isTitleIdValid(titleId))
        {
            LOGGER.debug("DistributionRetryHandler doesn't handle invalid title id, workorder id: " + processId);
            return;
        }
        
        // Handle Distribution Failed/Cancelled
        Throwable exception = event.getThrowable();
        // An event without a throwable gives an empty reason, but a throwable with no message
        // still gives null.
        String failureReason = exception != null ? exception.getMessage() : "";
        LOGGER.error("Distribution fail: " + failureReason);
        
        // The notification is wrapped in a task for the scheduler rather than sent here.
        String requestUrl = buildRequestUrl(eventType, processId, titleId);
        schedulerService.schedule(DistributionRetryNotificationTask.newInstance(requestUrl, failureReason));
    }
    
    /**
     * Construct the RESTful API url used to notify/send message to/with Title Service. 
     * The format of the url is {titleId}/workorderid/{workOrderId}/eventtype/{workFlowEventType}
     */
    private String buildRequestUrl(WorkflowProcessEventType eventType, long processId, String titleId)
    {
        
        // Example: title id T1, work order 42 and FAILED give T1/workorderid/42/eventtype/FAILED,
        // using the event type's string form and no leading slash.
        return String.format(PATH,
                             titleId,
                             processId,
                             eventType);
    }
}
