package com.sysavio.cms.workflow.eventhandler.notificationhandler;

import static com.sysavio.cms.workflow.eventhandler.commons.AbstractEventHandler.CONTENT_PROCESSING_CATEGORY;
import static com.sysavio.cms.workflow.eventhandler.commons.AbstractEventHandler.DISTRIBUTION_CATEGORY;
import static com.sysavio.workflow.driver.event.WorkflowProcessEventType.FAILED;
import static com.sysavio.workflow.driver.event.WorkflowProcessEventType.STOPPED;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sysavio.cms.workflow.eventhandler.StandIns;
import com.sysavio.workflow.comm.routing.impl.UIRequestRouter;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.core.graph.ErrorDetails;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEventType;

import java.util.concurrent.BlockingQueue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NotificationHandlerTest {

    private static final String SETTING =
            NotificationHandler.NEPTUNE_SETTING_WF_APPLICATION_GROUP + "." + NotificationHandler.NEPTUNE_SETTING_NOTIFICATION_ENABLE;
    private static final BlockingQueue<String> STARTED = UIRequestRouter.STARTED;

    @BeforeEach
    void enableNotification() {
        StandIns.TITLE_DATA.put("T10.Notifications", "processing_failed|distribution_failed");
        System.setProperty(SETTING, "true");
    }

    private static WorkflowProcess workOrder(long id, String template, String category, ProcessStatus status, String error) {
        WorkflowProcess process = StandIns.workOrder(id, template, category, "T10");
        process.setStatus(status);
        process.getRootToken().setErrorDetails(error == null ? null : new ErrorDetails(error, ErrorCategory.ACTION_FAILED));
        return process;
    }

    private static WorkflowProcess subProcess(WorkflowProcess parent, long id, String error, ErrorCategory category) {
        WorkflowProcess sub = StandIns.workOrder(id, "DeliverToTarget", DISTRIBUTION_CATEGORY, "T10");
        sub.setSuperProcessToken(parent.getRootToken());
        sub.getRootToken().setErrorDetails(error == null ? null : new ErrorDetails(error, category));
        parent.getSubProcessInstances().add(sub);
        return sub;
    }

    private static WorkflowProcessEvent event(WorkflowProcessEventType type, WorkflowProcess process) {
        return new WorkflowProcessEvent(type, process, process.getRootToken(), null);
    }

    @Test
    void failedDistributionStartsTemplateWithReasonOfFailedSubProcess() throws Exception {
        WorkflowProcess workOrder = workOrder(10, "DistributeTitle", DISTRIBUTION_CATEGORY, ProcessStatus.FAILED, "DistributeTitle failed");
        subProcess(workOrder, 11, null, null);
        WorkflowProcess targets = subProcess(workOrder, 12, "DeliverToTarget failed", ErrorCategory.CHILD_PROCESS_FAILED);
        subProcess(targets, 13, "target VOD-East refused the package", ErrorCategory.ACTION_FAILED);
        subProcess(workOrder, 14, "target VOD-West timed out", ErrorCategory.ACTION_FAILED);

        new NotificationHandler().receive(event(FAILED, workOrder));

        assertEquals("TitleStatusNotification P20 {failureReason=distribution fail: target VOD-East refused the package, "
                + "operation=distribution, tempTitleId=T10, workOrderId=10, workOrderStatus=failed}", STARTED.poll(5, SECONDS));
    }

    @Test
    void nothingStartsWhenSettingIsOffOrMissingOrTitleDoesNotAskForIt() throws Exception {
        WorkflowProcess distribution = workOrder(20, "DistributeTitle", DISTRIBUTION_CATEGORY, ProcessStatus.FAILED, "failed");
        System.setProperty(SETTING, "false");
        new NotificationHandler().receive(event(FAILED, distribution));
        System.clearProperty(SETTING);
        new NotificationHandler().receive(event(FAILED, distribution));
        System.setProperty(SETTING, "TRUE");
        NotificationHandler handler = new NotificationHandler();

        WorkflowProcess legacy = workOrder(21, "DistributeTitle", DISTRIBUTION_CATEGORY, ProcessStatus.FAILED, "failed");
        legacy.getContextInstance().getVariables().put(NotificationHandler.TEMPLATE_PARAMETER_PARENT_TOKEN, "7");
        handler.receive(event(FAILED, legacy));
        handler.receive(event(STOPPED, workOrder(22, "DistributeTitle", DISTRIBUTION_CATEGORY, ProcessStatus.COMPLETED, null)));
        handler.receive(event(FAILED, distribution));

        // The handler's scheduler runs one task at a time, in order: only the last event started.
        assertEquals("TitleStatusNotification P20 {failureReason=distribution fail: failed, operation=distribution, "
                + "tempTitleId=T10, workOrderId=20, workOrderStatus=failed}", STARTED.poll(5, SECONDS));
        assertNull(STARTED.poll(1, SECONDS));
    }

    @Test
    void templateRulesOfContentProcessingAndOtherTemplates() throws Exception {
        StandIns.TITLE_DATA.put("T10.Notifications", "processing_failed|processing_succeeded");
        NotificationHandler handler = new NotificationHandler();

        handler.receive(event(FAILED, workOrder(30, "PreviewTranscode", CONTENT_PROCESSING_CATEGORY, ProcessStatus.FAILED, "excluded")));
        handler.receive(event(STOPPED, workOrder(31, "Packaging", CONTENT_PROCESSING_CATEGORY, ProcessStatus.COMPLETED, null)));
        handler.receive(event(STOPPED, workOrder(32, "ContentProcessing", CONTENT_PROCESSING_CATEGORY, ProcessStatus.COMPLETED, null)));
        handler.receive(event(STOPPED, workOrder(33, "Packaging", CONTENT_PROCESSING_CATEGORY, ProcessStatus.STOPPED, "stopped by operator")));
        handler.receive(event(FAILED, workOrder(34, "Ingest", "Ingest", ProcessStatus.FAILED, "not included")));
        handler.receive(event(STOPPED, workOrder(35, "ArchiveTitle", "Archive", ProcessStatus.COMPLETED, null)));
        handler.receive(event(FAILED, workOrder(36, "ArchiveTitle", "Archive", ProcessStatus.FAILED, "archive full")));
        handler.receive(event(STOPPED, workOrder(37, "Packaging", CONTENT_PROCESSING_CATEGORY, ProcessStatus.STOPPED, null)));

        assertEquals("TitleStatusNotification P20 {operation=processing, tempTitleId=T10, workOrderId=32, "
                + "workOrderStatus=succeeded}", STARTED.poll(5, SECONDS));
        assertEquals("TitleStatusNotification P20 {failureReason=processing fail: stopped by operator, operation=processing, "
                + "tempTitleId=T10, workOrderId=33, workOrderStatus=failed}", STARTED.poll(5, SECONDS));
        assertEquals("TitleStatusNotification P20 {failureReason=processing fail: archive full, operation=processing, "
                + "tempTitleId=T10, workOrderId=36, workOrderStatus=failed}", STARTED.poll(5, SECONDS));
        assertEquals("TitleStatusNotification P20 {failureReason=processing fail: , operation=processing, "
                + "tempTitleId=T10, workOrderId=37, workOrderStatus=failed}", STARTED.poll(5, SECONDS));
        assertNull(STARTED.poll(1, SECONDS));
    }
}
