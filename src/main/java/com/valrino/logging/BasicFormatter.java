/*
 * Turns a log record into one line: prefix, source class, source method and message. Each of the
 * first three is followed by ': ' and left out when empty. Any attached throwable's stack trace
 * comes after the line.
 */
package com.valrino.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.LogRecord;

public final class BasicFormatter extends LogFormatter {
    @Override
    public String format(LogRecord record) {
        StringBuilder sb = new StringBuilder();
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
        // With an empty prefix, class logging.Foo, method run and message boom, the line reads
        // logging.Foo: run: boom.
        sb.append(formatMessage(record));
        sb.append("\n");
        if (record.getThrown() != null) {
            sb.append("Throwable occurred: ");
            Throwable t = record.getThrown();
            PrintWriter pw = null;
            try {
                StringWriter sw = new StringWriter();
                pw = new PrintWriter(sw);
                // The trace goes into a string buffer so it can be appended to the same output.
                t.printStackTrace(pw);
                sb.append(sw.toString());
            } finally {
                if (pw != null) {
                    pw.close();
                }
            }
        }
        // The formatted text is kept as lastFormatted, which later calls overwrite.
        setLastFormatted(sb.toString());
        return getLastFormatted();
    }
}
