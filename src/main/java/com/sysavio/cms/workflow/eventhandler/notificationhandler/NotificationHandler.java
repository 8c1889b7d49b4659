/*
 * Filters workflow process events and schedules a notification task for those that qualify.
 * receive accepts only process events of the subscribed types. It then reads the notification
 * switch from the application settings group. It drops sub-processes outside a branch, processes
 * carrying a parent-token variable, branched processes and processes without a valid title id.
 * What remains goes to the scheduler as a NotificationTask carrying the event, the title id and
 * the template-kind flags. The settings provider is created on first use and reused afterwards.
 */
package com.sysavio.cms.workflow.eventhandler.notificationhandler;

import com.ericsson.neptune.configuration.settings.client.CachedNeptuneSettingProvider;
import com.ericsson.neptune.configuration.settings.client.ISettingsProvider;
import com.sysavio.cms.workflow.eventhandler.commons.AbstractEventHandler;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEventType;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationHandler extends AbstractEventHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(NotificationHandler.class);

    public static final String NEPTUNE_SETTING_WF_APPLICATION_GROUP = "com.sysavio.workflow.application";
    public static final String NEPTUNE_SETTING_NOTIFICATION_ENABLE = "title.status.notification";
    private static final String NEPTUNE_SETTING_NOTIFICATION_ENABLE_DEFAULT_VALUE = "false";

    /**
     * It is a reserved process template parameter for sub-process
     */
    public static final String TEMPLATE_PARAMETER_PARENT_TOKEN = "_parent_tokens";

    /**
     * Created lazily by getSettingsProvider and not assigned anywhere else in this class.
     */
    private ISettingsProvider settingsProvider;

    public NotificationHandler() {
        super("NotificationHandlerScheduler", 1, 1);
        // currently only subscribe Failed and Stopped events for notification.
        eventTypes = new WorkflowProcessEventType[] {WorkflowProcessEventType.FAILED, WorkflowProcessEventType.STOPPED};
    }

    @Override
    public String getColleagueName() {
        return "Notification Handler";
    }

    @Override
    public void receive(WorkflowEvent event) {
        // Non-process events return here before the cast below, so that cast cannot fail.
        if (!(event instanceof WorkflowProcessEvent)) {
            return;
        }
        WorkflowProcessEvent processEvent = (WorkflowProcessEvent) event;
        WorkflowProcessEventType eventType = processEvent.getType();
        WorkflowProcess process = processEvent.getProcess();
        long processId = process.getId();
        if (!isEventTypeToBeHandled(eventType)) {
            LOGGER.debug("NotificationHandler doesn't handle event: {}, workorder id: {}", eventType, processId);
            return;
        }

        // The group is read on every event, so a change to the switch applies to the next event.
        // Only the text "true", in any letter case, enables notifications, and a missing key falls
        // back to "false". For example, "yes" or "1" leaves them disabled.
        Map<String, String> applicationGroup = getSettingsProvider().getProperties(NEPTUNE_SETTING_WF_APPLICATION_GROUP);
        boolean enable =
                Boolean.parseBoolean(applicationGroup.getOrDefault(NEPTUNE_SETTING_NOTIFICATION_ENABLE, NEPTUNE_SETTING_NOTIFICATION_ENABLE_DEFAULT_VALUE));

        if (!enable) {
            LOGGER.debug("Notification is disable.");
            return;
        }

        LOGGER.debug("NotificationHandler receives Event: {}, workorder id: {}", eventType, processId);

        // Don't handle if the process is a sub-process but not in a branch.
        // Legacy processes use the "parent_tokens" parameter to synchronize the parent process,
        // so they are not handled either.
        if (isSubprocessNotInBranch(process) || containsParentTokenVariable(process)) {
            LOGGER.debug("NotificationHandler doesn't handle subprocess (or has parent tokens variable), workorder id: {}", processId);
            return;
        }
        // The branch decision uses the event's token rather than the process, and runs only after
        // the sub-process tests have passed.
        if (isBranchedProcess(processEvent.getToken())) {
            LOGGER.debug("NotificationHandler doesn't handle branched process, workorder id: {}", processId);
            return;
        }

        // The task needs the title id to look up the title's notification property, so events
        // without a valid one stop here.
        String titleId = getTitleId(process);
        if (!isTitleIdValid(titleId)) {
            LOGGER.debug("NotificationHandler doesn't handle invalid title id, workorder id: {}", processId);
            return;
        }
        // The template-kind flags are evaluated now, on the event thread. The HTTP lookup and the
        // template trigger run later inside the scheduled task.
        schedulerService.schedule(
                NotificationTask.newInstance(
                        event,
                        titleId,
                        isContentProcessingTemplate(process),
                        isDistributionTemplate(process)));
    }

    private boolean containsParentTokenVariable(WorkflowProcess process) {
        // The variable counts only when its string form is not blank, so an empty or
        // whitespace-only value does not exclude the process.
        Object parentToken = process.getContextInstance().getVariables().get(TEMPLATE_PARAMETER_PARENT_TOKEN);
        return parentToken != null && StringUtils.isNotBlank(parentToken.toString());
    }

    /**
     * Creates the cached settings provider on the first call and returns the same instance for
     * every later event.
     */
    private ISettingsProvider getSettingsProvider() {
        if (settingsProvider == null) {
            settingsProvider = new CachedNeptuneSettingProvider();
        }
        return settingsProvider;
    }

    private boolean isSubprocessNotInBranch(WorkflowProcess process) {
        // True for a process started under a super process token whose getParentTokenIdForChild()
        // is 0. A process without a super token yields false.
        return process.getSuperProcessToken() != null && process.getSuperProcessToken().getParentTokenIdForChild() == 0;
    }

}
