package com.valrino.PixLib;

@SuppressWarnings("WeakerAccess")
public final class IntMath {

	public static final IntMath instance = new IntMath();

	private IntMath() {
	}

	/**
	 * Integer division that rounds toward negative infinity.
	 */
	public final int floorDiv(int dividend, int divisor) {
		int div = dividend / divisor;
		// Java division truncates toward zero. When the signs differ and there is a remainder, the
		// result is one too high. Example: -7/2 gives -3, so the result is -4.
		if ((dividend ^ divisor) < 0 && (divisor * div != dividend)) {
			return div - 1;
		}
		return div;
	}


	/**
	 * Integer division that rounds toward positive infinity.
	 */
	@SuppressWarnings("unused")
	public final int ceilDiv(int dividend, int divisor) {
		// The ceiling of a/b equals minus the floor of -a/b. Example: ceilDiv(7, 2) =
		// -floorDiv(-7, 2) = 4.
		return -floorDiv(-dividend, divisor);
	}
}
