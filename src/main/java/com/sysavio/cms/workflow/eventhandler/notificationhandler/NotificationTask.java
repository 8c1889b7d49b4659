/*
 * Runs one notification for a finished workflow process as a scheduled callable. First,
 * isNotifyTemplate decides from notification.properties whether the process's template qualifies.
 * Next, isNeedNotifyTitle fetches the title's notification property over HTTP and checks that it
 * lists the category and status of this outcome. Only then is the configured notification template
 * started through the UI request router, with parameters built from the process. The category
 * depends on whether the task was created for a distribution template, and the status is succeeded
 * for a completed process and failed otherwise; the check and the parameters use this same
 * mapping.
 */
package com.sysavio.cms.workflow.eventhandler.notificationhandler;

import com.mediakind.neptune.common.http.CommonHttpClient;
import com.sysavio.workflow.comm.routing.impl.UIRequestRouter;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.core.graph.ErrorDetails;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationTask implements Callable<Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(NotificationTask.class);
    public static final String NEPTUNE_SETTING_WF_APPLICATION_GROUP = "com.sysavio.workflow.application";
    public static final String NEPTUNE_SETTING_NOTIFICATION_ENABLE = "notification.enable";

    /**
     * It is a reserved process template parameter for sub-process
     */
    public static final String TEMPLATE_PARAMETER_PARENT_TOKEN = "_parent_tokens";
    private static final String CMS_DEVICE_SERVICE = "/cms/resource/services/CMAdaptorService";
    private static final String MESSAGE_GET_TITLE_PROPERTY_UID = "01CM25";
    private static final String TITLE_PROPERTY_NAME = "Notifications";

    private static final String NOTIFICATION_CATEGORY_CONTENTPROCESS = "processing";
    private static final String NOTIFICATION_CATEGORY_DISTRIBUTION = "distribution";

    private static final String NOTIFICATION_STATUS_FAILED = "failed";
    private static final String NOTIFICATION_STATUS_SUCCEEDED = "succeeded";
    private static final String NOTIFICATION_UNDERSCORE = "_";
    /**
     * A regex for a literal vertical bar, used to split the title's notification property into
     * entries.
     */
    private static final String NOTIFICATION_SEPARATOR = "\\|";
    /**
     * The exclude and include template lists in notification.properties are comma separated.
     */
    private static final String TEMPLATE_LIST_SEPARATOR = "\\s*,\\s*";

    /** And, also the below three parameters should be same to the template */
    private static final String NOTIFICATION_TEMPLATE_PARAM_TID = "tempTitleId";
    private static final String NOTIFICATION_TEMPLATE_PARAM_WO_ID = "workOrderId";
    private static final String NOTIFICATION_TEMPLATE_PARAM_FAILURE_REASON = "failureReason";

    /**
     *  The values should be consistent with template parameter setting in paramList
     */
    private static final String NOTIFICATION_TEMPLATE_PARAM_WO_STATUS = "workOrderStatus";
    private static final String NOTIFICATION_TEMPLATE_PARAM_OPERATION = "operation";

    /**
     * The priority is a parameter to call API for workflow creation tell user how much priority it is,
     */
    private static final String NOTIFICATION_TEMPLATE_DEFAULT_PRIORITY = "P20";

    /**
     * Built lazily by getHttpClient; each task holds its own client because the handler creates a
     * new task per event.
     */
    private CommonHttpClient httpClient;
    private WorkflowEvent event;
    /**
     * Computed by the handler when the event arrived and not re-evaluated when the task runs.
     */
    private boolean isContentProcessTemplate;
    private boolean isDistributionTemplate;
    private String titleId;

    private NotificationTask(WorkflowEvent workflowEvent, String titleId, boolean isContentProcessTemplate, boolean isDistributionTemplate) {
        this.event = workflowEvent;
        this.titleId = titleId;
        this.isContentProcessTemplate = isContentProcessTemplate;
        this.isDistributionTemplate = isDistributionTemplate;
    }

    @Override
    public Void call() throws Exception {
        // Always returns null. Exceptions from the title lookup in doNotification propagate out of
        // call, while failures in starting the template are logged inside doNotification.
        doNotification();
        return null;
    }

    public static NotificationTask newInstance(WorkflowEvent workflowEvent, String titleId, boolean isContentProcessTemplate, boolean isDistributionTemplate) {
        return new NotificationTask(workflowEvent, titleId, isContentProcessTemplate, isDistributionTemplate);
    }

    private void doNotification() {
        // The cast relies on the handler scheduling tasks only for WorkflowProcessEvent instances.
        WorkflowProcessEvent processEvent = (WorkflowProcessEvent) event;
        WorkflowProcess process = processEvent.getProcess();
        if (!isNotifyTemplate(process)) {
            return;
        }

        // Runs after the template check, so the HTTP lookup happens only for templates that
        // qualify.
        if (!isNeedNotifyTitle(titleId, process)){
            LOGGER.debug("Title [id={}] notificaton properties does not match current event.", titleId);
            return;
        }

        // trigger notification template
        try {
            // Read from the already loaded properties without forcing a reload, and trimmed to
            // drop stray whitespace from the file.
            String templateName = NotificationProperties.getInstance().getProperties(
                    NotificationProperties.PROPERTIES_KEY_NOTIFICATION_TEMPLATE).trim();
            String createId = new UIRequestRouter().send(
                    templateName,
                    ProcessPriority.valueOf(NOTIFICATION_TEMPLATE_DEFAULT_PRIORITY),
                    buildNotificationTemplateParameter(titleId, process));
            LOGGER.info("Trigger notification template, createId:{}, workorder id: {}", createId, process.getId());
        } catch (Exception e) {
            LOGGER.error("Cannot trigger the notification for title [" + titleId + "]. " + e.getMessage(), e);
        }
    }

    /**
     * Distribution templates always qualify. Content-processing templates qualify unless their
     * template is in the exclude list; once completed, they qualify only if their template is the
     * configured content-process notification template. Any other template must be in the include
     * list and not completed. For example, a completed content-processing process running some
     * other template returns false.
     */
    private boolean isNotifyTemplate(WorkflowProcess process) {
        // distribution template always return true
        if (isDistributionTemplate) {
            return true;
        }
        // for other template, if they are not content process, they should be in the include list.
        if (isContentProcessTemplate) {
            String excludeTemplates =
                    NotificationProperties.getInstance()
                    .getProperties(NotificationProperties.PROPERTIES_KEY_CONTENTPROCESS_NOTIFICATION_EXCLUDE_TEMPLATES).trim();
            // The list is split on commas with surrounding whitespace dropped, so "a , b" gives a
            // and b. The definition name must equal an entry exactly.
            if (Arrays.asList(excludeTemplates.split(TEMPLATE_LIST_SEPARATOR)).contains(process.getProcessDefinition().getName())) {
                LOGGER.debug("NotificationHandler doesn't handle process which template in the exclude list, workorder id: {}", process.getId());
                return false;
            }
            String notificationTemplate =
                    NotificationProperties.getInstance()
                            .getProperties(NotificationProperties.PROPERTIES_KEY_CONTENTPROCESS_NOTIFICATION_TEMPLATE).trim();
            // If the content process workorder is completed and status is already handled before, shouldn't handle the status again
            // in other words, if template is not completed, it is ok to notificaton
            if (ProcessStatus.COMPLETED.equals(process.getStatus())) {
                if (!notificationTemplate.equals(process.getProcessDefinition().getName())) {
                    LOGGER.debug("NotificationHandler doesn't handle process which is completed but template do not configured, workorder id: {}", process.getId());
                    return false;
                }
            }
        } else {
            String includeTemplates =
                    NotificationProperties.getInstance()
                            .getProperties(NotificationProperties.PROPERTIES_KEY_CONTENTPROCESS_NOTIFICATION_INCLUDE_TEMPLATES).trim();
            // Uses the same comma splitting and exact name match as the exclude list.
            if (Arrays.asList(includeTemplates.split(TEMPLATE_LIST_SEPARATOR)).contains(process.getProcessDefinition().getName())) {
                if (ProcessStatus.COMPLETED.equals(process.getStatus())) {
                    LOGGER.debug("NotificationHandler doesn't handle process which is in the include list but status is complete, workorder id: {}", process.getId());
                    return false;
                }
            } else {
                LOGGER.debug("NotificationHandler doesn't handle process which is neither content process nor distribution, and not in the include list, workorder id: {}", process.getId());
                return false;
            }
        }

        return true;
    }


    private Map<String, Object> buildNotificationTemplateParameter(String titleId, WorkflowProcess process) {
        Map<String, Object> parameters = new HashMap<>();
        // Uses the same category words as isNeedNotifyTitle, so the operation parameter names the
        // category the title subscribed to.
        String operation = isDistributionTemplate ? NOTIFICATION_CATEGORY_DISTRIBUTION : NOTIFICATION_CATEGORY_CONTENTPROCESS;
        parameters.put(NOTIFICATION_TEMPLATE_PARAM_TID, titleId);
        parameters.put(NOTIFICATION_TEMPLATE_PARAM_WO_ID, process.getId());
        parameters.put(NOTIFICATION_TEMPLATE_PARAM_OPERATION, operation);

        // Status comes from the process, as in isNeedNotifyTitle.
        String woStatus = ProcessStatus.COMPLETED.equals(process.getStatus()) ? NOTIFICATION_STATUS_SUCCEEDED
                : NOTIFICATION_STATUS_FAILED;
        parameters.put(NOTIFICATION_TEMPLATE_PARAM_WO_STATUS, woStatus);
        // A failure reason is added only for a process that is not completed; for a completed one
        // the key is absent from the map.
        if (!ProcessStatus.COMPLETED.equals(process.getStatus())) {
            // For example, "distribution fail: " followed by the message of the token chosen by
            // getSubProcessErrorMessageIfPresent, or by nothing when that token has no error details.
            ErrorDetails errorDetails = getSubProcessErrorMessageIfPresent(process).getErrorDetails();
            String failureReason = operation
                    + " fail: " + (errorDetails == null ? StringUtils.EMPTY : errorDetails.getMessage());
            parameters.put(NOTIFICATION_TEMPLATE_PARAM_FAILURE_REASON, failureReason);
        }

        LOGGER.debug("Notification parameters: {}", parameters.entrySet());
        return parameters;
    }

    /*
    For distribution WO, it may fail or stop in a sub-process that stands for a distribution target.
    The information that fails or stops in this level is very important to user.
     */
    private CustomToken getSubProcessErrorMessageIfPresent(WorkflowProcess process) {
        // Scans the sub-processes in order and takes the root token of the first one that carries
        // error details. If that token's category is CHILD_PROCESS_FAILED, the search repeats
        // inside the process owning that token, so the deepest failing token is returned.
        // findFirst keeps the stream lazy, so only the first erroring sub-process is mapped and
        // recursed into.
        Optional<CustomToken> failToken =
                process.getSubProcessInstances().stream()
                        .map(WorkflowProcess::getRootToken)
                        .filter(token -> token.getErrorDetails() != null)
                        .map(
                                token -> {
                                    LOGGER.debug(
                                            "token[{}] error category = {}",
                                            token.getId(),
                                            token.getErrorDetails().getCategory());
                                    if (ErrorCategory.CHILD_PROCESS_FAILED.equals(
                                            token.getErrorDetails().getCategory())) {
                                        return getSubProcessErrorMessageIfPresent(
                                                token.getProcessInstance());
                                    } else {
                                        return token;
                                    }
                                })
                        .findFirst();
        if (failToken.isPresent()) {
            return failToken.get();
        }
        // When no sub-process has error details, the process's own root token is returned; its
        // error details may be null, which the caller allows for.
        return process.getRootToken();
    }

    private boolean isNeedNotifyTitle(String titleId, WorkflowProcess process){
        // A blank property means the title has not opted in to any notification; a response
        // without propertyValue also lands here.
        String notificationProperty = getTitlePropertiesByHttp(titleId);
        if (StringUtils.isBlank(notificationProperty)){
            return false;
        }
        LOGGER.debug("Title [id={}] properties:{}", titleId, notificationProperty);

        String category = isDistributionTemplate ? NOTIFICATION_CATEGORY_DISTRIBUTION
                : NOTIFICATION_CATEGORY_CONTENTPROCESS;

        // A completed process is reported as succeeded, any other as failed, as in the template
        // parameters.
        String status = ProcessStatus.COMPLETED.equals(process.getStatus())
                ? NOTIFICATION_STATUS_SUCCEEDED : NOTIFICATION_STATUS_FAILED;

        // Entries are compared exactly after splitting on the bar, with no trimming. For example,
        // "distribution_failed|processing_succeeded" matches a failed distribution process and a
        // completed content-processing one. An entry " distribution_failed" with a leading space
        // would not match.
        List<String> notificationPropertyValues = Arrays.asList(notificationProperty.split(NOTIFICATION_SEPARATOR));
        return notificationPropertyValues.contains(category + NOTIFICATION_UNDERSCORE + status);
    }

    private CommonHttpClient getHttpClient() {
        // Built on first use and reused for the rest of this task.
        if (httpClient == null) {
            httpClient = new CommonHttpClient.CommonHttpClientBuilder().build();
        }
        return httpClient;
    }

    private String getTitlePropertiesByHttp(String titleId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("titleId", titleId);
        params.put("propertyName", TITLE_PROPERTY_NAME);
        // Asks the adaptor service for the title's Notifications property; both the request and
        // the reply are string maps.
        Map<String, String> responseParams = getHttpClient().sendWPCLRequest(
                CMS_DEVICE_SERVICE,
                MESSAGE_GET_TITLE_PROPERTY_UID,
                params);
        // A missing value becomes an empty string, so the caller's isBlank test treats it as no
        // subscription.
        return responseParams.get("propertyValue") == null ? "" : responseParams.get("propertyValue");
    }

}
