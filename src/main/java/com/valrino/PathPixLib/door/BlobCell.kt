/*
 * BlobCell is a rectangular puzzle cell that can span several grid rows and columns, with doors on
 * its four sides leading to neighbouring cells. load decodes a 64-byte record into the cell's
 * bounds, depth and door list, and must run before anything that reads doors; linkDoors is meant
 * to follow it. findCellByDoor and findDoorByCell convert between a door and the neighbouring cell
 * through the shared puzzle grid. Drawing goes drawCell, then scaleRect, then drawCellFrame, which
 * chooses colours and shapes from a CellKind and returns every pooled Paint and Rect it takes.
 */
package com.valrino.PathPixLib.door

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import com.valrino.PathPixLib.Cell
import com.valrino.PathPixLib.Cell.CellKind
import com.valrino.PathPixLib.Door
import com.valrino.PathPixLib.Geometry
import com.valrino.PathPixLib.PuzzleActivity2
import com.valrino.PathPixLib.PuzzleFragment
import com.valrino.PathPixLib.PuzzleLoader
import com.valrino.PathPixLib.PuzzleProgress.RingtoneType
import com.valrino.PixLib.CellRange
import com.valrino.PixLib.DrawPool

// Door directions: 0 = left, 1 = top, 2 = right, 3 = bottom
class BlobCell(index_: Int) : Cell(index_) {

    // doors array may be empty
    private lateinit var doors: Array<DoorLink>
    /**
     * Row and column bounds of the cell, set by load; every size and position helper below reads
     * from it.
     */
    private val range = CellRange()

    /**
     * Calling this before load has filled doors throws, because doors is lateinit.
     */
    override fun getDoorCount(): Int = doors.size

    // decodes one door record and updates the door and bar bit masks of this cell
    private fun readDoor(n: Int, value_: Byte): DoorLink {
        // Bits 0–2 are single flags and the rest describes the door. For example, byte 0xA5 with n
        // = 1 sets doorBits by 2 and extraFlags by 2, then yields DoorLink(1, 2, 4).
        var v = value_.toInt() and 0xFF

        if ((v and 1) != 0) {
            doorBits = doorBits or (1 + n)
        }

        v = v ushr 1
        if ((v and 1) != 0) {
            doorBits = doorBits or ((1 + n) shl 8)
        }

        v = v ushr 1
        if ((v and 1) != 0)
            extraFlags = extraFlags or (1 shl n)

        // After this third shift, the low three bits hold original bits 3–5 and the next two hold
        // original bits 6–7, which become the last two DoorLink arguments.
        v = v ushr 1
        return DoorLink(n, (v ushr 3) and 3, v and 7)
    }

    private fun drawDoorLines(canvas: Canvas, boundrect: RectF, paint: Paint) {
        // Each side is skipped when it is the very same object as Geometry.getDoor().
        if (doorPrev !== Geometry.getDoor()) drawDoorLine(canvas, boundrect, doorPrev as DoorLink, paint)
        if (doorNext !== Geometry.getDoor()) drawDoorLine(canvas, boundrect, doorNext as DoorLink, paint)
    }

    private fun drawDoorLine(canvas: Canvas, bounds: RectF, door: DoorLink, paint: Paint) {
        // delta is pixels per grid row, and utile is the centre of the door's span along the edge.
        // For example, a 100 px tall, two-row cell gives delta 50, and offset 1 with weight 1
        // gives utile 75.
        val delta = bounds.height() / height()
        val utile = (door.offset.toFloat() + (door.weight.toFloat() / 2)) * delta
        when (door.dir) {
            // Left and right doors draw a horizontal stub from the cell centre to 2 px past the
            // edge; top and bottom draw vertical ones. Any other direction draws nothing.
            0 -> canvas.drawLine(bounds.centerX(), bounds.top + utile, bounds.left - 2, bounds.top + utile, paint)
            1 -> canvas.drawLine(bounds.left + utile, bounds.centerY(), bounds.left + utile, bounds.top - 2, paint)
            2 -> canvas.drawLine(bounds.centerX(), bounds.top + utile, bounds.right + 2, bounds.top + utile, paint)
            3 -> canvas.drawLine(bounds.left + utile, bounds.centerY(), bounds.left + utile, bounds.bottom + 2, paint)
        }
    }

