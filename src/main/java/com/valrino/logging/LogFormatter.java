/*
 * Base for the logging formatters. It holds a prefix and the text of the last record formatted.
 * Its factory picks a formatter by whether Android's Application class can be loaded.
 */
package com.valrino.logging;

import java.util.logging.Formatter;

public abstract class LogFormatter extends Formatter {

    public static final class FormatterFactory {

        private FormatterFactory() {
        }

        // Android builds get the plain formatter, other platforms the timestamped one
        public final LogFormatter createDefault() {
            try {
                Class.forName("android.app.Application");
                return new BasicFormatter();
            } catch (ClassNotFoundException ex) {
                return new DetailedFormatter();
            }
        }
    }

    public static final FormatterFactory factory = new FormatterFactory();

    private String lastFormatted = "";
    /**
     * The field is private and this class has no setter, so it stays empty and the formatters skip
     * the prefix part.
     */
    private String prefix = "";

    public final String getLastFormatted() {
        return this.lastFormatted;
    }

    public final void setLastFormatted(String v) {
        this.lastFormatted = v;
    }

    public final String getPrefix() {
        return this.prefix;
    }
}
