/*
 * Checked exception that AppLog.die throws after logging. It stores its own message, so getMessage
 * returns that text.
 */
package com.valrino.logging;

public final class LogDeathException extends Exception {
    private String message;

    public LogDeathException(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return this.message;
    }
}
