/*
 * Represents one hexagonal puzzle cell: it works out its column and row from a flat index, places
 * itself on screen, maps door directions to neighbouring cells and back, reads its state from
 * three loaded bytes, and draws itself for each CellKind. layoutRect turns column and row into a
 * pixel rectangle. Rows step across horizontally, columns step down, and odd rows sit half a
 * hexagon lower. drawCellStyled fills the hexagon, then draws walls, the outline, door lines,
 * markers and group rings in that order, so later layers cover earlier ones. Every Paint, Path and
 * RectF it takes from DrawPool is released before it returns. load must run before drawing,
 * because the depth, doorBits and extraFlags values it fills drive the walls and isDoorLinked.
 */
package com.valrino.PathPixLib.door

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import com.valrino.PathPixLib.Cell
import com.valrino.PathPixLib.Cell.CellKind
import com.valrino.PathPixLib.Door
import com.valrino.PathPixLib.PuzzleActivity2
import com.valrino.PathPixLib.PuzzleFragment
import com.valrino.PathPixLib.PuzzleLoader
import com.valrino.PathPixLib.PuzzleProgress.RingtoneType
import com.valrino.PixLib.DrawPool
import com.valrino.logging.AppLog

/**
 *  Hexagonal cell of a puzzle grid.
 */
class HexCell : Cell {

    /**
     * Derived from the constructor's index, and used both for placement on screen and for finding
     * neighbours.
     */
    val column: Int
    val row:    Int
    /**
     * Read once per instance from DoorDirection.getCount(); getDoorCount returns this cached
     * value.
     */
    private val doorCount = DoorDirection.getCount()

    /**
     * The door count is the same for every HexCell.
     */
    override fun getDoorCount(): Int {
        return doorCount
    }

    constructor(index: Int): super (index) {
        // column is the quotient and row the remainder of index divided by
        // PuzzleFragment.colCount; for example, with colCount 5, index 13 gives column 2 and row
        // 3.
        column = index / PuzzleFragment.Companion.colCount
        row = index % PuzzleFragment.Companion.colCount
    }


    private fun drawDoors(canvas: Canvas, rect: Rect, paint: Paint) {
        // Draws a line only for doorPrev and doorNext when they are not noDoor, so a cell has at
        // most two door lines.
        if (doorPrev !== DoorDirection.noDoor) {
            drawDoor(canvas, rect, doorPrev, paint)
        }
        if (doorNext !== DoorDirection.noDoor) {
            drawDoor(canvas, rect, doorNext, paint)
        }
    }


    private fun drawDoor(canvas: Canvas, rect: Rect, door1: Door, paint: Paint) {
        val w = rect.width().toFloat()
        val h = rect.height().toFloat()
        val cx = rect.left + w / 2        // center of the hexagon
        val cy = rect.top + h / 2
        // Equals w / h; for example, w 40 and h 32 give 2 / (64 / 40) = 1.25. It is added to each
        // door end so the line stops just outside the hexagon edge.
        val epsi = 2.0f / (h * 2 / w)

        var x: Float
        var y: Float
        // The cast assumes every Door passed here is a DoorDirection; noDoor and doorSelf fall to
        // else and draw nothing.
        when (door1 as DoorDirection) {

            DoorDirection.doorU -> {
                x = cx
                y = rect.top - epsi

            }
            DoorDirection.doorD -> {
                x = cx
                y = rect.bottom + epsi

            }
            DoorDirection.doorLU -> {
                // The slanted edges run w/4 across and h/2 down, so their midpoints sit at w/8 and
                // h/4 from the corner; the 2f pushes the end point a little outward.
                x = rect.left  + w / 8 - 2f // half of inner side
                y = rect.top   + h / 4 - epsi

            }
            DoorDirection.doorRU -> {
                x = rect.right - w / 8 + 2f
                y = rect.top   + h / 4 - epsi

            }
            DoorDirection.doorRD -> {
                x = rect.right - w / 8 + 2f
                y = rect.bottom- h / 4 + epsi

            }
            DoorDirection.doorLD -> {
                x = rect.left  + w / 8 - 2f
                y = rect.bottom- h / 4 + epsi
            }

            else -> return
        }

        // Draws from the hexagon centre to the chosen edge midpoint; the stroke width and color
        // come from the caller's paint.
        canvas.drawLine(cx, cy, x, y, paint)
    }



