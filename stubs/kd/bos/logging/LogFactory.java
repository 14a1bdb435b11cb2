// Stand-in for the host platform: loggers that print to stderr.
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        final String name = type.getSimpleName();
        return new Log() {
            private void print(String level, Object msg) {
                System.err.println(level + " " + name + ": " + msg);
            }

            @Override
            public void info(String msg) {
                print("INFO", msg);
            }

            @Override
            public void info(String msg, Object... args) {
                print("INFO", msg + " " + java.util.Arrays.toString(args));
            }

            @Override
            public void warn(String msg) {
                print("WARN", msg);
            }

            @Override
            public void warn(String msg, Throwable t) {
                print("WARN", msg + " " + t);
            }

            @Override
            public void error(String msg) {
                print("ERROR", msg);
            }

            @Override
            public void error(Throwable t) {
                print("ERROR", t);
            }

            @Override
            public void error(String msg, Throwable t) {
                print("ERROR", msg + " " + t);
            }

            @Override
            public void error(String msg, Object... args) {
                print("ERROR", msg + " " + java.util.Arrays.toString(args));
            }

            // This stub drops every debug message whatever the level, whereas a real logger writes
            // them when debug output is enabled.
            @Override
            public void debug(String msg) {
            }
        };
    }
}
