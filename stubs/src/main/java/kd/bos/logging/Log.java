/*
 * Stand-in of the host platform: a logger, written through slf4j.
 */
package kd.bos.logging;

import org.slf4j.Logger;

public class Log {
    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String format, Object... args) {
        logger.info(format, args);
    }

    public void error(Throwable e) {
        logger.error(e.getMessage(), e);
    }
}
