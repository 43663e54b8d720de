/*
 * Narrows a long to an int by a plain cast, which keeps the low 32 bits, so 4294967297L becomes 1.
 */
package com.valrino.numeric;

public final class NumberConversions {
    public static final int toInt(long value) {
        return (int) value;
    }
}
