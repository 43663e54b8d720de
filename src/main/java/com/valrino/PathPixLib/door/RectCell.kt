/*
 * Lays out and paints one square cell of a row-and-column puzzle grid, and works out which
 * neighbour lies behind each of its four sides. The cell's row and column come from its index and
 * the fragment's column count. layoutRect and scaleRect turn them into a pixel rectangle, and
 * drawCell hands that rectangle to drawCellFrame. drawCellFrame paints the background, outline,
 * door links, walls, group badges and mosaic border, in that order, for the requested CellKind.
 * findCellByDoor and findDoorByCell convert between a SquareDoor and the adjacent cell, and load
 * fills depth, doorBits and extraFlags from three bytes, where extraFlags later gates both
 * drawWalls and isDoorLinked.
 */
package com.valrino.PathPixLib.door

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import com.valrino.PathPixLib.Cell
import com.valrino.PathPixLib.Cell.CellKind
import com.valrino.PathPixLib.Door
import com.valrino.PathPixLib.PuzzleActivity2
import com.valrino.PathPixLib.PuzzleFragment
import com.valrino.PathPixLib.PuzzleLoader
import com.valrino.PathPixLib.PuzzleProgress
import com.valrino.PixLib.DrawPool

open class RectCell(cellIndex: Int) : Cell(cellIndex) {
    /**
     * Row and column are fixed once, at construction, from the column count at that moment; for
     * example index 23 with 10 columns gives row 2 and column 3.
     */
    private val row = cellIndex / PuzzleFragment.Companion.colCount
    private val column = cellIndex % PuzzleFragment.Companion.colCount

    /**
     * The door count is taken from SquareDoor rather than counted here, so it stays in step with
     * the door list that drawWalls and drawOutline walk.
     */
    override fun getDoorCount(): Int = SquareDoor.doorTotal()

    companion object

    // Line from the cell centre to just past the edge on the side of the given door
    private fun drawDoor(canvas: Canvas, rect: Rect, door: Door?, paint: Paint) {
        // The exact (float) centre is used so that odd-sized cells still start the line on the
        // true midpoint instead of a rounded pixel.
        val centerX = rect.exactCenterX()
        val centerY = rect.exactCenterY()
        val endX: Float
        val endY: Float
        // Any Door that is not a SquareDoor fails this cast. Values other than the four sides
        // draw nothing.
        when (door as SquareDoor) {
            SquareDoor.doorUp -> {
                endX = centerX
                // Each end point lies 2 pixels beyond the cell edge on that side, so the line
                // reaches into the neighbouring cell.
                endY = rect.top - 2f
            }
            SquareDoor.doorDown -> {
                endX = centerX
                endY = rect.bottom + 2f
            }
            SquareDoor.doorLeft -> {
                endX = rect.left - 2f
                endY = centerY
            }
            SquareDoor.doorRight -> {
                endX = rect.right + 2f
                endY = centerY
            }
            else -> return
        }
        // The caller has already set the paint's colour, width and anti-aliasing; this method only
        // picks the end point.
        canvas.drawLine(centerX, centerY, endX, endY, paint)
    }

    private fun drawDoors(canvas: Canvas, rect: Rect, paint: Paint) {
        // doorPrev and doorNext are compared to noDoor by identity, and each one that is set draws
        // its own half-link from the centre, so a cell in the middle of a chain shows two segments
        // joined at its centre.
        if (doorPrev !== SquareDoor.noDoor) {
            drawDoor(canvas, rect, doorPrev, paint)
        }
        if (doorNext !== SquareDoor.noDoor) {
            drawDoor(canvas, rect, doorNext, paint)
        }
    }

