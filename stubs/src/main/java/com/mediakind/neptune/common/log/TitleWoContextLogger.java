package com.mediakind.neptune.common.log;

import org.apache.log4j.Logger;

/**
 * Stand-in for the host's logger wrapper, which no registry serves: logs under the wrapped
 * logger's name, through its level and appenders.
 */
public class TitleWoContextLogger extends Logger {

    public TitleWoContextLogger(Logger logger) {
        super(logger.getName());
        this.repository = logger.getLoggerRepository();
        this.parent = logger;
    }
}
