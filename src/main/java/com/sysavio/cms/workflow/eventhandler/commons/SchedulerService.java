package com.sysavio.cms.workflow.eventhandler.commons;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a handler's tasks on its own thread pool, whose threads are named after the scheduler.
 */
public class SchedulerService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SchedulerService.class);

    private final String schedulerName;
    private final ThreadPoolExecutor executor;

    public SchedulerService(String schedulerName, int corePoolSize, int maximumPoolSize) {
        this.schedulerName = schedulerName;
        AtomicInteger threadNumber = new AtomicInteger();
        executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                runnable -> new Thread(runnable, schedulerName + "-" + threadNumber.incrementAndGet()));
    }

    /**
     * A task that throws is logged here; the exception stays in the returned future.
     */
    public <T> Future<T> schedule(Callable<T> task) {
        return executor.submit(() -> {
            try {
                return task.call();
            } catch (Exception e) {
                LOGGER.error("Task of {} failed.", schedulerName, e);
                throw e;
            }
        });
    }
}