    // Red line along each linked side, drawn just inside the cell
    private fun drawWalls(canvas: Canvas, rect: Rect, paint: Paint) {
        // A cell with no extra flags cannot have a linked wall, because isDoorLinked also needs a
        // bit of extraFlags; returning here skips the loop and leaves the paint untouched.
        if (extraFlags == 0) return
        // The wall is one ninth of the cell height, and each line sits half a wall width inside
        // the edge so the stroke covers exactly the band from the edge inward; with a height of 45
        // the wall is 5 pixels and the top line is drawn at top + 2.5.
        val wallWidth = rect.height() / 9f
        // This overwrites the caller's paint colour and stroke width, so anything drawn with the
        // same paint afterwards must set them again.
        paint.color = Color.RED
        paint.strokeWidth = wallWidth
        for (door in SquareDoor.allDoorList()) {
            if (isDoorLinked(door)) {
                when (door) {
                    SquareDoor.doorUp -> {
                        val y = rect.top + wallWidth / 2f
                        canvas.drawLine(rect.left.toFloat(), y, rect.right.toFloat(), y, paint)
                    }
                    SquareDoor.doorDown -> {
                        val y = rect.bottom + -wallWidth / 2f
                        canvas.drawLine(rect.left.toFloat(), y, rect.right.toFloat(), y, paint)
                    }
                    SquareDoor.doorLeft -> {
                        val x = rect.left + wallWidth / 2f
                        canvas.drawLine(x, rect.top.toFloat(), x, rect.bottom.toFloat(), paint)
                    }
                    SquareDoor.doorRight -> {
                        val x = rect.right + -wallWidth / 2f
                        canvas.drawLine(x, rect.top.toFloat(), x, rect.bottom.toFloat(), paint)
                    }
                    else -> {}
                }
            }
        }
    }
    
    // overrides

    override fun layoutRect(collectionSize: Int, collectionMargin: Int, rect: Rect):
            Rect {
        // The square starts at the origin and is shifted by whole cells plus a single margin; with
        // size 30, margin 8, row 2 and column 3, the result is left 98, top 68, right 128, bottom
        // 98.
        rect.set(0, 0, collectionSize, collectionSize)
        rect.offset(
            column * collectionSize + collectionMargin,
            row * collectionSize + collectionMargin
        )
        return rect
    }

    override fun scaleRect(rect: Rect): Rect {
        // scaleRect is layoutRect with the fragment's current cell size and margin, so it reflects
        // any change to those values, unlike row and column.
        return layoutRect(PuzzleFragment.Companion.cellSize, PuzzleFragment.Companion.margin, rect)
    }

    override fun findCellByDoor(door: Door): Cell? {
        // Without a grid in the activity there is nothing to look up, so every door gives null.
        val gridFragment = PuzzleActivity2.grid ?: return null
        val targetRow: Int
        val targetColumn: Int
        // Every SquareDoor case either sets both targets or returns, so the getCellAt call below
        // always has a row and column.
        when (door as SquareDoor) {
            SquareDoor.doorLeft -> {
                targetRow = row
                targetColumn = column - 1
            }
            SquareDoor.doorUp -> {
                targetRow = row - 1
                targetColumn = column
            }
            SquareDoor.doorRight -> {
                targetRow = row
                targetColumn = column + 1
            }
            SquareDoor.doorDown -> {
                targetRow = row + 1
                targetColumn = column
            }
            SquareDoor.doorSelf -> return this
            SquareDoor.noDoor -> return null
        }
        // At a grid edge the target row or column can be -1 or one past the last, and what is
        // returned then depends on getCellAt.
        return gridFragment.getCellAt(targetRow, targetColumn)
    }

    override fun findDoorByCell(cell: Cell?): Door {
        if (cell == null) return SquareDoor.noDoor
        // The other cell is assumed to be a RectCell; any other Cell subclass fails this cast.
        val cell2 = cell as RectCell
        // Only row or column equality is tested, not distance, so a cell several columns away on
        // the same row still gives doorRight or doorLeft; for this cell at (2,3), a cell at (2,7)
        // gives doorRight and one at (4,5) gives noDoor.
        return when {
            cell2.row == row -> when {
                cell2.column == column -> SquareDoor.doorSelf
                cell2.column > column -> SquareDoor.doorRight
                else -> SquareDoor.doorLeft
            }
            cell2.column == column -> {
                if (cell2.row > row) SquareDoor.doorDown
                else SquareDoor.doorUp
            }
            else -> SquareDoor.noDoor
        }
    }

