/* Host stand-in: loggers that write to standard error; info is shown when the system property
 * "kd.log.info" is "true". Placeholders "{}" are filled with the arguments. */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new StdErrLog(type.getSimpleName());
    }

    private static class StdErrLog implements Log {
        private final String name;

        StdErrLog(String name) {
            this.name = name;
        }

        private void write(String level, String message, Throwable throwable) {
            if ("INFO".equals(level) && !Boolean.getBoolean("kd.log.info")) {
                return;
            }
            System.err.println(level + " " + name + " - " + message);
            if (throwable != null) {
                throwable.printStackTrace(System.err);
            }
        }

        @Override
        public void info(String message) {
            write("INFO", message, null);
        }

        @Override
        public void info(String format, Object... args) {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int arg = 0;
            int at;
            while ((at = format.indexOf("{}", from)) >= 0 && args != null && arg < args.length) {
                sb.append(format, from, at).append(args[arg++]);
                from = at + 2;
            }
            sb.append(format.substring(from));
            write("INFO", sb.toString(), null);
        }

        @Override
        public void warn(String message) {
            write("WARN", message, null);
        }

        @Override
        public void error(String message) {
            write("ERROR", message, null);
        }

        @Override
        public void error(Throwable throwable) {
            write("ERROR", String.valueOf(throwable), throwable);
        }

        @Override
        public void error(String message, Throwable throwable) {
            write("ERROR", message, throwable);
        }
    }
}
