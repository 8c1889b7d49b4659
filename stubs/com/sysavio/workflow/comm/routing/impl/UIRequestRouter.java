package com.sysavio.workflow.comm.routing.impl;

import com.sysavio.workflow.core.ProcessPriority;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the workflow server's request router. The real one starts a work order from the
 * template; this one logs what it was asked to start, keeps it in STARTED and returns a new id.
 */
public class UIRequestRouter {

    private static final Logger LOGGER = LoggerFactory.getLogger(UIRequestRouter.class);
    private static final AtomicLong NEXT_ID = new AtomicLong(1000);

    /**
     * "template priority {parameters}" of each start, parameters sorted by name.
     */
    public static final BlockingQueue<String> STARTED = new LinkedBlockingQueue<>();

    public String send(String templateName, ProcessPriority priority, Map<String, Object> parameters) {
        String request = templateName + " " + priority + " " + new TreeMap<>(parameters);
        LOGGER.info("Start work order: {}", request);
        STARTED.add(request);
        return String.valueOf(NEXT_ID.incrementAndGet());
    }
}
