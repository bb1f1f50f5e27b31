/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    private Log(Logger logger) {
        this.logger = logger;
    }

    public static Log getLog(Class<?> type) {
        return new Log(Logger.getLogger(type.getName()));
    }

    /**
     * In this stub, debug output goes to java.util.logging at level FINE, which the JDK's default
     * INFO threshold does not print.
     */
    public void debug(Object message) {
        log(Level.FINE, message, message instanceof Throwable error ? error : null);
    }

    public void debug(Object message, Throwable error) {
        log(Level.FINE, message, error);
    }

    public void warn(Object message) {
        log(Level.WARNING, message, null);
    }

    public void error(Object message) {
        log(Level.SEVERE, message, null);
    }

    public void error(Object message, Throwable error) {
        log(Level.SEVERE, message, error);
    }

    private void log(Level level, Object message, Throwable error) {
        logger.log(level, String.valueOf(message), error);
    }
}
