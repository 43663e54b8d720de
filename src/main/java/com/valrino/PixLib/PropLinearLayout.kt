/*
 * Makes a LinearLayout keep a width-to-height ratio whenever at least one side is not fixed by its
 * parent. XML attributes set the ratio and which side drives the other. onMeasure derives the
 * second side from the base side and caps it to the parent bound when there is one. It then passes
 * both sides as EXACTLY specs to LinearLayout.
 */
package com.valrino.PixLib

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class PropLinearLayout : LinearLayout {

	/**
	 * Width divided by height, so 2.0 means twice as wide as tall.
	 */
	private var aspectRatio = 1.0f
	private var base = BaseMode.WIDTH

	private enum class BaseMode {
		WIDTH,
		HEIGHT,
		NONE
	}

	constructor(context: Context) : super(context)

	constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
		readAttributes(attrs)
	}

	constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
		readAttributes(attrs)
	}

	private fun readAttributes(attrs: AttributeSet) {
		val array = context.obtainStyledAttributes(attrs, StyleIds.Styleable.PropSet)
		aspectRatio = array.getFloat(StyleIds.Styleable.PropSet_propAspectRatio, aspectRatio)
		// Values other than 1, 2 and 3, including the default 0, keep the current mode, which
		// starts as WIDTH.
		val base = array.getInt(StyleIds.Styleable.PropSet_propBase, 0)
		when (base) {
			1 -> this.base = BaseMode.WIDTH
			2 -> this.base = BaseMode.HEIGHT
			3 -> this.base = BaseMode.NONE
		}
		array.recycle()
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		var widthMeasureSpec = widthMeasureSpec
		var heightMeasureSpec = heightMeasureSpec

		var parentWidth = MeasureSpec.getSize(widthMeasureSpec)
		var parentHeight = MeasureSpec.getSize(heightMeasureSpec)

		// Skipped when both sides are already exact or the mode is NONE, and the specs then pass
		// through unchanged.
		if ((MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY || MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) && base != BaseMode.NONE) {
			when (base) {
				BaseMode.WIDTH -> {
					if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
						// With no width bound, this uses a positive layout width, else 100 px.
						parentWidth = layoutParams.let { if (it != null && it.width > 0) it.width else 100 }
					}

					// Example: a width of 300 with ratio 1.5 gives a height of 200. If the parent
					// allows at most 150, the height is capped to 150 and the ratio is not kept.
					parentHeight = Math.round(parentWidth / aspectRatio).let {
						if (it > parentHeight && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
							parentHeight
						else
							it
					}
				}
				BaseMode.HEIGHT -> {
					if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
						// Mirrors the WIDTH case: an unbounded height falls back to a positive
						// layout height, else 100 px.
						parentHeight = layoutParams.let { if (it != null && it.height > 0) it.height else 100 }
					}

					parentWidth = Math.round(parentHeight * aspectRatio).let {
						if (it > parentWidth && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
							parentWidth
						else
							it
					}
				}
				else -> {
				}
			}

			// Both sides become EXACTLY so that LinearLayout measures its children against the
			// derived size.
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY)
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY)
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec)
	}
}
