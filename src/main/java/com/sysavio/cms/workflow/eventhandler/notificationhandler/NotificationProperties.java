/*
 * Holds the notification.properties values as a process-wide singleton and keeps them refreshed.
 * The first getInstance call builds the instance, loads the file once and starts a single named
 * thread that reloads it every five minutes. Readers take values through getProperties, or through
 * getPropertiesWithRefreshProperties to force a reload first. The file path is fixed when the
 * class initialises, from a system property.
 */
package com.sysavio.cms.workflow.eventhandler.notificationhandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationProperties {

    private static final Logger LOGGER = LoggerFactory.getLogger(NotificationProperties.class);

    /**
     * Used both as the initial delay and as the period of the refresh schedule.
     */
    public static final int DELAY_PERIOD_IN_MINUTES = 5;

    private static final String PRODUCT_DIR = System.getProperty("com.sysavio.cms.product.dir");
    private static final String RESOURCE_PATH = "/workflow/plugins/com.sysavio.workflow.eventhandler.notificationhandler";
    /**
     * Resolved once when the class loads, so a later change to the system property does not move
     * the path.
     */
    public static final String NOTIFICATION_PROPERTIES_PATH = PRODUCT_DIR + RESOURCE_PATH + "/notification.properties";

    public static final String PROPERTIES_KEY_CONTENTPROCESS_NOTIFICATION_TEMPLATE = "contentprocess.notification.template";
    public static final String PROPERTIES_KEY_NOTIFICATION_TEMPLATE = "notification.template";
    public static final String PROPERTIES_KEY_CONTENTPROCESS_NOTIFICATION_EXCLUDE_TEMPLATES = "contentprocess.notification.exclude.templates";
    public static final String PROPERTIES_KEY_CONTENTPROCESS_NOTIFICATION_INCLUDE_TEMPLATES = "contentprocess.notification.include.templates";

    private static NotificationProperties instance;

    /**
     * One table shared by the readers and the refresh thread; loadProperties writes into it rather
     * than replacing it.
     */
    private Properties properties = new Properties();

    private ScheduledExecutorService executorService;

    private NotificationProperties() {
        // One thread suffices because only the periodic reload runs on it, and the name identifies
        // it in thread dumps.
        executorService = Executors.newSingleThreadScheduledExecutor(
                runnable -> new Thread(runnable, "notification-properties-refresh"));
        // The first load is synchronous, so values are available as soon as getInstance returns.
        // The first scheduled reload follows five minutes later.
        loadProperties();
        startMonitorPropertiesChange();
    }

    private void startMonitorPropertiesChange() {
        executorService.scheduleAtFixedRate(this::loadProperties, DELAY_PERIOD_IN_MINUTES, DELAY_PERIOD_IN_MINUTES, TimeUnit.MINUTES);
    }

    public static NotificationProperties getInstance() {
        // The check and the creation share the class lock, so only one instance, and therefore
        // only one refresh thread, is ever created.
        synchronized (NotificationProperties.class) {
            if (instance == null) {
                instance = new NotificationProperties();
            }
        }
        return instance;
    }

    public String getProperties(String key) {
        // Missing and empty values both come back as an empty string, never null, so callers can
        // trim the result without a null check.
        return StringUtils.isEmpty(properties.getProperty(key)) ? StringUtils.EMPTY : properties.getProperty(key);
    }

    public String getPropertiesWithRefreshProperties(String key) {
        // Reads the file on the calling thread before the lookup, so the result reflects the file
        // now rather than the last scheduled refresh.
        loadProperties();
        return getProperties(key);
    }

    protected void loadProperties() {
        // make the property file load on demand
        LOGGER.debug("Load properties at {}", new Date());
        File propertyFile = new File(NOTIFICATION_PROPERTIES_PATH);
        // When the file is absent, the values already loaded stay in place and nothing is thrown.
        if (!propertyFile.exists()) {
            LOGGER.warn("{} is not exist.", NOTIFICATION_PROPERTIES_PATH);
            return;
        }
        try (FileInputStream fis = new FileInputStream(propertyFile)) {
            properties.load(fis);
            LOGGER.debug("The properties in {} is {} ", propertyFile.getName(), properties.entrySet());
        } catch (IOException e) {
            // A read failure is logged and swallowed, so the scheduled reload keeps running on
            // later periods.
            LOGGER.error("Error while loading {}", NOTIFICATION_PROPERTIES_PATH, e);
        }
    }
}