    override fun drawCellFrame(canvas: Canvas, cellrect: Rect, dm: CellKind?) {
        // THUMB is treated like no kind, so for both THUMB and null the cell's own type decides
        // what is drawn.
        val dmx = if (dm == CellKind.THUMB) null else dm
        val dmy = dmx ?: type

        val rectf = DrawPool.obtainRectF()
        rectf.set(cellrect)
        val cellWidth = rectf.width()
        val cellSolidPaint = DrawPool.obtainPaint()
        cellSolidPaint.style = Paint.Style.FILL
        val cellStrokePaint = DrawPool.obtainPaint()
        cellStrokePaint.style = Paint.Style.STROKE

        // Solid fill color
        val fillColor = if (dmy != null) {
            when (dmy) {
                // PICTURE and MOSAIC fill with the chain's line colour, and FLASH uses the marker
                // colour at colorIndex.
                CellKind.PICTURE, CellKind.MOSAIC -> Cell.companion.getLineColorAt(chainTag)
                CellKind.HIGHLIGHTED -> Cell.companion.getHighlightedBackgroundColor()
                CellKind.COMPLETE, CellKind.SINGLETON ->
                    Cell.companion.getCompleteBackgroundColor()
                CellKind.FLASH -> Cell.companion.getMarkerColors()[colorIndex]
                else -> Cell.companion.getNormalBackgroundColor()
            }
        } else Cell.companion.getNormalBackgroundColor()
        cellSolidPaint.color = fillColor
        cellSolidPaint.isAntiAlias = false
        canvas.drawRect(cellrect, cellSolidPaint)

        // Outline color
        val cellFrameColor = if (
            dmy == CellKind.COMPLETE ||
            dmy == CellKind.SINGLETON ||
            dmy == CellKind.PICTURE
        ) Cell.companion.getCompletedLineColor()
        else Cell.companion.getUncompletedLineColor()

        // Outline stroke
        if (dmy == null || dmy !in listOf(
                CellKind.MOSAIC, CellKind.PICTURE, CellKind.FLASH,  // none
                CellKind.COMPLETE, CellKind.SINGLETON               // solid fill
        )) {
            val rect = DrawPool.obtainRect()
            rect.set(cellrect)
            // Rect right and bottom are exclusive, so pulling them in by one keeps the hairline on
            // the cell's own last pixel column and row instead of the first ones of the next cell.
            rect.bottom--
            rect.right--

            cellStrokePaint.strokeWidth = 0f      // hairline
            cellStrokePaint.color = cellFrameColor
            cellStrokePaint.isAntiAlias = false
            canvas.drawRect(rect, cellStrokePaint)

            // The pooled Rect is only used for this outline, so it goes back to the pool at once.
            DrawPool.release(rect)
        }

        // Door links
        dmy?.let {
            when (dmy) {
                CellKind.HIGHLIGHTED,
                CellKind.COMPLETE,
                CellKind.THIN -> {
                    // With a cell 48 pixels wide, THIN links are 16 pixels thick and HIGHLIGHTED
                    // or COMPLETE links are 36; half of that, 8 or 18, is then used as the radius
                    // of the centre dot.
                    val doorDiameter =
                        if (dmy == CellKind.THIN) (1f / 3f) * cellWidth
                        else (cellWidth * 3f) / 4f
                    cellStrokePaint.color = Cell.companion.getLineColorAt(chainTag)
                    cellStrokePaint.strokeWidth = doorDiameter
                    cellStrokePaint.isAntiAlias = false
                    drawDoors(canvas, cellrect, cellStrokePaint)
                    // Grouped cells skip the dot and number here, because they get a badge further
                    // down instead.
                    if (!isGrouped) {
                        cellSolidPaint.color = Cell.companion.getLineColorAt(chainTag)
                        cellSolidPaint.isAntiAlias = true
                        val miniDoorDiameter = doorDiameter / 2f
                        if (isChainTail)
                        {
                            val textcolor: Int
                            // On a HIGHLIGHTED tail the circle keeps the chain colour and the
                            // number uses the border colour; on other kinds the circle turns white
                            // with black text.
                            if (dmy == CellKind.HIGHLIGHTED)
                                textcolor = Cell.companion.getBorderColorAt(chainTag)
                            else {
                                cellSolidPaint.color = Color.WHITE
                                textcolor = Color.BLACK
                            }
                            canvas.drawCircle(cellrect.exactCenterX(), cellrect.exactCenterY(),
                                miniDoorDiameter, cellSolidPaint)
                            // draw chain size
                            drawNumber(
                                cellrect.exactCenterX(), cellrect.exactCenterY(),
                                chainSize,
                                miniDoorDiameter * 1.50f, textcolor, canvas
                            )
                        } else {
                            // Dot unless doorNext is the door linked to doorPrev
                            if (doorNext !== doorPrev.link) {
                                canvas.drawCircle(cellrect.exactCenterX(),
                                    cellrect.exactCenterY(),
                                    miniDoorDiameter,
                                    cellSolidPaint)
                            }
                        }
                    }
                }
                else -> {}
            }

        }

        // Walls
        if (dmy == null || dmy !in listOf(
                CellKind.MOSAIC, CellKind.PICTURE, CellKind.FLASH
        )) {
            // Walls are drawn after the door links, so a wall stripe covers a link segment where
            // the two meet at an edge.
            cellStrokePaint.isAntiAlias = false
            drawWalls(canvas, cellrect, cellStrokePaint)
        }

        if (isGrouped && dmy != null) {
            when (dmy) {
                CellKind.COMPLETE -> {
                    // The plate covers three quarters of the cell and is inset by one eighth on
                    // each side; for a 48-pixel cell the plate is 36, the inset 6 and the number
                    // size 27.
                    val plateSize = (cellWidth * 3f) / 4f
                    val textSize = plateSize / 2f
                    // plate
                    val plateRect = DrawPool.obtainRectF()
                    val inset = (cellWidth - plateSize) / 2f
                    plateRect.set(cellrect)
                    plateRect.inset(inset, inset)
                    cellSolidPaint.color = Cell.companion.getLineColorAt(chainTag)
                    cellSolidPaint.isAntiAlias = false
                    canvas.drawRect(plateRect, cellSolidPaint)
                    drawNumber(
                        cellrect.exactCenterX(), cellrect.exactCenterY(),
                        groupSize,
                        textSize * 1.5f, Cell.companion.getBorderColorAt(chainTag), canvas
                    )
                    DrawPool.release(plateRect)
                }
                CellKind.SINGLETON -> {
                    val plateSize = (cellWidth * 3f) / 4f
                    val textSize = plateSize / 2f
                    // plate
                    val plateRect = DrawPool.obtainRectF()
                    // This plate starts from the float copy of the cell rect, while the COMPLETE
                    // branch uses the integer rect; both hold the same bounds.
                    plateRect.set(rectf)
                    val insetPlate = (cellWidth - plateSize) / 2f
                    plateRect.inset(insetPlate, insetPlate)
                    cellSolidPaint.color = Cell.companion.getLineColorAt(chainTag)
                    cellSolidPaint.isAntiAlias = false
                    canvas.drawRect(plateRect, cellSolidPaint)
                    // On a SINGLETON the group size is shown only while flashing is enabled, so
                    // otherwise only the plain plate is drawn.
                    if (Cell.companion.isFlashEnabled())
                        drawNumber(cellrect.exactCenterX(), cellrect.exactCenterY(), groupSize,
                            textSize * 1.50f, Cell.companion.getBorderColorAt(chainTag),
                            canvas)
                    DrawPool.release(plateRect)
                }
                CellKind.HIGHLIGHTED, CellKind.THIN -> {
                    // For a 48-pixel cell the ring centre radius is 18 and its thickness 4.8, so
                    // the outer circle has radius 20.4 and the inner 15.6; in FADED style the
                    // inner circle grows to 18, which leaves the ring half as thick.
                    val ringRadius = cellWidth * 0.375f
                    val ringthickness = cellWidth * 0.1f
                    val ringRadiusOuter = ringRadius + ringthickness / 2f
                    var ringRadiusInner = ringRadius - ringthickness / 2f
                    val textSize = ringRadius
                    // Ring and inner colours are chosen by minDepth, while the number's colour is
                    // chosen by chainTag.
                    val innerColor = Cell.companion.getLineColorAt(minDepth)
                    val ringColor = when (Cell.companion.getColorStyle()) {
                        PuzzleProgress.RingtoneType.MUTED -> Cell.companion.getMutedColor(minDepth)
                        PuzzleProgress.RingtoneType.FADED -> {
                            ringRadiusInner = ringRadius
                            Cell.companion.getFadedColor(minDepth)
                        }
                        PuzzleProgress.RingtoneType.BRIGHT -> { Cell.companion.getPaletteColorAt(minDepth) }
                    }
                    cellSolidPaint.isAntiAlias = true
                    // The ring is drawn as a full disc and the inner disc is painted over it,
                    // which leaves only the band between the two radii in ring colour.
                    cellSolidPaint.color = ringColor
                    // outer ring
                    canvas.drawCircle(
                        cellrect.exactCenterX(), cellrect.exactCenterY(),
                        ringRadiusOuter, cellSolidPaint
                    )
                    // inner circle
                    cellSolidPaint.color = innerColor
                    canvas.drawCircle(
                        cellrect.exactCenterX(), cellrect.exactCenterY(),
                        ringRadiusInner, cellSolidPaint
                    )

                    // draw text
                    drawNumber(cellrect.exactCenterX(), cellrect.exactCenterY(), groupSize,
                        textSize * 1.5f,
                        Cell.companion.getBorderColorAt(chainTag), canvas)
                }
                else -> {}
            }
        }

        // Image cell
        if (dmy == CellKind.MOSAIC) {
            // cell border frame
            // The 4 pixel stroke is centred on the cell edge, so half of it falls outside the
            // cell.
            cellStrokePaint.strokeWidth = 4f
            cellStrokePaint.color = Cell.companion.getMosaicLineColor()
            canvas.drawRect(cellrect, cellStrokePaint)
        }

        // Both paints and the float rect go back to the pool only at the end, because every
        // section above may use them.
        DrawPool.release(cellSolidPaint)
        DrawPool.release(cellStrokePaint)
        DrawPool.release(rectf)
    }