    private fun drawDoorBars(canvas: Canvas, boundrect: RectF, paint: Paint) {
        if (extraFlags == 0) return // no extra bars to draw

        val delta = boundrect.height() / height()
        // The bar is one ninth of a row tall. This method overwrites the colour and stroke width
        // of the caller's paint.
        val thick = delta * 0.11111111f
        paint.color = Color.RED
        paint.strokeWidth = thick
        for (door in doors) {
            if (isDoorLinked(door)) {
                val xvi: Float
                val yvi: Float
                val xva: Float
                val yva: Float
                when (door.dir) {
                    0 -> {
                        // Each bar is pulled in by half its thickness so the stroke stays inside
                        // the rectangle. It runs from offset to offset + weight rows along that
                        // edge, so delta 90 gives thick 10 and a left bar at x = left + 5.
                        xva = boundrect.left + thick / 2
                        xvi = xva
                        yvi = boundrect.top + door.offset * delta
                        yva = yvi + door.weight * delta
                    }
                    1 -> {
                        yva = boundrect.top + thick / 2
                        yvi = yva
                        xvi = boundrect.left + door.offset * delta
                        xva = xvi + door.weight * delta
                    }
                    2 -> {
                        xva = boundrect.right - thick / 2
                        xvi = xva
                        yvi = boundrect.top + door.offset * delta
                        yva = yvi + door.weight * delta
                    }
                    3 -> {
                        yva = boundrect.bottom - thick / 2
                        yvi = yva
                        xvi = boundrect.left + door.offset * delta
                        xva = xvi + door.weight * delta
                    }
                    else -> continue
                }
                canvas.drawLine(xvi, yvi, xva, yva, paint)
            }
        }
    }

    fun minRow(): Int {
        return range.minRow
    }

    fun minCol(): Int {
        return range.minCol
    }

    fun maxRow(): Int {
        return range.maxRow
    }

    fun maxCol(): Int {
        return range.maxCol
    }

    fun height(): Int {
        return range.rowCount
    }

    fun width(): Int {
        return range.colCount
    }

    fun linkDoors() {
        // Each door gets this cell as its owner; it needs doors filled by load first.
        for (door in doors) {
            door.link(this)
        }
    }

    // builds the cell's rectangle from its position, the scale and the margin
    override fun layoutRect(scale: Int, margin: Int, r: Rect): Rect {
        // For example, scale 40, margin 10, minCol 2, minRow 1 and a 3×2 cell give the rectangle
        // 90,50 to 210,130.
        r.set(0, 0, width() * scale, height() * scale)
        r.offset(minCol() * scale + margin, margin + minRow() * scale)
        return r
    }

    // lays out the rectangle using the current puzzle scale and margin
    override fun scaleRect(r: Rect): Rect {
        return layoutRect(PuzzleFragment.Companion.cellSize, PuzzleFragment.Companion.margin, r)
    }

    // returns the neighbouring cell on the other side of the door
    override fun findCellByDoor(dw: Door): Cell? {

        // Without a current grid there is nothing to look up, so no neighbour is found.
        val afrag = PuzzleActivity2.grid ?: return null

        val door = dw as DoorLink

        // The index is checked only against this cell's door count. The door still has to be a
        // DoorLink, or the cast above throws.
        if (door.index < 0) return null
        if (doors.size <= door.index) return null
        return when (door.dir) {
            // The neighbour is the single grid cell just outside the chosen edge, shifted by the
            // door's offset from minRow or minCol.
            0 -> afrag.getCellAt(minRow() + door.offset, minCol() - 1)
            1 -> afrag.getCellAt(minRow() - 1, minCol() + door.offset)
            2 -> afrag.getCellAt(minRow() + door.offset, maxCol() + 1)
            3 -> afrag.getCellAt(maxRow() + 1, minCol() + door.offset)
            else -> null
        }
    }

