package kd.bos.logging;

import java.util.logging.Logger;

/** Stand-in for the report platform's log: java.util.logging at FINE. */
public class Log {
    private final Logger logger;

    Log(String name) {
        logger = Logger.getLogger(name);
    }

    public void info(String message) {
        logger.fine(message);
    }
}