    private fun drawWalls(canvas: Canvas, rect: Rect, paint: Paint) {
        // isDoorLinked needs a bit set in extraFlags, so when extraFlags is 0 no wall could be
        // drawn and the method returns at once.
        if (extraFlags == 0)	return
        val w = rect.width().toFloat()
        val h = rect.height().toFloat()

        // This overwrites the color and width of the caller's strokePaint; drawCellStyled sets
        // them again before it draws the outline.
        val strokeWidth = h / 16
        paint.color = Color.RED
        paint.strokeWidth = strokeWidth
        // This is the slope of the slanted edges, (h/2) over (w/4); it converts a vertical inset
        // into a matching horizontal one.
        val tg = 2 * h / w
        for (doorPos in DoorDirection.getAllDirs()) {
            if (isDoorLinked(doorPos)) {
                var x1: Float
                var x2: Float
                var y1: Float
                var y2: Float
                when (doorPos) {
                    DoorDirection.doorU  -> {
                        x1 = rect.left   + w / 4
                        x2 = rect.right  - w / 4
                        // Half a stroke in from the top edge keeps the whole red wall inside the
                        // cell rectangle.
                        y1 = rect.top    + strokeWidth / 2
                        y2 = y1

                    }
                    DoorDirection.doorD  -> {
                        x1 = rect.left   + w / 4
                        x2 = rect.right  - w / 4
                        y1 = rect.bottom - strokeWidth / 2
                        y2 = y1
                    }
                    DoorDirection.doorLU -> {
                        // The diagonal walls are moved inward by strokeWidth/4 vertically and by
                        // tg times that horizontally, so they stay parallel to the slanted edge.
                        x1 = rect.left + tg * strokeWidth / 4
                        x2 = rect.left + w / 4 + tg * strokeWidth / 4
                        y1 = rect.top  + h / 2 + strokeWidth / 4
                        y2 = rect.top  + strokeWidth / 4
                    }
                    DoorDirection.doorRD -> {
                        x1 = rect.right - w / 4 - tg * strokeWidth / 4
                        x2 = rect.right         - tg * strokeWidth / 4
                        y1 = rect.bottom         - strokeWidth / 4
                        y2 = rect.bottom - h / 2 - strokeWidth / 4
                    }
                    DoorDirection.doorRU -> {
                        x1 = rect.right - w / 4 - tg * strokeWidth / 4
                        x2 = rect.right         - tg * strokeWidth / 4
                        y1 = rect.top           + strokeWidth / 4
                        y2 = rect.top   + h / 2 + strokeWidth / 4
                    }
                    DoorDirection.doorLD -> {
                        x1 = rect.left + tg * strokeWidth / 4
                        x2 = rect.left + w / 4 + tg * strokeWidth / 4
                        y1 = rect.bottom - h /2 - strokeWidth / 4
                        y2 = rect.bottom        - strokeWidth / 4
                    }
                    else -> continue
                }

                canvas.drawLine(x1, y1, x2, y2, paint)
            }
        }
    }



    // ------------------------------------- scaling -------------------------------------------

    override fun layoutRect(colIndex: Int, rowIndex: Int, rect: Rect): Rect {
        // Fills the caller's rect in place, using the fragment's cellSize as the height,
        // HexLayout's tile size as the width unit, and the fragment margin as the offset.
        return layoutRect(colIndex, rowIndex, PuzzleFragment.Companion.cellSize, HexLayout.getTileSize(), PuzzleFragment.Companion.margin, rect)
    }