    override fun findDoorByCell(tother: Cell?): Door {
        // The argument must be a BlobCell.
        val other = tother as BlobCell
        var dir = 1
        when {
            // The first matching edge wins, so the checks run in left, top, right, bottom order; a
            // cell that does not adjoin gets DoorLink.getNone().
            minCol() == other.maxCol() + 1 -> dir = 0
            minRow() == other.maxRow() + 1 -> dir = 1
            maxCol() == other.minCol() - 1 -> dir = 2
            maxRow() == other.minRow() - 1 -> dir = 3
            else -> return DoorLink.getNone()
        }
        // Among doors on the matching side, the first whose looked-up neighbour is the very same
        // object is returned. A neighbour taller or wider than this cell still matches, because
        // each door tests only the one grid cell at its offset.
        for (df in doors) {
            if (df.dir == dir) {
                if (findCellByDoor(df) === other) return df
            }
        }
        return DoorLink.getNone()
    }

    // used as common code for drawing in the puzzle and as a thumbnail
    override fun drawCellFrame(canvas: Canvas, cellrect: Rect, kind: CellKind?) {

        // A null kind falls back to the cell's own type, and THUMB is also replaced by the type,
        // so thumbnails use the cell's normal look.
        var dm = kind ?: type
        if (kind === CellKind.THUMB) dm = type
        val boundrect = DrawPool.obtainRectF()
        boundrect.set(cellrect)
        val mainpaint = DrawPool.obtainPaint()
        mainpaint.style = Paint.Style.FILL
        val boundpaint = DrawPool.obtainPaint()
        boundpaint.style = Paint.Style.STROKE

        // cellsize is pixels per grid row. All insets, line widths and text sizes below scale from
        // it.
        val cellsize = boundrect.height() / height()
        val mainbackcolor = when (dm) {
            CellKind.MOSAIC, CellKind.PICTURE -> Cell.companion.getLineColorAt(chainTag)
            CellKind.HIGHLIGHTED -> Cell.companion.getHighlightedBackgroundColor()
            CellKind.SINGLETON, CellKind.COMPLETE -> Cell.companion.getCompleteBackgroundColor()
            CellKind.FLASH -> Cell.companion.getMarkerColors()[colorIndex]
            else -> Cell.companion.getNormalBackgroundColor()
        }
        mainpaint.color = mainbackcolor
        mainpaint.isAntiAlias = false
        canvas.drawRect(cellrect, mainpaint)

        val boundcolor = if (dm == CellKind.COMPLETE || dm == CellKind.SINGLETON || dm == CellKind.PICTURE)
            Cell.companion.getCompletedLineColor()
        else
            Cell.companion.getUncompletedLineColor()

        val dodraw = when (dm) {
            CellKind.MOSAIC, CellKind.PICTURE, CellKind.FLASH, CellKind.COMPLETE, CellKind.SINGLETON -> false
            else -> true
        }

        if (dodraw) {
            val screenrect = DrawPool.obtainRect()
            screenrect.set(cellrect)
            // A zero stroke width is a one-pixel hairline. Pulling right and bottom in by one
            // keeps it inside the cell's own pixels.
            screenrect.bottom = screenrect.bottom - 1
            screenrect.right = screenrect.right - 1
            boundpaint.strokeWidth = 0.0f
            boundpaint.color = boundcolor
            boundpaint.isAntiAlias = false
            canvas.drawRect(screenrect, boundpaint) // actual cell boundary has width 0
            DrawPool.recycle(screenrect)
        }

        if (dm == CellKind.HIGHLIGHTED || dm == CellKind.COMPLETE || dm == CellKind.THIN) {

            val linescale = if (dm == CellKind.COMPLETE) 0.25f else 1.0f / 3.0f
            val doorwidth = cellsize * linescale

            boundpaint.color = Cell.companion.getLineColorAt(chainTag)
            boundpaint.strokeWidth = doorwidth
            boundpaint.isAntiAlias = false
            drawDoorLines(canvas, boundrect, boundpaint)

            val doori = DrawPool.obtainRectF()
            if (!isGrouped) { // Do not draw when it is part of a group

                // Draw the colored circle
                mainpaint.color = Cell.companion.getLineColorAt(chainTag)
                mainpaint.isAntiAlias = true
                doori.set(boundrect)
                // The filled circle is inset 0.125 of a row for COMPLETE and 0.15 otherwise.
                val padfactor = if (dm == CellKind.COMPLETE) 0.125f * cellsize else 0.15f * cellsize
                doori.inset(padfactor, padfactor)
                canvas.drawOval(doori, mainpaint)
            }

            if (dm != CellKind.COMPLETE) {

                // overlay with a thinner white line
                boundpaint.color = Color.WHITE
                boundpaint.strokeWidth = doorwidth / 2
                drawDoorLines(canvas, boundrect, boundpaint)

                if (!isGrouped) { // Do not draw for a group
                    // inset and draw yet another circle
                    mainpaint.color = Color.WHITE
                    // The white circle is inset a further 0.125 of a row from the coloured one, so
                    // a coloured ring shows around it.
                    doori.inset(cellsize * 0.125f, cellsize * 0.125f)
                    canvas.drawOval(doori, mainpaint)

                    // finally draw the number
                    if (isChainTail) {
                        // Text size is three quarters of the door width, so cellsize 60 on THIN
                        // gives 15.
                        val textsize = doorwidth * 1.5f / 2
                        drawNumber(cellrect.exactCenterX(), cellrect.exactCenterY(), chainSize, textsize, Color.BLACK, canvas)
                    }
                }
            }

            DrawPool.recycle(doori)

        }

        // draw colored bars indicating connections to other cells
        // if no bars, this does nothing
        if (!(dm == CellKind.MOSAIC || dm == CellKind.PICTURE || dm == CellKind.FLASH)) {
            boundpaint.isAntiAlias = false
            drawDoorBars(canvas, boundrect, boundpaint)
        }

        // A group is drawn differently
        if (isGrouped) {
            // dm can still be null here if both kind and type were null, and then nothing is drawn
            // for the group.
            if (dm != null)
                when (dm) {
                    CellKind.SINGLETON, CellKind.COMPLETE -> {
                        // Draw an opaque circle inside the cell
                        val centrdraw = DrawPool.obtainRectF()
                        centrdraw.set(boundrect)
                        centrdraw.inset(0.125f * cellsize, 0.125f * cellsize)
                        mainpaint.color = Cell.companion.getLineColorAt(chainTag)
                        mainpaint.isAntiAlias = true
                        canvas.drawOval(centrdraw, mainpaint)
                        // num print
                        if (dm != CellKind.SINGLETON || Cell.companion.isFlashEnabled()) {
                            val textsize = cellsize * 1.5f * .75f / 2
                            drawNumber(cellrect.exactCenterX(), cellrect.exactCenterY(), groupSize,
                                    textsize, Cell.companion.getTextColorAt(chainTag), canvas)
                        }

                        DrawPool.recycle(centrdraw)
                    }

                    CellKind.HIGHLIGHTED, CellKind.THIN -> {
                        // draw two circles, an outer ring and a smaller filled one inside it
                        val finline = cellsize * 0.075f
                        var foutline = cellsize * 0.1f
                        val fmidcolor = Cell.companion.getLineColorAt(minDepth)
                        val foutcolor = when (Cell.companion.getColorStyle()) {
                            RingtoneType.MUTED -> Cell.companion.getMutedColor(minDepth)
                            RingtoneType.BRIGHT -> Cell.companion.getPaletteColorAt(minDepth)
                            RingtoneType.FADED -> {
                                foutline /= 2f
                                Cell.companion.getFadedColor(minDepth)
                            }
                        }
                        mainpaint.isAntiAlias = true
                        val doori = DrawPool.obtainRectF()

                        doori.set(boundrect)
                        doori.inset(finline, finline)
                        mainpaint.color = foutcolor
                        canvas.drawOval(doori, mainpaint)

                        doori.inset(foutline, foutline)
                        mainpaint.color = fmidcolor
                        canvas.drawOval(doori, mainpaint)
                        DrawPool.recycle(doori)

                        // The text comes to 0.6375 of a row, slightly larger than the 0.5625 used
                        // for complete groups.
                        val textsize = cellsize * .85f / 2 * 1.5f
                        drawNumber(cellrect.exactCenterX(), cellrect.exactCenterY(), groupSize, textsize, Cell.companion.getTextColorAt(chainTag), canvas)
                    }
                    else -> {
                    } // do nothing
                }
        }

        if (dm == CellKind.MOSAIC) {
            // boundpaint is still in stroke style, so this draws a 4 px outline rather than a
            // fill.
            boundpaint.strokeWidth = 4.0f
            boundpaint.color = Cell.companion.getMosaicLineColor()
            canvas.drawRect(cellrect, boundpaint)
        }

        DrawPool.recycle(mainpaint)
        DrawPool.recycle(boundpaint)
        DrawPool.recycle(boundrect)
    }

