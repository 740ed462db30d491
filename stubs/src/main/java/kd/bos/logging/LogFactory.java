/*
 * Stand-in for the host platform's LogFactory: hands each call on to slf4j.
 */
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        final Logger logger = LoggerFactory.getLogger(type);
        return new Log() {
            @Override
            public void info(String msg) {
                logger.info(msg);
            }

            @Override
            public void info(String msg, Object arg) {
                logger.info(msg, arg);
            }

            @Override
            public void warn(String msg, Throwable e) {
                logger.warn(msg, e);
            }

            @Override
            public void error(String msg, Throwable e) {
                logger.error(msg, e);
            }
        };
    }
}
