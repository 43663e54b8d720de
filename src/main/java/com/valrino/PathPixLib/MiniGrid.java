/*
 * Decodes one puzzle's cell values into a rows-by-cols grid and paints a thumbnail bitmap of it.
 * The constructor opens puzzle idx through PuzzleLoader and reads three bytes per cell in
 * row-major order. It keeps the top five bits of the first byte as that cell's value, then closes
 * the loader. render draws square cells coloured from the loader's colour table, or defers to
 * renderHex under HEX geometry, which draws hexagons through HexCell using a palette loaded into
 * Cell. Both return null if the puzzle could not be opened.
 */
package com.valrino.PathPixLib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import com.valrino.PathPixLib.door.HexCell;
import com.valrino.PathPixLib.door.HexLayout;
import com.valrino.PixLib.DrawPool;
import com.valrino.PixLib.TransformMatrix;
import com.valrino.logging.AppLog;

public final class MiniGrid {
    public static final Companion Companion = new Companion();
    private final PuzzleLoader loader;
    private final int rows;
    private final int cols;
    private final int[][] cells;
    /**
     * Set only when the loader opened the puzzle; while false, every cell stays 0 and both render
     * methods return null.
     */
    private boolean loaded;

    public MiniGrid(final int idx, final int rows, final int cols) {
        super();
        this.rows = rows;
        this.cols = cols;
        // Each row is allocated separately below, and new int arrays start at 0, so unread cells
        // hold 0.
        int[][] grid = new int[this.rows][];

        int count = grid.length;

        for (int i = 0; i < count; i++) {
            grid[i] = new int[this.cols];
        }

        this.cells = grid;
        this.loader = new PuzzleLoader();
        // On success the steps run in this order: parse, buildColors, one feed per cell, then
        // close.
        if (this.loader.open(this.rows, this.cols, idx)) {
            this.loaded = true;
            this.loader.parse();
            this.loader.buildColors();
            // One three-byte buffer is reused for every cell; only its first byte is used.
            byte[] bytes = new byte[3];
            switch (Geometry.getGeometry()) {
                case COOKIE: {
                    int pieceA = this.loader.getFirstCount();
                    int pieceB = this.loader.getSecondCount();
                    int row = 0;

                    for (int rowCount = this.rows; row < rowCount; ++row) {
                        int col = 0;

                        for (int colCount = this.cols; col < colCount; ++col) {
                            this.loader.feed(bytes);
                            // The byte is first widened to an unsigned value from 0 to 255, then
                            // its top five bits are kept, so values range from 0 to 31. For
                            // example, byte 0xB5 is 181, and 181 >> 3 is 22.
                            int cell = (255 & bytes[0]) >> 3 & 31;
                            // Under COOKIE, a value equal to getFirstCount is stored as
                            // getSecondCount, and other values are kept. For example, with counts
                            // 5 and 7, a cell read as 5 is stored as 7.
                            this.cells[row][col] = cell == pieceA ? pieceB : cell;
                        }
                    }
                    break;
                }
                case RECT:
                case HEX: {
                    int row = 0;

                    for (int rowCount = this.rows; row < rowCount; ++row) {
                        int col = 0;

                        for (int colCount = this.cols; col < colCount; ++col) {
                            this.loader.feed(bytes);
                            this.cells[row][col] = (255 & bytes[0]) >> 3 & 31;
                        }
                    }
                    break;
                }
                default:
                    // Geometries other than COOKIE, RECT and HEX are reported through
                    // AppLog.instance.die.
                    AppLog.instance.die("MiniGrid not implemented for geometry = " + Geometry.getGeometry());
            }

            this.loader.close();
        } else {
            // On failure the loader is not closed here, and loaded stays false.
            AppLog.instance.log("minigrid: can't read ppz file");
        }

    }