    override fun scaleRect(rect: Rect)	: Rect {
        return layoutRect(column, row, rect)
    }

    // ------------------------------------- doors -------------------------------------------

    override fun findDoorByCell(cell1: Cell?): Door {
        // A null neighbour has no door.
        if (cell1 === null)
            return DoorDirection.noDoor
        // The cast assumes the other cell is also a HexCell.
        val cell = cell1 as HexCell
        // In the same row, a neighbour one column higher gives doorD and one column lower gives
        // doorU, matching the vertical stacking of columns in layoutRect.
        return if (row == cell.row)
            when (column) {
                cell.column     -> DoorDirection.doorSelf
                cell.column - 1 -> DoorDirection.doorD
                cell.column + 1 -> DoorDirection.doorU
                else -> DoorDirection.noDoor
            }
        else if (row < cell.row - 1 || row > cell.row + 1)
            DoorDirection.noDoor
        else if (row % 2 == 0)
            if (column == cell.column)
                if (row < cell.row)  DoorDirection.doorRD else DoorDirection.doorLD
            else if (column == cell .column + 1)
                if (row >= cell.row) DoorDirection.doorLU else DoorDirection.doorRU
            else DoorDirection.noDoor
        else if (column == cell.column)
            if (row >= cell.row)     DoorDirection.doorLU else DoorDirection.doorRU
        else if (column == cell.column - 1)
            if (row < cell.row)      DoorDirection.doorRD else DoorDirection.doorLD
        else DoorDirection.noDoor
    }



    override fun findCellByDoor(door: Door): Cell? {
        // If no grid is available, the result is null for every door, even doorSelf.
        val fragment = PuzzleActivity2.grid
        var cell : Cell? = null
        if (fragment != null)
            cell = when (door as DoorDirection) {
                // doorSelf, doorU and doorD return directly from inside the when; only the
                // diagonal cases assign to cell.
                DoorDirection.doorSelf -> return this
                DoorDirection.doorU   -> return fragment.getCellAt(column - 1, row)
                DoorDirection.doorD   -> return fragment.getCellAt(column + 1, row)
                // For diagonals, row % 2 shifts the column for odd rows; for example, row 3,
                // column 4 and doorLU look up getCellAt(4, 2).
                DoorDirection.doorLU  -> fragment.getCellAt(column - 1 + row % 2, row - 1)
                DoorDirection.doorRD  -> fragment.getCellAt(column     + row % 2, row + 1)
                DoorDirection.doorLD  -> fragment.getCellAt(column     + row % 2, row - 1)
                DoorDirection.doorRU  -> fragment.getCellAt(column - 1 + row % 2, row + 1)
                // noDoor gives null.
                DoorDirection.noDoor           -> null
            }
        return cell
    }

    // ------------------------------------- serialization -------------------------------------------

    override fun load(loader: PuzzleLoader) {
        // Each hex cell takes exactly three bytes from the loader, and they must be read in this
        // order.
        val data = ByteArray(3)
        loader.feed(data)
        val bh = data[0].toUByte().toInt()
        val bl = data[1].toUByte().toInt()
        // byte 0: depth in the upper 5 bits, high door bits in the lower 3
        depth    = (bh ushr 3) and 0x1F
        // doorBits takes the low 3 bits of byte 0 as bits 8 to 10 and the low 3 bits of byte 1 as
        // bits 0 to 2; for example, bh 0x2B gives depth 5 and a high part of 0x300.
        doorBits = (bh and 0x07) shl 8 or (bl and 0x07)

        // Byte 2 holds the per-door flags that drawWalls and isDoorLinked test against each
        // DoorDirection mask.
        extraFlags = data[2].toUByte().toInt()
    }

    // ------------------------------------- drawing -------------------------------------------


    override fun drawOutline(canvas: Canvas, cellRect: Rect, kind: CellKind) {

        AppLog.instance.die("not implemented for hex")
    }