    override fun drawCell(canvas: Canvas, dm: CellKind?) {
        val rect = DrawPool.obtainRect()
        // The pooled rectangle is filled by scaleRect, drawn, and then returned to the pool.
        scaleRect(rect)
        drawCellFrame(canvas, rect, dm)
        DrawPool.recycle(rect)
    }

    override fun load(ppz: PuzzleLoader) {
        val dat = ByteArray(64)
        ppz.feed(dat)
        // Byte 0 is the first column and byte 1 is the first row. In byte 2, the low nibble is the
        // row count and the high nibble is the column count. For example, col 3, row 5 and 0x21
        // give rows 5 to 5 and columns 3 to 4.
        val col = dat[0].toInt() and 0xFF
        val row = dat[1].toInt() and 0xFF
        val wh = dat[2].toInt() and 0xFF
        range.setBounds(row, col, (wh and 0xF) + row - 1, ((wh shr 4) and 0xF) + col - 1)
        depth = dat[3].toInt() and 0xFF
        // Byte 5 is the door count, and door records start at byte 6. Bounds are set before this
        // line, so the cell's size and position are available when each door's weight is computed.
        doors = Array<DoorLink>(dat[5].toInt()) { readDoor(it, dat[6 + it]) }
        for (door in doors) {
            door.computeWeight(this)
        }
    }

