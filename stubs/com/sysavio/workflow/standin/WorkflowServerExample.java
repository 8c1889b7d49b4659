/*
 * Builds work order 42 for title T100, with failed sub-process 43 under its root token, and passes
 * one event on that root token to NotificationHandler and then DistributionRetryHandler. It then
 * prints the first Title Service notification and the first UIRequestRouter.STARTED entry, waiting
 * up to five seconds for each, and exits.
 */
package com.sysavio.workflow.standin;

import com.sysavio.cms.workflow.eventhandler.commons.AbstractEventHandler;
import com.sysavio.cms.workflow.eventhandler.distributionretryhandler.DistributionRetryHandler;
import com.sysavio.cms.workflow.eventhandler.notificationhandler.NotificationHandler;
import com.sysavio.workflow.comm.routing.impl.UIRequestRouter;
import com.sysavio.workflow.core.ProcessDefinition;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.core.graph.ErrorDetails;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEventType;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the workflow server that loads the handlers: it hands one event of a distribution
 * work order, whose target sub-process failed, to both handlers and prints what reached the
 * stand-in services. Arguments: [event type, default FAILED] [title's Notifications property,
 * default distribution_failed].
 */
public final class WorkflowServerExample {

    private WorkflowServerExample() {
    }

    public static void main(String[] args) throws Exception {
        WorkflowProcessEventType eventType = WorkflowProcessEventType.valueOf(args.length > 0 ? args[0] : "FAILED");
        String notifications = args.length > 1 ? args[1] : "distribution_failed";
        System.setProperty("com.sysavio.cms.product.dir", System.getProperty("com.sysavio.cms.product.dir", "product"));
        System.setProperty(NotificationHandler.NEPTUNE_SETTING_WF_APPLICATION_GROUP + "."
                + NotificationHandler.NEPTUNE_SETTING_NOTIFICATION_ENABLE, "true");
        StandInServices services = StandInServices.start(Map.of("T100.Notifications", notifications));

        WorkflowProcess workOrder = new WorkflowProcess(42, new ProcessDefinition("DistributeTitle", AbstractEventHandler.DISTRIBUTION_CATEGORY));
        workOrder.getContextInstance().getVariables().put("titleId", "T100");
        workOrder.setStatus(ProcessStatus.FAILED);
        WorkflowProcess target = new WorkflowProcess(43, new ProcessDefinition("DeliverToTarget", AbstractEventHandler.DISTRIBUTION_CATEGORY));
        target.setSuperProcessToken(workOrder.getRootToken());
        target.getRootToken().setErrorDetails(new ErrorDetails("target VOD-East refused the package", ErrorCategory.ACTION_FAILED));
        workOrder.getSubProcessInstances().add(target);
        workOrder.getRootToken().setErrorDetails(new ErrorDetails("DeliverToTarget failed", ErrorCategory.CHILD_PROCESS_FAILED));
        WorkflowProcessEvent event = new WorkflowProcessEvent(eventType, workOrder, workOrder.getRootToken(),
                new IllegalStateException("Delivery to VOD-East failed"));

        new NotificationHandler().receive(event);
        new DistributionRetryHandler().receive(event);

        System.out.println("Title Service received: " + services.titleNotifications.poll(5, TimeUnit.SECONDS));
        System.out.println("Notification template started: " + UIRequestRouter.STARTED.poll(5, TimeUnit.SECONDS));
        System.exit(0);
    }
}