    override fun drawCell(canvas: Canvas, dm: CellKind?) {
        // drawCellFrame does not keep the rectangle, so it can be returned to the pool straight
        // after the call.
        val cellrect = DrawPool.obtainRect()
        drawCellFrame(canvas, scaleRect(cellrect), dm)
        DrawPool.release(cellrect)
    }


    // Unpacks three bytes of cell data
    override fun load(loader: PuzzleLoader) {
        val data = ByteArray(3)
        // Exactly three bytes are read for every cell, so the loader stays aligned with the next
        // cell's record.
        loader.feed(data)
        val rec1: Int = data[0].toInt() and 0xFF
        val rec2: Int = data[1].toInt() and 0xFF
        // The top five bits of the first byte become depth; for a first byte of 0xAB (171), depth
        // is 171 >>> 3 = 21.
        depth = (rec1 ushr 3) and 0x1F
        // The low three bits of the first byte move to bits 8 to 10 and the low three bits of the
        // second byte stay in bits 0 to 2; with 0xAB and 0x05 this gives 3 shl 8 or 5 = 773. The
        // other five bits of the second byte are not used.
        doorBits = ((rec1 and 7) shl 8).or (rec2 and 7)
        // The whole third byte is kept as extraFlags, whose bits are matched against each door's
        // bitmask in isDoorLinked.
        extraFlags = data[2].toInt() and 0xFF
    }