    override fun drawOutline(canvas: Canvas, cellrect: Rect, dm: CellKind) {
        // Only PICTURE fills the rectangle with the chain's line colour; every other kind draws
        // nothing.
        if (dm == CellKind.PICTURE) {
            val mainpaint = DrawPool.obtainPaint()
            mainpaint.style = Paint.Style.FILL
            mainpaint.color = Cell.companion.getLineColorAt(chainTag)
            mainpaint.isAntiAlias = false
            canvas.drawRect(cellrect, mainpaint)
            DrawPool.recycle(mainpaint)
        }
    }

    // This checks the indicated link on this cell
    override fun isDoorLinked(door: Door): Boolean {
        val blobDoor = door as DoorLink
        // Both the door's own linked state and its bit in this cell's extra flags must be set.
        return blobDoor.isLinked && (blobDoor.bit and extraFlags) != 0
    }

    override fun doorAt(ix: Int): Door? {
        // An out-of-range index gives DoorLink.getNone() rather than null.
        return if (ix < 0 || doors.size <= ix) DoorLink.getNone() else doors[ix]
    }

    override fun toString(): String {
        // The string is built from the cell index and the range's own string form.
        return "C:($index,$range)"
    }

    companion object Rotator {
        // returns the opposite direction
        fun rotate(dir: Int): Int {
            // Left and right swap, as do top and bottom. Values outside 0–3 are returned
            // unchanged.
            return when (dir) {
                0 -> 2
                1 -> 3
                2 -> 0
                3 -> 1
                else -> dir
            }
        }
    }
}