    override fun isDoorLinked(door: Door): Boolean {
        val d = door as DoorDirection
        // A door counts as linked only when the door itself reports isLinked and its mask bit is
        // also set in extraFlags.
        return door.isLinked() && (extraFlags and d.mask) != 0
    }



    fun drawCellStyled(canvas: Canvas, rect: Rect, type: CellKind?) {

        // MOSAIC cells take a separate short path: a fill by chainTag plus a thick outline, and
        // nothing else.
        if (type === CellKind.MOSAIC) {
            HexCell.drawHexCell(canvas, rect, chainTag, Cell.companion.getMosaicLineColor())
            return
        }

        var t = type
        // THUMB and null fall back to the cell's own type for coloring. The original type is still
        // checked later, so thumbnails skip the thin outline.
        if (t === CellKind.THUMB || t == null)	t = this.type
        val scratch = DrawPool.obtainRectF()
        scratch.set(rect)
        val cellWidth = scratch.width()
        val cellHeight = scratch.height()

        // The path is built inside the full cell rectangle and reused for the fill, the outline
        // and the MOSAIC border.
        val hexPath = buildHexPath(scratch, DrawPool.obtainPath())

        val fillPaint = DrawPool.obtainPaint()
        fillPaint.isAntiAlias = true
        fillPaint.style = Paint.Style.FILL

        val strokePaint = DrawPool.obtainPaint()
        strokePaint.isAntiAlias = true
        strokePaint.style = Paint.Style.STROKE

        fillPaint.color = when (t) {

            CellKind.FLASH ->
                Cell.companion.getMarkerColors()[colorIndex]

            CellKind.PICTURE, CellKind.MOSAIC ->
                Cell.companion.getFillColorAt(chainTag)

            CellKind.COMPLETE, CellKind.SINGLETON ->
                Cell.companion.getCompleteBackgroundColor()

            CellKind.HIGHLIGHTED ->
                Cell.companion.getHighlightedBackgroundColor()

            else ->
                Cell.companion.getNormalBackgroundColor()
        }

        canvas.drawPath(hexPath, fillPaint)

        // Walls are drawn after the fill so they show on top of it, and before the outline and
        // door lines.
        when (t) {

            CellKind.FLASH, CellKind.PICTURE, CellKind.MOSAIC -> { }

            else -> this.drawWalls(canvas, rect, strokePaint)
        }

        // first outline
        val strokeColor = if (t === CellKind.COMPLETE || t === CellKind.SINGLETON || t === CellKind.PICTURE)
            Cell.companion.getCompletedLineColor()
        else
            Cell.companion.getUncompletedLineColor()

        when (t) {

            CellKind.FLASH, CellKind.MOSAIC, CellKind.PICTURE -> { }

            else ->
                if (type !== CellKind.THUMB) {
                    // A stroke width of 0 makes Android draw a one-pixel hairline at any scale.
                    strokePaint.strokeWidth = 0.0f
                    strokePaint.color = strokeColor
                    canvas.drawPath(hexPath, strokePaint)
                }
        }

        when (t) {

            CellKind.THIN, CellKind.COMPLETE, CellKind.HIGHLIGHTED -> {
                val strokeWidth = if (t === CellKind.THIN)
                    // For example, cellHeight 40 gives a door stroke of 10 for THIN and 20 for
                    // COMPLETE or HIGHLIGHTED, and door dots of radius 7.5 and 10.
                    cellHeight / 4
                else
                    cellHeight * 0.5f

                strokePaint.color = Cell.companion.getFillColorAt(chainTag)
                strokePaint.strokeWidth = strokeWidth
                drawDoors(canvas, rect, strokePaint)

                // Ungrouped cells get a centre dot in the chain color; grouped cells get a ring
                // further down instead.
                if (! isGrouped) {
                    fillPaint.color = Cell.companion.getFillColorAt(chainTag)
                    val doorRadius = strokeWidth * (if (t === CellKind.THIN) 0.75f else 0.5f)
                    canvas.drawCircle(rect.exactCenterX(), rect.exactCenterY(), doorRadius, fillPaint)

                    // The chain tail also shows chainSize on a disc of 0.6 times the stroke width:
                    // white with black text, or the chain text color when the cell is HIGHLIGHTED.
                    if (isChainTail) {
                        val r2 = strokeWidth * 0.6f
                        val charColor: Int
                        if (t === CellKind.HIGHLIGHTED)
                            charColor = Cell.companion.getTextColorAt(chainTag)
                        else {
                            charColor = Color.BLACK     // fallback
                            fillPaint.color = Color.WHITE
                        }
                        canvas.drawCircle(rect.exactCenterX(), rect.exactCenterY(), r2, fillPaint)

                        drawNumber(rect.exactCenterX(), rect.exactCenterY(), chainSize, r2 * 1.5f, charColor, canvas)
                    }
                }
            }

            CellKind.FLASH, CellKind.PICTURE, CellKind.MOSAIC -> { }

            else -> { }
        }

        if (isGrouped)
            when (t) {
                CellKind.THIN, CellKind.COMPLETE, CellKind.HIGHLIGHTED ->
                {
                    // For example, cellHeight 40 gives a base radius of 15 and a line width of 4,
                    // so the edge circle has radius 17 and the inner fill radius 13, leaving a
                    // ring 4 pixels wide.
                    val baseRadius = cellHeight * 0.375f
                    val lineWidth = cellHeight * 0.1f
                    val endRadius = baseRadius + (lineWidth/2)
                    var startRadius = baseRadius - lineWidth/2
                    val Fill = Cell.companion.getFillColorAt(minDepth)
                    val Edge : Int
                    when (Cell.companion.getColorStyle()) {

                        RingtoneType.BRIGHT ->
                            Edge = Cell.companion.getPaletteColorAt(minDepth)

                        RingtoneType.MUTED ->
                            Edge = Cell.companion.getMutedColor(minDepth)

                        // FADED sets the inner radius to the base radius, so only 2 pixels of the
                        // edge color show.
                        RingtoneType.FADED -> {
                            Edge = Cell.companion.getFadedColor(minDepth)
                            startRadius = baseRadius
                        }
                    }

                    fillPaint.color = Edge
                    canvas.drawCircle(rect.exactCenterX(), rect.exactCenterY(), endRadius, fillPaint)

                    fillPaint.color = Fill
                    canvas.drawCircle(rect.exactCenterX(), rect.exactCenterY(), startRadius, fillPaint)

                    // COMPLETE cells use a smaller number size (1.0 times the base radius) than
                    // THIN or HIGHLIGHTED cells (1.5 times).
                    val textSize = if (t === CellKind.COMPLETE) baseRadius * 1.0f else baseRadius * 1.5f
                    drawNumber(rect.exactCenterX(), rect.exactCenterY(), groupSize, textSize, Cell.companion.getTextColorAt(chainTag), canvas)
                }

                CellKind.SINGLETON -> {
                    val insetRect = DrawPool.obtainRectF()
                    insetRect.set(scratch)
                    // Insets by a tenth of the width and height on each side, so the colored
                    // hexagon leaves a band of the background around it.
                    insetRect.inset(cellWidth / 10, cellHeight / 10)
                    val insetPath = buildHexPath(insetRect, DrawPool.obtainPath())
                    fillPaint.color = Cell.companion.getFillColorAt(chainTag)
                    canvas.drawPath(insetPath, fillPaint)

                    if (Cell.companion.isFlashEnabled())
                        drawNumber(rect.exactCenterX(), rect.exactCenterY(), groupSize, cellHeight * 0.56f * 0.65f, Cell.companion.getTextColorAt(chainTag), canvas)

                    // The inset objects are released here because they exist only in this branch.
                    DrawPool.release(insetRect)
                    DrawPool.release(insetPath)
                }

                else -> { }
            }
        // extra: MOSAIC
        when (t) {
            CellKind.MOSAIC -> {
                strokePaint.strokeWidth = 4.0f
                strokePaint.color = Cell.companion.getMosaicLineColor()
                canvas.drawPath(hexPath, strokePaint)
            }

            else -> { }
        }

        // Every pooled object taken in this call is released here; the early MOSAIC return above
        // took none.
        DrawPool.release(fillPaint)
        DrawPool.release(strokePaint)
        DrawPool.release(scratch)
        DrawPool.release(hexPath)
    }

