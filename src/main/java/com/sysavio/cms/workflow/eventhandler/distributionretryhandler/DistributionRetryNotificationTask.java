/*
 * Sends a failure reason to the title service route at a given url, wrapped as a Callable that
 * returns no result. newInstance builds the task, call passes the url to sendRequest, and
 * sendRequest invokes the client, retrying I/O failures up to a configured count with a configured
 * pause after each failure.
 */
package com.sysavio.cms.workflow.eventhandler.distributionretryhandler;

import com.ericsson.neptune.configuration.settings.client.NeptuneClient;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.cms.workflow.eventhandler.utils.Util;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class DistributionRetryNotificationTask implements Callable<Void>
{
    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(DistributionRetryNotificationTask.class));

    /**
     * Key to get value from properties file
     */
    private static final String NUMBER_OF_RETRIES = "distribution_retry_notification_retries";
    private static final String NUMBER_OF_RETRIES_INTERVAL = "distribution_retry_notification_retries_interval";
    /**
     * Read once at class load; the default of 1 means a single attempt.
     */
    private static final int RETRY_NUMBER = Util.getProperty(NUMBER_OF_RETRIES, 1).intValue();
    /**
     * The setting is in seconds, so the default 10 gives 10 * 1000 = 10000 ms.
     */
    private static final long RETRY_INTERVAL = Util.getProperty(NUMBER_OF_RETRIES_INTERVAL, 10).intValue() * 1000;
    
    /**
     * The RESTful API url used to notify Title Service  
     */
    private String url;

    /**
     * The failure reason passed to Title Service  
     */
    private String failureReason;
    
    private DistributionRetryNotificationTask(String url, String failureReason)
    {
        this.url = url;
        this.failureReason = failureReason;
    }
    
    @Override
    public Void call()
    {
        sendRequest(url);
        return null;
    }
    
    /**
     * Call Title Service RESTful API to notify
     * 
     * Routed to TITLE_SERVICE.
     */
    private void sendRequest(String url)
    {
        // Counts total attempts: with a value of 3 and repeated IOExceptions, invoke runs three
        // times. Zero or less skips the call and goes straight to the warning.
        int attemptsLeft = RETRY_NUMBER;
        NeptuneClient<Void> client = new NeptuneClient<Void>(NeptuneClient.Route.TITLE_SERVICE, url);
        
        while (attemptsLeft > 0)
        {
            try
            {
                client.invoke(Void.class, failureReason);
                return;
            }
            catch (Exception e)
            {
                LOGGER.error("Exception occurs when calling REST API.", e);
                if (isTransient(e))
                {   
                    attemptsLeft--;
                }
                else
                {
                    // Any non-I/O failure ends the loop after this attempt.
                    attemptsLeft = 0;
                }
                // Runs after every failure, including the last, so the task pauses once more
                // before warning.
                waitForRetry();
            }
        }
        LOGGER.warn("Fail to call REST API.");
    }
    
    /*
     * Only I/O errors are treated as transient
     */
    private boolean isTransient(Exception ex)
    {
        return ex instanceof IOException;
    }

    private void waitForRetry()
    {
        Util.sleep(RETRY_INTERVAL);
    }

    public static DistributionRetryNotificationTask newInstance(String url, String failureReason)
    {
        return new DistributionRetryNotificationTask(url, failureReason);
    }
}
