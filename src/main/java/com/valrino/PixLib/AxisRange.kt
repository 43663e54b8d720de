package com.valrino.PixLib

/**
 * A closed range from min to max on one axis. Before setRange it is 0 to 0.
 */
class AxisRange {
	var min: Float = 0f
		private set
	var max: Float = 0f
		private set

	val span: Float
		get() = max - min

	fun setRange(min: Float, max: Float) {
		this.min = min
		this.max = max
	}

	/**
	 * Values below min give min, values above max give max.
	 */
	fun clamp(v: Float): Float = Math.max(min, Math.min(v, max))

	fun contains(v: Float): Boolean = v >= min && v <= max
}
