/*
 * Formats a log record like the basic formatter, but the line starts with the record's time as
 * month-day and time to the millisecond, and the level name comes before the message. Any thrown
 * exception's stack trace follows the line.
 */
package com.valrino.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.LogRecord;

public final class DetailedFormatter extends LogFormatter {
    @Override
    public String format(LogRecord record) {
        StringBuilder sb = new StringBuilder();
        // SimpleDateFormat is not thread-safe, so a new one is made per call rather than shared.
        // The time is shown in the JVM's default zone.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
        String date = dateFormatter.format(new Date(record.getMillis()));

        sb.append(date);
        sb.append(": ");
        if (!getPrefix().isEmpty()) {
            sb.append(getPrefix());
            sb.append(": ");
        }
        if (!record.getSourceClassName().isEmpty()) {
            sb.append(record.getSourceClassName());
            sb.append(": ");
        }
        if (!record.getSourceMethodName().isEmpty()) {
            sb.append(record.getSourceMethodName());
            sb.append(": ");
        }
        // For a record from AppLog.log this is ERROR, so a line reads timestamp: logging.Foo: run:
        // ERROR: boom.
        sb.append(record.getLevel().getName());
        sb.append(": ");
        sb.append(formatMessage(record));
        sb.append("\n");
        if (record.getThrown() != null) {
            sb.append("Throwable occurred: ");
            Throwable t = record.getThrown();
            PrintWriter pw = null;
            try {
                StringWriter sw = new StringWriter();
                pw = new PrintWriter(sw);
                t.printStackTrace(pw);
                sb.append(sw.toString());
            } finally {
                if (pw != null) {
                    pw.close();
                }
            }
        }
        // Stored, so getLastFormatted returns the last formatted record.
        setLastFormatted(sb.toString());
        return getLastFormatted();
    }
}
