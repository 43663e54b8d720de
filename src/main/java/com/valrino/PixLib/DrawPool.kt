/*
 * Hands out reusable drawing objects from stacks kept in the companion, one stack per type. An
 * obtain call pops the object returned last and resets it, or builds a new one when that stack is
 * empty. A release call pushes the object back, and the recycle and overloaded release names all
 * forward to these. The obtain and release calls that touch a stack are synchronized on the
 * companion, so all stacks share one lock. Nothing limits how many objects a stack keeps.
 */
package com.valrino.PixLib

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF

/**
 * One pool of the scratch objects that drawing and touch code take and give back, so that
 * they are not allocated on every frame. Everything obtained comes back cleared; release and
 * recycle both hand an object back.
 */
class DrawPool private constructor() {
	/**
	 * Each object should come back once: one released twice sits in its stack twice and can be
	 * handed to two callers at once.
	 */
	companion object {
		private val rects = ArrayDeque<Rect>()
		private val rectFs = ArrayDeque<RectF>()
		private val paints = ArrayDeque<Paint>()
		private val points = ArrayDeque<PointF>()
		private val paths = ArrayDeque<Path>()
		private val canvases = ArrayDeque<Canvas>()
		private val floats = ArrayDeque<FloatArray>()
		private val matrices = ArrayDeque<TransformMatrix>()
		private val ranges = ArrayDeque<CellRange>()

		@Synchronized fun obtainRect(): Rect = rects.removeLastOrNull()?.apply { setEmpty() } ?: Rect()
		@Synchronized fun releaseRect(r: Rect) { rects.addLast(r) }
		fun recycleRect(r: Rect) = releaseRect(r)

		@Synchronized fun obtainRectF(): RectF = rectFs.removeLastOrNull()?.apply { setEmpty() } ?: RectF()
		@Synchronized fun releaseRectF(r: RectF) { rectFs.addLast(r) }

		@Synchronized fun obtainPaint(): Paint = paints.removeLastOrNull()?.apply { reset() } ?: Paint()
		@Synchronized fun releasePaint(p: Paint) { paints.addLast(p) }
		fun recyclePaint(p: Paint) = releasePaint(p)

		@Synchronized fun obtainPointF(): PointF = points.removeLastOrNull()?.apply { set(0f, 0f) } ?: PointF()
		@Synchronized fun releasePointF(p: PointF) { points.addLast(p) }
		fun obtainPoint(): PointF = obtainPointF()

		@Synchronized fun obtainPath(): Path = paths.removeLastOrNull()?.apply { reset() } ?: Path()
		@Synchronized fun releasePath(p: Path) { paths.addLast(p) }

		/**
		 * A canvas is not reset here; instead, releaseCanvas detaches its bitmap and sets its
		 * matrix to identity on the way back.
		 */
		@Synchronized fun obtainCanvas(): Canvas = canvases.removeLastOrNull() ?: Canvas()
		@Synchronized fun releaseCanvas(c: Canvas) {
			c.setBitmap(null)
			c.setMatrix(null)
			canvases.addLast(c)
		}

		/** A 3x3 matrix's worth of values. */
		@Synchronized fun obtainFloats(): FloatArray = floats.removeLastOrNull()?.apply { fill(0f) } ?: FloatArray(9)
		/**
		 * The stack takes any array, and obtainFloats hands it out again with its own length, so
		 * only nine-value arrays keep the 3x3 size.
		 */
		@Synchronized fun releaseFloats(v: FloatArray) { floats.addLast(v) }

		@Synchronized fun obtainMatrix(): TransformMatrix = matrices.removeLastOrNull()?.apply { reset() } ?: TransformMatrix()
		@Synchronized fun releaseMatrix(m: TransformMatrix) { matrices.addLast(m) }

		@Synchronized fun obtainCellRange(): CellRange = ranges.removeLastOrNull()?.apply { setEmpty() } ?: CellRange()
		@Synchronized fun recycleCellRange(r: CellRange) { ranges.addLast(r) }

		fun release(v: FloatArray) = releaseFloats(v)
		fun release(p: PointF) = releasePointF(p)
		fun release(r: Rect) = releaseRect(r)
		fun release(r: RectF) = releaseRectF(r)
		fun release(p: Paint) = releasePaint(p)
		fun release(p: Path) = releasePath(p)

		fun recycle(p: PointF) = releasePointF(p)
		fun recycle(r: RectF) = releaseRectF(r)
		fun recycle(r: Rect) = releaseRect(r)
		fun recycle(m: TransformMatrix) = releaseMatrix(m)
		fun recycle(p: Paint) = releasePaint(p)
	}
}