    override fun drawOutline(canvas: Canvas, cellrect: Rect, dm: CellKind) {
        when (dm) {
            CellKind.THUMB -> {
                // central plate plus a block toward doorNext and doorPrev
                if (!isChainClosed && !isGrouped) return
                // A quarter of the width is the unit: the central plate is inset by one unit on
                // each side, so it is two units square, and each side block is moved to touch one
                // edge while keeping that size; for a 40-pixel cell the plate spans 10 to 30 and
                // the up block spans rows 0 to 20.
                val plate = cellrect.width() / 4
                val targetRect = DrawPool.obtainRect()
                targetRect.set(cellrect)
                targetRect.inset(plate, plate)
                val cellPaint = DrawPool.obtainPaint()
                cellPaint.style = Paint.Style.FILL
                cellPaint.color = Cell.companion.getLineColorAt(chainTag)
                cellPaint.isAntiAlias = false
                cellPaint.isFilterBitmap = false
                canvas.drawRect(targetRect, cellPaint)
                // Side blocks are only added on a closed chain; a grouped cell on an open chain
                // gets just the central plate.
                if (isChainClosed)
                    for (d in SquareDoor.allDoorList()) {
                        if (d == doorNext || d == doorPrev) {
                            when (d) {
                                SquareDoor.doorUp -> {
                                    // up
                                    targetRect.offsetTo(
                                        cellrect.left + plate,
                                        cellrect.top
                                    )
                                }
                                SquareDoor.doorDown -> {
                                    // down
                                    targetRect.offsetTo(
                                        cellrect.left + plate,
                                        cellrect.top + plate * 2
                                    )
                                }
                                SquareDoor.doorLeft -> {
                                    // left
                                    targetRect.offsetTo(
                                        cellrect.left,
                                        cellrect.top + plate
                                    )
                                }
                                SquareDoor.doorRight -> {
                                    // right
                                    targetRect.offsetTo(
                                        cellrect.left + plate * 2, cellrect.top + plate
                                    )
                                }
                                else -> {
                                    // Doors that are not one of the four sides cannot be drawn as
                                    // a block, so they skip the draw and the loop moves to the
                                    // next door.
                                    continue
                                }
                            }
                            canvas.drawRect(targetRect, cellPaint)
                        }
                    }
                DrawPool.release(targetRect)
                DrawPool.release(cellPaint)
            }
            CellKind.PICTURE -> {
                // fill the whole cell
                val cellPaint = DrawPool.obtainPaint()
                cellPaint.style = Paint.Style.FILL
                cellPaint.color = Cell.companion.getLineColorAt(chainTag)
                cellPaint.isAntiAlias = false
                canvas.drawRect(cellrect, cellPaint)
                DrawPool.release(cellPaint)
            }
            else -> {}
        }
    }

    override fun isDoorLinked(door: Door): Boolean {
        val rectDoor = door as SquareDoor
        // A door counts as linked only when the door itself reports a link and the matching bit of
        // extraFlags is set; with extraFlags 0 no door of this cell is ever linked.
        return door.isLinked() && (extraFlags and rectDoor.bitmask()) != 0
    }

    /**
     * Index-to-door mapping is passed straight to SquareDoor, so cells and the door list share one
     * ordering.
     */
    override fun doorAt(index: Int) = SquareDoor.companion.doorAt(index)
}
