package com.valrino.logging;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * The handler that AppLog uses on Android: each record, formatted, goes to android.util.Log.
 */
public final class AndroidLogHandler extends Handler {
    private static final String TAG = "PPLog";

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        final String msg = getFormatter() != null ? getFormatter().format(record) : record.getMessage();
        final int level = record.getLevel().intValue();
        // FATAL and ERROR sit just above and below SEVERE, so both log as errors.
        if (level >= LogLevel.factory.getError().intValue()) {
            Log.e(TAG, msg);
        } else if (level >= Level.WARNING.intValue()) {
            Log.w(TAG, msg);
        } else if (level >= Level.INFO.intValue()) {
            Log.i(TAG, msg);
        } else {
            Log.d(TAG, msg);
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
