package com.sysavio.cms.workflow.eventhandler.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Util {

    private static final Logger LOGGER = LoggerFactory.getLogger(Util.class);

    private static final String RESOURCE_PATH = "/workflow/plugins/eventhandler.properties";

    private Util() {
    }

    /**
     * Reads the key from eventhandler.properties under the product dir. A missing file, key or
     * number gives the default.
     */
    public static Integer getProperty(String key, int defaultValue) {
        File propertyFile = new File(System.getProperty("com.sysavio.cms.product.dir") + RESOURCE_PATH);
        Properties properties = new Properties();
        try (FileInputStream fis = new FileInputStream(propertyFile)) {
            properties.load(fis);
            String value = properties.getProperty(key);
            return value == null ? defaultValue : Integer.valueOf(value.trim());
        } catch (IOException | NumberFormatException e) {
            LOGGER.warn("Cannot read {} from {}, using {}: {}", key, propertyFile, defaultValue, e.toString());
            return defaultValue;
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
