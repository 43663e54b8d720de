/*
 * Sends the program's error and fatal messages through one java.util.logging logger, tagging each
 * with the calling class (minus the com.valrino. prefix) and method. A static block runs once, on
 * first use of the class, and connects that logger to a handler and formatter chosen by platform.
 * log records at ERROR; die records at FATAL and then throws.
 */
package com.valrino.logging;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class AppLog {
    public static final AppLog instance = new AppLog();

    private static final Logger logger;
    private static final Handler handler;
    private static final LogFormatter formatter;

    /**
     * Index 0 is this method and 1 is log or die, so depth 2 is the code that called them; adding
     * another call layer in between would shift it.
     */
    private final StackTraceElement stackElementAt(int callStackDepth) {
        return new Throwable().getStackTrace()[callStackDepth];
    }

    // Android builds log through the Android handler, other platforms to the console
    private final Handler createHandler() {
        try {
            Class.forName("android.app.Application");
            return new AndroidLogHandler();
        }
        catch (ClassNotFoundException e) {
            return new ConsoleHandler();
        }
    }

    public void log(String msg) {
        StackTraceElement callerStackData = stackElementAt(2);
        logger.logp(LogLevel.factory.getError(),
                callerStackData.getClassName().replace("com.valrino.", ""),
                callerStackData.getMethodName(), msg);
    }

    public void setLevel(Level level) {
        AppLog.logger.setLevel(level);
        AppLog.handler.setLevel(level);
    }

    public Void die(String msg) {
        StackTraceElement callerStackData = stackElementAt(2);
        logger.logp(LogLevel.factory.getFatal(),
                callerStackData.getClassName().replace("com.valrino.", ""),
                callerStackData.getMethodName(), msg);
        // LogDeathException is checked, so sneakyThrow throws it without a throws clause.
        throw sneakyThrow(new LogDeathException("Dying: " + msg));
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private AppLog() {
    }

    static {

        logger = Logger.getLogger("PPLog");
        // instance is declared above this block, so it already exists here.
        handler = instance.createHandler();
        formatter = LogFormatter.factory.createDefault();

        handler.setFormatter(formatter);
        logger.addHandler(handler);

        // Without this, records would also reach the root logger's console handler and print
        // twice.
        logger.setUseParentHandlers(false);
    }
}
