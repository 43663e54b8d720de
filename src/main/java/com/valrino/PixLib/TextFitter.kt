package com.valrino.PixLib

import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.TypedValue
import android.widget.TextView

/**
 * Fits text to a width and a height by its size: the text wraps at the width, and the size is
 * the largest at which the wrapped lines stay within the height.
 */
class TextFitter(private val paint: TextPaint, private val width: Int, private val alignment: Layout.Alignment) {

	private fun layout(text: CharSequence, textSize: Float): StaticLayout {
		paint.textSize = textSize
		return StaticLayout.Builder.obtain(text, 0, text.length, paint, maxOf(width, 1))
			.setAlignment(alignment).setIncludePad(false).build()
	}

	/** How many lines of [textSize] fit within [maxHeight]. */
	fun fit(textSize: Float, maxHeight: Int): Int {
		paint.textSize = textSize
		val lineHeight = paint.getFontMetricsInt(null)
		return if (lineHeight <= 0) 0 else maxHeight / lineHeight
	}

	/** The largest size from [maxSize] down, one pixel a step, at which [text] fits [maxHeight]; never below [minSize]. */
	fun computeTextSize(text: CharSequence, maxHeight: Int, maxSize: Float, minSize: Float = 0f): Float {
		var size = maxSize
		while (size - 1f > minSize && size > 1f && layout(text, size).height > maxHeight) size -= 1f
		return size
	}

	/** [text] at [textSize], cut to [maxLines] lines with an ellipsis where it runs over. */
	fun fitText(text: CharSequence, textSize: Float, maxLines: Int): CharSequence {
		val lay = layout(text, textSize)
		if (maxLines <= 0 || lay.lineCount <= maxLines) return text
		return text.subSequence(0, lay.getLineEnd(maxLines - 1)).trimEnd().dropLast(1).toString() + "\u2026"
	}

	companion object {
		/** Shrinks the view's text size until its text fits the view's [w] by [h], less padding. */
		fun fit(view: TextView, w: Int, h: Int) {
			val innerW = w - view.paddingLeft - view.paddingRight
			val innerH = h - view.paddingTop - view.paddingBottom
			if (innerW <= 0 || innerH <= 0) return
			val fitter = TextFitter(TextPaint(view.paint), innerW, Layout.Alignment.ALIGN_NORMAL)
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fitter.computeTextSize(view.text, innerH, view.textSize))
		}
	}
}