    override fun drawCellFrame(canvas: Canvas, rect: Rect, type: CellKind?) {
        drawCellStyled(canvas, rect, type)
    }

    override fun drawCell(canvas: Canvas, type: CellKind?) {
        // scaleRect fills the pooled Rect with this cell's screen position, which drawCellStyled
        // then uses.
        val rect = scaleRect(DrawPool.obtainRect())
        drawCellStyled(canvas, rect, type)
        DrawPool.release(rect)
    }

    override fun doorAt(index: Int): Door {
        // Converts a door index into a DoorDirection through the DoorDirection companion.
        return DoorDirection.companion.fromIndex(index)
    }

    override fun toString(): String {
        // Prints column first, then row.
        return "($column,$row)"
    }

    companion object {
        /**
         * Draws a plain hexagon, filled with the color for tag and outlined with a 4-pixel stroke
         * in the given color, and releases its pooled objects afterwards.
         */
        fun drawHexCell(canvas: Canvas, cellRect: Rect, tag: Int, stroke: Int) {
            val scratch = DrawPool.obtainRectF()
            scratch.set(cellRect)
            val hexPath = HexCell.buildHexPath(scratch, DrawPool.obtainPath())

            val fillPaint = DrawPool.obtainPaint()
            fillPaint.isAntiAlias = true
            fillPaint.style = Paint.Style.FILL

            val strokePaint = DrawPool.obtainPaint()
            strokePaint.isAntiAlias = true
            strokePaint.style = Paint.Style.STROKE

            fillPaint.color = Cell.companion.getFillColorAt(tag)
            canvas.drawPath(hexPath, fillPaint)

            strokePaint.strokeWidth = 4.0f
            strokePaint.color = stroke
            canvas.drawPath(hexPath, strokePaint)

            DrawPool.release(scratch)
            DrawPool.release(fillPaint)
            DrawPool.release(strokePaint)
            DrawPool.release(hexPath)
        }

        private fun buildHexPath(rectF: RectF, path: Path): Path {
            val w = rectF.width()
            val h = rectF.height()

            // rewind clears any contour left in the pooled Path before a new one is added.
            path.rewind()
            // Traces a flat-topped hexagon clockwise from the left vertex: up to the top-left
            // corner at w/4, along the top edge of w/2, down to the right vertex, then the lower
            // edges back, closed by close().
            path.moveTo(rectF.left, rectF.top + h / 2)
            path.rLineTo(   + w / 4, -h / 2)
            path.rLineTo(   + w / 2, 0f)
            path.rLineTo(   + w / 4, + h / 2)
            path.rLineTo(   - w / 4, + h / 2)
            path.rLineTo(   - w / 2, 0f)

            path.close()

            return path
        }

        fun layoutRect(col: Int, row: Int, hexHeight: Int, w: Int, halo: Int, rect: Rect): Rect {
            // Each tile is 2w wide and hexHeight tall.
            rect.set(0, 0, w * 2, hexHeight)
            // x advances 3w/2 per row, so neighbouring rows overlap by w/2. y advances hexHeight
            // per column, plus half a hexagon on odd rows. For example, w 20, hexHeight 35, halo
            // 5, col 1 and row 1 give an offset of (35, 57) after integer division.
            rect.offset(row * 3 * w / 2 + halo, halo + (2 * col + row % 2) * hexHeight / 2)

            return rect
        }
    }
}
