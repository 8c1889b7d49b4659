package com.sysavio.cms.workflow.eventhandler.distributionretryhandler;

import static com.sysavio.cms.workflow.eventhandler.commons.AbstractEventHandler.CONTENT_PROCESSING_CATEGORY;
import static com.sysavio.cms.workflow.eventhandler.commons.AbstractEventHandler.DISTRIBUTION_CATEGORY;
import static com.sysavio.workflow.driver.event.WorkflowProcessEventType.CANCELLED;
import static com.sysavio.workflow.driver.event.WorkflowProcessEventType.FAILED;
import static com.sysavio.workflow.driver.event.WorkflowProcessEventType.STOPPED;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ericsson.neptune.configuration.settings.client.NeptuneClient;
import com.sysavio.cms.workflow.eventhandler.StandIns;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEventType;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;

import org.junit.jupiter.api.Test;

class DistributionRetryHandlerTest {

    private static final BlockingQueue<String> TITLE_SERVICE = StandIns.SERVICES.titleNotifications;
    private static final String URL_PROPERTY = NeptuneClient.Route.TITLE_SERVICE.urlProperty;

    private final DistributionRetryHandler handler = new DistributionRetryHandler();

    private static WorkflowProcess distribution(long id, String titleId) {
        return StandIns.workOrder(id, "DistributeTitle", DISTRIBUTION_CATEGORY, titleId);
    }

    private static WorkflowProcessEvent event(WorkflowProcessEventType type, WorkflowProcess process, Throwable throwable) {
        return new WorkflowProcessEvent(type, process, process.getRootToken(), throwable);
    }

    @Test
    void failedAndCancelledWorkOrdersReachTitleService() throws Exception {
        handler.receive(event(FAILED, distribution(1, "T1"), new IOException("target refused the package")));
        handler.receive(event(CANCELLED, distribution(2, "T2"), null));

        assertEquals("T1/workorderid/1/eventtype/FAILED target refused the package", TITLE_SERVICE.poll(5, SECONDS));
        assertEquals("T2/workorderid/2/eventtype/CANCELLED ", TITLE_SERVICE.poll(5, SECONDS));
    }

    @Test
    void dropsEventsItDoesNotHandle() throws Exception {
        WorkflowProcess subprocess = distribution(4, "T4");
        subprocess.setSuperProcessToken(distribution(40, "T4").getRootToken());
        WorkflowProcess branched = distribution(5, "T5");
        branched.getRootToken().setParentTokenIdForChild(50);

        handler.receive(new WorkflowEvent(new IOException("not a process event")));
        handler.receive(event(STOPPED, distribution(3, "T3"), null));
        handler.receive(event(FAILED, subprocess, null));
        handler.receive(event(FAILED, branched, null));
        handler.receive(event(FAILED, StandIns.workOrder(6, "Packaging", CONTENT_PROCESSING_CATEGORY, "T6"), null));
        handler.receive(event(FAILED, distribution(7, " "), null));
        handler.receive(event(FAILED, distribution(8, "T8"), null));

        // The scheduler runs one task at a time, in order: only the last event was sent.
        assertEquals("T8/workorderid/8/eventtype/FAILED ", TITLE_SERVICE.poll(5, SECONDS));
    }

    @Test
    void unreachableTitleServiceIsTriedTheConfiguredTimes() throws Exception {
        String titleServiceUrl = System.getProperty(URL_PROPERTY);
        try (ServerSocket titleServiceDown = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + titleServiceDown.getLocalPort());
            handler.receive(event(FAILED, distribution(9, "T9"), null));

            titleServiceDown.setSoTimeout(5000);
            for (int attempt = 1; attempt <= 3; attempt++) {
                titleServiceDown.accept().close();
            }
            titleServiceDown.setSoTimeout(1000);
            assertThrows(SocketTimeoutException.class, titleServiceDown::accept);
        } finally {
            System.setProperty(URL_PROPERTY, titleServiceUrl);
        }
    }
}
