package com.sysavio.cms.workflow.eventhandler.notificationhandler;

import static com.sysavio.cms.workflow.eventhandler.notificationhandler.NotificationProperties.PROPERTIES_KEY_NOTIFICATION_TEMPLATE;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sysavio.cms.workflow.eventhandler.StandIns;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class NotificationPropertiesTest {

    @Test
    void refreshSeesValueChangedInFile() throws Exception {
        Path file = StandIns.PRODUCT_DIR.resolve(StandIns.PLUGIN_DIR).resolve("notification.properties");
        String shipped = Files.readString(file);
        NotificationProperties properties = NotificationProperties.getInstance();
        assertEquals("TitleStatusNotification", properties.getProperties(PROPERTIES_KEY_NOTIFICATION_TEMPLATE));
        try {
            Files.writeString(file, shipped.replace("=TitleStatusNotification", "=TitleAlert"));
            assertEquals("TitleAlert", properties.getPropertiesWithRefreshProperties(PROPERTIES_KEY_NOTIFICATION_TEMPLATE));
        } finally {
            Files.writeString(file, shipped);
            properties.getPropertiesWithRefreshProperties(PROPERTIES_KEY_NOTIFICATION_TEMPLATE);
        }
    }
}
