/*
 * Adds named levels around the standard ones: FATAL at SEVERE plus one (1001), ERROR at SEVERE
 * minus one (999) and DEBUG at INFO minus one (799). FATAL therefore outranks SEVERE, and ERROR
 * still passes an INFO threshold.
 */
package com.valrino.logging;

import java.util.logging.Level;

public final class LogLevel extends Level {

    public static final class LevelFactory {

        private LevelFactory() {
        }

        public final LogLevel getFatal() {
            return fatal;
        }

        public final LogLevel getError() {
            return error;
        }
    }

    public static final LevelFactory factory = new LevelFactory();

    private static final LogLevel fatal = new LogLevel("FATAL", Level.SEVERE.intValue() + 1);
    private static final LogLevel error = new LogLevel("ERROR", Level.SEVERE.intValue() - 1);
    private static final LogLevel debug = new LogLevel("DEBUG", Level.INFO.intValue() - 1);

    private LogLevel(String name, int level) {
        super(name, level);
    }
}