    public final Bitmap render(int cellSize) {
        // HEX is checked before loaded because renderHex makes its own loaded check.
        if (Geometry.getGeometry() == Geometry.HEX) {
            return this.renderHex(cellSize);
        } else if (!this.loaded) {
            return null;
        } else {
            Rect destRect = DrawPool.Companion.obtainRect();
            // The bitmap is cols times cellSize wide and rows times cellSize high. For example, 10
            // columns, 8 rows and cellSize 4 give 40 by 32. A cellSize of 0 gives a zero size,
            // which Bitmap.createBitmap rejects with an exception.
            destRect.set(0, 0, this.cols * cellSize, this.rows * cellSize);
            Bitmap bitmap = Bitmap.createBitmap(destRect.width(), destRect.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = DrawPool.Companion.obtainCanvas();
            canvas.setBitmap(bitmap);
            Rect cellRect = DrawPool.Companion.obtainRect();
            Paint paint = DrawPool.Companion.obtainPaint();
            paint.setStyle(Paint.Style.FILL);
            // Anti-aliasing is off so that neighbouring squares meet on whole pixels with no
            // blended seams.
            paint.setAntiAlias(false);
            int[] colors = this.loader.getColors();
            int row = 0;

            for (int rowCount = this.rows; row < rowCount; ++row) {
                int col = 0;

                for (int colCount = this.cols; col < colCount; ++col) {
                    int left = cellSize * col;
                    int top = cellSize * row;
                    cellRect.set(left, top, cellSize + left, cellSize + top);
                    // The cell value, from 0 to 31, indexes the loader's colour array directly.
                    paint.setColor(colors[this.cells[row][col]]);
                    canvas.drawRect(cellRect, paint);
                }
            }

            // The pooled rects, canvas and paint go back to DrawPool. The bitmap is not pooled and
            // belongs to the caller.
            DrawPool.Companion.releaseRect(destRect);
            DrawPool.Companion.releaseCanvas(canvas);
            DrawPool.Companion.releaseRect(cellRect);
            DrawPool.Companion.releasePaint(paint);
            return bitmap;
        }
    }

    public final Bitmap renderHex(int size) {
        if (!this.loaded) {
            return null;
        } else {
            int borderColor = Color.rgb(71, 53, 178);
            // The palette is taken from this grid's loader before any hex cell is drawn.
            Cell.companion.loadPalette(this.loader);
            Rect outRect = new Rect(0, 0, size, size);
            TransformMatrix m = new TransformMatrix();
            RectF cookieRect = new RectF(HexLayout.factory.rectFor(this.rows, this.cols, 56, 32, 0));
            // CENTER keeps the layout's aspect ratio and fits it inside the size-by-size square.
            // For example, a 560 by 280 layout with size 140 is scaled by the smaller ratio, 0.25,
            // to 140 by 70.
            m.setRectToRect(cookieRect, new RectF(outRect), Matrix.ScaleToFit.CENTER);
            Rect cookieTransformedRect = new Rect();
            cookieRect.round(cookieTransformedRect);
            Rect destRectClone = m.mapRect(new Rect(), cookieTransformedRect);
            // The mapped rect keeps its centring offset, so it is moved to the origin. This makes
            // the bitmap exactly as large as the scaled layout, not the full square.
            destRectClone.offsetTo(0, 0);
            Bitmap bitmap = Bitmap.createBitmap(destRectClone.width(), destRectClone.height(), Bitmap.Config.ARGB_8888);
            // Opaque black; the cells are drawn over it.
            bitmap.eraseColor(Color.BLACK);
            Canvas canvas = new Canvas(bitmap);
            float densityX = m.getScale();
            // Cells are laid out below with the same unscaled arguments used for the bounding
            // rect, and this canvas matrix scales them to fit the bitmap.
            TransformMatrix zoomm = new TransformMatrix(densityX);
            canvas.setMatrix(zoomm);
            int row = 0;

            for (int rowCount = this.rows; row < rowCount; ++row) {
                int col = 0;

                for (int colCount = this.cols; col < colCount; ++col) {
                    Rect destRect = HexCell.Companion.layoutRect(row, col, 56, 32, 0, new Rect());
                    HexCell.Companion.drawHexCell(canvas, destRect, this.cells[row][col], borderColor);
                }
            }

            return bitmap;
        }
    }

    public static final class Companion {
        private Companion() {
            super();
        }
    }
}
