// Stand-in for the host platform: a logger.
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void info(String msg, Object... args);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(Throwable t);

    void error(String msg, Throwable t);

    void error(String msg, Object... args);

    void debug(String msg);
}
