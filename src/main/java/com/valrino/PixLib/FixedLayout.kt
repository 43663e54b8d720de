/*
 * Places children at absolute pixel offsets taken from their own LayoutParams, shifted by this
 * view's padding. onMeasure measures every child with the parent's specs, then sizes itself to the
 * furthest right and bottom edges of the visible children. onLayout then puts each visible child
 * at its stored x and y with its measured size. The nested LayoutParams carries those offsets,
 * read from XML attributes or given in code.
 */
package com.valrino.PixLib

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import kotlin.math.max

open class FixedLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : ViewGroup(context, attrs, defStyle) {
	override fun checkLayoutParams(p: ViewGroup.LayoutParams): Boolean {
		// Only the nested LayoutParams is accepted because onLayout and onMeasure cast to it;
		// other types are converted through generateLayoutParams.
		return p is LayoutParams
	}

	override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams {
		return LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0)
	}

	override fun generateLayoutParams(attrs: AttributeSet): ViewGroup.LayoutParams {
		return LayoutParams(context, attrs)
	}

	/**
	 * Converted params start at offset 0,0 because the source has no position.
	 */
	override fun generateLayoutParams(p: ViewGroup.LayoutParams): ViewGroup.LayoutParams {
		return LayoutParams(p)
	}

	override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
		for (i in 0 until childCount) {
			val child = getChildAt(i)
			// GONE children take no space and are not placed.
			if (child.visibility != View.GONE) {
				val lp = child.layoutParams as LayoutParams
				val left = paddingLeft + lp.layoutX
				val top = paddingTop + lp.layoutY
				val right = left + child.measuredWidth
				val bottom = top + child.measuredHeight
				child.layout(left, top, right, bottom)
			}
		}
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		measureChildren(widthMeasureSpec, heightMeasureSpec)

		var maxWidth = 0
		var maxHeight = 0
		for (i in 0 until childCount) {
			val child = getChildAt(i)
			if (child.visibility != View.GONE) {
				val lp = child.layoutParams as LayoutParams
				// Example: a child at x 30 measured 50 wide gives a right edge of 80. Padding is
				// added once afterwards, not per child.
				val right = lp.layoutX + child.measuredWidth
				val bottom = lp.layoutY + child.measuredHeight
				maxWidth = max(maxWidth, right)
				maxHeight = max(maxHeight, bottom)
			}
		}
		maxWidth += paddingLeft + paddingRight
		maxHeight += paddingTop + paddingBottom

		maxHeight = max(maxHeight, suggestedMinimumHeight)
		maxWidth = max(maxWidth, suggestedMinimumWidth)
		// resolveSizeAndState takes an EXACTLY size as given and clamps to an AT_MOST bound; no
		// child state flags are passed.
		setMeasuredDimension((resolveSizeAndState(maxWidth, widthMeasureSpec, 0)), resolveSizeAndState(maxHeight, heightMeasureSpec, 0))
	}

	override fun shouldDelayChildPressedState(): Boolean {
		return false
	}

	class LayoutParams : ViewGroup.LayoutParams {
		var layoutX = 0
			private set
		var layoutY = 0
			private set

		/**
		 * x and y are pixel offsets from the padded top-left corner.
		 */
		constructor(width: Int, height: Int, x: Int, y: Int) : super(width, height) {
			layoutX = x
			layoutY = y
		}

		constructor(c: Context, attrs: AttributeSet) : super(c, attrs) {
			val array = c.obtainStyledAttributes(attrs, StyleIds.Styleable.FixedLayout_Layout)
			// Dimensions resolve to whole pixels, and a missing attribute gives 0.
			layoutX = array.getDimensionPixelOffset(StyleIds.Styleable.FixedLayout_Layout_layout_x, 0)
			layoutY = array.getDimensionPixelOffset(StyleIds.Styleable.FixedLayout_Layout_layout_y, 0)
			// The TypedArray must not be used after recycle.
			array.recycle()
		}

		constructor(source: ViewGroup.LayoutParams) : super(source)
	}
}
