package com.mediakind.neptune.common.log;

import org.apache.log4j.Logger;

/**
 * Small replacement for the client library's log4j logger: it logs under the name of the logger
 * it is given, through the log4j API of log4j-over-slf4j, so all logging goes to SLF4J.
 */
public class TitleWoContextLogger extends Logger {

    public TitleWoContextLogger(Logger logger) {
        super(logger.getName());
    }
}
