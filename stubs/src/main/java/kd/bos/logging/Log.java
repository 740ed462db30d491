/*
 * Stand-in for the host platform's Log: the calls the plug-in makes.
 */
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void info(String msg, Object arg);

    void warn(String msg, Throwable e);

    void error(String msg, Throwable e);
}
