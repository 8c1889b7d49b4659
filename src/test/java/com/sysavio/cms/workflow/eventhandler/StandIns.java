package com.sysavio.cms.workflow.eventhandler;

import com.sysavio.workflow.core.ProcessDefinition;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.standin.StandInServices;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Once a test JVM: a product dir with the shipped notification.properties and an
 * eventhandler.properties of 3 retries without interval, set before the handlers' classes read
 * it, and the stand-in services with title data that the tests fill.
 */
public final class StandIns {

    public static final String PLUGIN_DIR = "workflow/plugins/com.sysavio.workflow.eventhandler.notificationhandler";
    public static final Path PRODUCT_DIR;
    public static final Map<String, String> TITLE_DATA = new ConcurrentHashMap<>();
    public static final StandInServices SERVICES;

    static {
        try {
            PRODUCT_DIR = Files.createTempDirectory("product");
            Files.createDirectories(PRODUCT_DIR.resolve(PLUGIN_DIR));
            Files.copy(Path.of("product", PLUGIN_DIR, "notification.properties"), PRODUCT_DIR.resolve(PLUGIN_DIR).resolve("notification.properties"));
            Files.writeString(PRODUCT_DIR.resolve("workflow/plugins/eventhandler.properties"),
                    "distribution_retry_notification_retries=3\ndistribution_retry_notification_retries_interval=0\n");
            System.setProperty("com.sysavio.cms.product.dir", PRODUCT_DIR.toString());
            SERVICES = StandInServices.start(TITLE_DATA);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private StandIns() {
    }

    public static WorkflowProcess workOrder(long id, String template, String category, String titleId) {
        WorkflowProcess process = new WorkflowProcess(id, new ProcessDefinition(template, category));
        process.getContextInstance().getVariables().put("titleId", titleId);
        return process;
    }
}
