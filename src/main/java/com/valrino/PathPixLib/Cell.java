/*
 * Holds one grid cell's puzzle state. This is the line (PPath) it belongs to, the doors through
 * which that line enters and leaves, packed neighbour door indices, a marker color index and, on
 * the ends of a pre-placed line, that line's length. Subclasses supply the geometry: door lookup,
 * layout and drawing. setColorIndex, setChain and the door setters each call notifyChanged, which
 * stamps a new id and queues a redraw through TileManager. The static companion holds colors
 * shared by all cells. loadPlay copies background and line colors from the activity layout once.
 * loadPalette derives border, text and fill colors from the puzzle palette, and the get*At lookups
 * read them with range-checked fallbacks.
 */
package com.valrino.PathPixLib;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.valrino.PathPixLib.tiles.TileManager;
import com.valrino.PixLib.ColorPalette;
import com.valrino.PixLib.DrawPool;

import java.util.Arrays;

public abstract class Cell {

    private final int index;
    private int depth;
    /**
     * Packs neighbour door indices plus one: bits 0-7 for the previous neighbour, bits 8-15 for
     * the next, so a zero byte asks doorAt for index -1.
     */
    private int doorBits;
    private int extraFlags;
    private Door doorNext;
    private Door doorPrev;
    private int colorIndex;
    /**
     * Stays -1 until computeDepth copies depth into it on the two end cells of a group.
     */
    private int minDepth;
    /**
     * Cell count of the pre-placed line, set by computeDepth on its two ends; 0 means not grouped
     * and above 1 means multi-cell.
     */
    private int groupSize;

    /**
     * Id from the last notifyChanged; the previous value goes with each redraw request.
     */
    private long lastChange;

    private PPath chain;

    public Cell(int ix){
        index = ix;
        minDepth = -1;
    }

    public final int getIndex() { return index;  }

    public final int getGroupSize(){ return groupSize;}

    public final int getMinDepth(){ return minDepth;}

    protected final int getDoorBits() { return doorBits;}

    protected final void setDoorBits(int doorB){ doorBits = doorB;}

    protected final int getExtraFlags() { return extraFlags;}

    protected final void setExtraFlags(int flags){ extraFlags = flags;}

    /**
     * The change is announced first, even when the index ends up the same. Out-of-range values
     * clamp: -2 becomes 0, and 5, past the three marker colors, becomes 1.
     */
    public final void setColorIndex(int ci){
        notifyChanged();
        if (ci < 0)
            ci = 0;
        else if ( ci >= markerColors.length)
            ci = 1;
        colorIndex = ci;
    }


    public final int getColorIndex(){ return colorIndex;}

    protected final void setDepth(int d){depth = d;}

    protected final int getDepth() { return depth;}

    public final PPath getChain() { return chain; }


    public final boolean isGrouped(){ return groupSize > 0;}

    public final boolean isMultiGroup(){ return groupSize > 1;}

    public final boolean isChainClosed(){
        return chain != null && chain.isComplete();
    }

    /**
     * With no chain or a one-cell chain this is true. Otherwise the line's two doors must match
     * the cell's two neighbour doors in either order. When the next door is the empty
     * Geometry.getDoor(), the previous door need only be one of the two neighbours.
     */
    public final boolean isDoorsConnected() {
        if ( chain != null ){
            if ( chain.getLength() <= 1 ){
                return true;
            }
            if ( getDoorNext().equals(Geometry.getDoor())){
                return getDoorPrev().equals(getPrevNeighbor()) || getDoorPrev().equals(getNextNeighbor());
            }else if ( getDoorNext().equals(getPrevNeighbor()) && getDoorPrev().equals(getNextNeighbor())){
                return true;
            }else if ( getDoorNext().equals(getNextNeighbor()) && getDoorPrev().equals(getPrevNeighbor())){
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Only an ungrouped cell at the tail of a line longer than one cell qualifies.
     */
    private boolean isConnectable() {
        return (!isGrouped()) && (getChainSize() > 1) && isChainTail();
    }

    /**
     * Besides the connectable case, a grouped cell is removable when its chain's total length
     * exceeds 1 and either the chain has one cell or it is complete. A cell with no chain never
     * is.
     */
    public final boolean isRemovable(){
        if (isConnectable() )
            return true;
        if (chain != null) {
            if (isGrouped() && chain.getTotalLength() > 1) {
                if (getChainSize() == 1)
                    return true;
                if (chain.isComplete())
                    return true;
            }
            return false;
        }
        return false;
    }

    public final boolean isBlocked(){
        return !isRemovable();
    }

    public final int getChainTag(){
        return chain != null ? chain.getColor() : 0;
    }

    public final Door getDoorNext() {
        return doorNext;
    }

    public final Door getDoorPrev() {
        return doorPrev;
    }

    public final Cell getPrevDoorCell() {
        return findCellByDoor(getDoorPrev());
    }

    public final Cell getNextDoorCell() {
        return findCellByDoor(getDoorNext());
    }

    /**
     * A marker color above 0 wins over the chain's display mode; no chain, or a null mode, gives
     * EMPTY.
     */
    public final CellKind getType(){
        if (colorIndex > 0)
            return CellKind.FLASH;
        if (chain != null) {
            CellKind kind = chain.getDisplayMode();
            if (kind != null)
                return kind;
        }
        return CellKind.EMPTY;
    }

    /**
     * Example: doorBits 0x0203 gives doorAt(2) here and doorAt(1) for the next neighbour.
     */
    public final Door getPrevNeighbor(){
        return doorAt((doorBits & 0x000000FF)-1);
    }

    public final Door getNextNeighbor(){
        return doorAt(((doorBits & 0x0000FF00)>>8)-1);
    }

    public abstract Door doorAt(int ix);

    public abstract int getDoorCount();

    @Override
    public String toString(){
        return "("+index+")";

    }

    public final int getChainSize(){
        return chain != null ? chain.getLength() : 0;
    }

    public final boolean isChainTail(){
        return chain != null && chain.isTail(this);
    }

    /**
     * The old stamp is read before the new id replaces it, so queueDrawAll receives the previous
     * change's id.
     */
    public final void notifyChanged(){
        long t = lastChange;
        lastChange = PuzzleActivity.Companion.getNextId();
        TileManager.instance.queueDrawAll(this,t);
    }

    public abstract Door findDoorByCell(Cell cell);


    public abstract Cell findCellByDoor(Door door);

    public abstract void load(PuzzleLoader ppz);

    /**
     * Clearing the chain also resets both doors, so that path announces the change twice.
     */
    public final void setChain(PPath path){
        chain = path;
        if (chain == null)
            resetDoors();
        notifyChanged();
    }

    /**
     * Geometry.getDoor() is the value the other methods compare against to mean no door.
     */
    public final void resetDoors(){
        doorNext = Geometry.getDoor();
        doorPrev = Geometry.getDoor();
        notifyChanged();
    }

    public final void setDoorNext(Door d) {
        doorNext = d;
        notifyChanged();
    }

    public final void setDoorPrev(Door d) {
        doorPrev = d;
        notifyChanged();
    }

    /**
     * The Paint comes from DrawPool and must be released after drawing. The text shifts left by 2%
     * of its size and its baseline sits 37% of the size below cy; at size 40 it draws at cx-0.8,
     * cy+14.8.
     */
    public final void drawNumber( float cx, float cy, int number, float textsize, int color, Canvas c) {
        Paint paint = DrawPool.Companion.obtainPaint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(0);
        paint.setTypeface(Typeface.DEFAULT);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(color);
        paint.setTextSize(textsize);

        c.drawText(String.valueOf(number),cx-(textsize*0.02f),cy+(textsize*0.37f),paint);

        DrawPool.Companion.releasePaint(paint);

    }

    /**
     * Walks the line starting at this open end and stores its length
     * on both end cells.
     */
    public final void computeDepth() {
        // A cell that already has a group size is not walked again.
        if (isGrouped()) {
            return;
        }
        Cell cellCur = this;

        int pix = 1;
        Door prev = getPrevNeighbor();
        Door next = getNextNeighbor();
        // A walk starts only at an end. With no previous neighbour it leaves through the next,
        // with only a previous one it leaves through that, and a cell with both neighbours
        // returns.
        Door door = prev;
        if ( prev == Geometry.getDoor() ){
            door = next;
        }
        else if ( next != Geometry.getDoor() ){
            return;
        }
        // Depth 0 stops here, leaving minDepth and groupSize as they were.
        if (depth == 0)
            return;

        Cell nextCell = findCellByDoor(door);

        // door.getLink() is the door on the new cell that points back. The walk leaves through the
        // other neighbour and stops when no cell lies beyond. A three-cell line gives pix 3.
        while ( nextCell != null ){
            pix += 1;

            prev = nextCell.getPrevNeighbor();
            if ( prev.equals(door.getLink()) )
                door = nextCell.getNextNeighbor();
            else
                door = prev;
            cellCur = nextCell;
            nextCell = nextCell.findCellByDoor(door);
        }
        // Only the starting cell and the last cell reached receive depth and size; middle cells
        // keep theirs.
        minDepth = depth;
        cellCur.minDepth = cellCur.depth;
        groupSize = pix;
        cellCur.groupSize = pix;
    }


    public abstract void drawOutline(Canvas c, Rect rect, CellKind style);

    public abstract boolean isDoorLinked(Door d);

    public abstract void drawCellFrame(Canvas c, Rect r, CellKind style);

    public abstract void drawCell(Canvas c, CellKind style);

    public abstract Rect layoutRect(int x, int y, Rect r);

    public abstract Rect scaleRect(Rect r);

    /**
     * Static color lookups and settings shared by all cells, reached through the single
     * Cell.companion instance.
     */
    public static final class CellCompanion {
        private CellCompanion(){}

        public final int getPaletteColorAt(int pix) {
            // The bound stops one short of the end, so every index from 17 up, and any negative
            // one, returns the last entry.
            if (pix >= 0 && pix < paletteColors.length - 1)
                return paletteColors[pix];
            return paletteColors[paletteColors.length - 1];
        }

        /**
         * Counts index 0, which means no marker, so it returns 3.
         */
        public final int getMarkerCount() {
            return getMarkerColors().length;
        }

        public final PuzzleProgress.RingtoneType getColorStyle() {
            return colorStyle;
        }

        public final void setColorStyle(PuzzleProgress.RingtoneType rt) {
            colorStyle = rt;
        }

        public final int[] getMarkerColors() {
            return markerColors;
        }

        public final int getFillColorAt(int pix) {
            if (pix >= 0 && pix < fillColors.length)
                return fillColors[pix];
            // Out-of-range indices, and any index before loadPalette, use the uncompleted line color.
            return getUncompletedLineColor();
        }

        /**
         * Falls back to white for out-of-range indices, which is every index before loadPalette
         * runs.
         */
        public final int getTextColorAt(int pix) {
            if (pix >= 0 && pix < textColors.length)
                return textColors[pix];
            return Color.WHITE;
        }

        public final int getUncompletedLineColor() {
            return uncompletedLineColor;
        }

        public final void setUncompletedLineColor(int color) {
            uncompletedLineColor  = color;
        }

        public final int getCompletedLineColor() {
            return completedLineColor;
        }

        public final void setCompletedLineColor(int color) {
            completedLineColor = color;
        }

        public final int getMosaicLineColor() {
            return mosaicLineColor;
        }

        public final void setMosaicLineColor(int color) {
            mosaicLineColor = color;

        }

        public final int getHighlightedBackgroundColor() {
            return highlightedBackgroundColor;
        }

        public final void setHighlightedBackgroundColor(int color) {
            highlightedBackgroundColor = color;
        }

        public final int getCompleteBackgroundColor() {
            return completeBackgroundColor;
        }

        public final void setCompleteBackgroundColor(int color) {
            completeBackgroundColor  = color;
        }

        public final int getNormalBackgroundColor() {
            return normalBackgroundColor;
        }

        public final void setNormalBackgroundColor(int color) {
            normalBackgroundColor = color;
        }

        public final void loadPlay(PuzzleActivity2 play) {
            // Loads only once. A nonzero normal background marks the colors as already set from the
            // layout.
            if (getNormalBackgroundColor() != 0 ){
                return;
            }
            PuzzleActivity2.LayoutData layoutData = play.getLayoutData();
            setNormalBackgroundColor(layoutData.getCellNormalBG());
            setHighlightedBackgroundColor( layoutData.getCellHighlightedBG());
            setCompleteBackgroundColor(layoutData.getCellCompleteBG());
            setUncompletedLineColor(layoutData.getCellUncompletedLineColor());
            setCompletedLineColor( layoutData.getCellCompletedLineColor());
            setMosaicLineColor( layoutData.getCellMosaicLineColor());
            // Each load also turns flash off and takes the ring style from DefaultPuzzleProgress's
            // ringtone.
            setFlashEnabled(false);
            setColorStyle(DefaultPuzzleProgress.instance.getRingtone());
        }

        public final boolean isFlashEnabled() {
            return flashEnabled;
        }

        public final void setFlashEnabled(boolean b) {
            flashEnabled = b;
        }

        /**
         * Builds three colors for each palette entry. The border is white on dark colors and black
         * otherwise. The text color lightens dark colors and darkens light ones. The fill is the
         * original color at alpha 204. The new arrays replace the static ones only after every
         * entry is computed.
         */
        public final void loadPalette(PuzzleLoader PPZ) {
            int[] palette = PPZ.getColors();

            // lineColors keeps an exact copy of the palette for getLineColorAt.
            lineColors = Arrays.copyOf(palette, palette.length);
            int len = palette.length;
            int[] borderColors = new int[len];
            int[] textColors = new int[len];
            int[] fillColors = new int[len];

            for (int i = 0, end = palette.length; i < end; i++) {
                int c = palette[i];
                float r, g, b;
                r = Color.red(c);
                g = Color.green(c);
                b = Color.blue(c);
                // isDark means 0.30R+0.59G+0.11B on the 0..255 scale is below 140; isVeryDark
                // needs R+G+B below 110.
                boolean isDark = (r * 30.0 + g * 59.0 + b * 11.0) / 100 < 140;
                boolean isVeryDark = r + g + b < 110;
                r /= 255;
                g /= 255;
                b /= 255;
                // Example: (20,10,0) is very dark. Doubling gives about 0.157, 0.078, 0, and their
                // sum 0.235 is scaled by 0.4/0.235 to about 0.267, 0.133, 0.
                if (isVeryDark) {
                    borderColors[i] = Color.WHITE;
                    r = Math.min(r * 2, 1.0f);
                    g = Math.min(g * 2, 1.0f);
                    b = Math.min(b * 2, 1.0f);
                    float s = r + g + b;
                    // lift very dark colors to a minimum brightness
                    if (s < 0.4f && s > 0) {
                        s = 0.4f / s;
                        r = r * s;
                        b = b * s;
                        g = g * s;
                    } else if (s == 0.0f) {
                        r = 0.15f;
                        b = r;
                        g = b;
                    }
                } else if (isDark) {
                    borderColors[i] = Color.WHITE;
                    r = Math.min(r * 1.6f, 1.0f);
                    g = Math.min(g * 1.6f, 1.0f);
                    b = Math.min(b * 1.6f, 1.0f);
                }
                else {
                    // Example: (200,200,200) has weighted brightness 200, so it is neither dark
                    // case; times 0.8 gives about 160 per channel.
                    borderColors[i] = Color.BLACK;
                    r *= 0.8f;
                    g *= 0.8f;
                    b *= 0.8f;
                }
                // Near-white results, every channel above 0.77, are made 10% brighter, capped at
                // 1.
                if (r > 0.77f && g > 0.77f && b > 0.77f) {
                    r = Math.min(r * 1.1f, 1.0f);
                    g = Math.min(g * 1.1f, 1.0f);
                    b = Math.min(b * 1.1f, 1.0f);
                }
                textColors[i] = ColorPalette.Companion.argb(r, g, b, 1);
                fillColors[i] = Color.argb(204, Color.red(c), Color.green(c), Color.blue(c));
            }
            // The Cell. prefix is needed because the local arrays shadow these static fields.
            Cell.borderColors = borderColors;
            Cell.textColors = textColors;
            Cell.fillColors = fillColors;

        }

        /**
         * White for any index before loadPalette, while lineColors is empty.
         */
        public final int getLineColorAt(int pix) {
            if (pix >= 0 && pix < lineColors.length)
                return lineColors[pix];
            return Color.WHITE;
        }

        public final int getBorderColorAt(int pix) {
            // Black outside the loaded range.
            return 0<=pix && pix < borderColors.length ? borderColors[pix] : Color.BLACK;
        }

        /**
         * Grey of the line color's weighted brightness 0.30R+0.59G+0.11B, as loadPalette weighs it.
         */
        public final int getLuminance(int pix) {
            int c = getLineColorAt(pix);
            int l = (Color.red(c) * 30 + Color.green(c) * 59 + Color.blue(c) * 11) / 100;
            return Color.rgb(l, l, l);
        }

        /**
         * Grey of the line color's saturation, (max - min) / max on the 0..255 scale.
         */
        public final int getSaturation(int pix) {
            int c = getLineColorAt(pix);
            int max = Math.max(Color.red(c), Math.max(Color.green(c), Color.blue(c)));
            int min = Math.min(Color.red(c), Math.min(Color.green(c), Color.blue(c)));
            // Black (max 0) yields 0 instead of dividing by zero. Example: (200,100,50) gives
            // 150*255/200 = 191.
            int s = max == 0 ? 0 : (max - min) * 255 / max;
            return Color.rgb(s, s, s);
        }

        /**
         * MUTED ring: the line color halfway toward its luminance grey.
         */
        public final int getMutedColor(int pix) {
            int c = getLineColorAt(pix);
            // Example: (200,100,50) has integer luminance 124, giving (162,112,87).
            int l = Color.red(getLuminance(pix));
            return Color.rgb((Color.red(c) + l) / 2, (Color.green(c) + l) / 2, (Color.blue(c) + l) / 2);
        }

        /**
         * FADED ring: the line color at half opacity.
         */
        public final int getFadedColor(int pix) {
            return ColorPalette.Companion.withAlpha(getLineColorAt(pix), 128);
        }


    }



    public enum CellKind {
        EMPTY,
        SINGLETON,
        THIN,
        HIGHLIGHTED,
        COMPLETE,
        FLASH,
        MOSAIC,
        PICTURE,
        THUMB
    }

    /**
     * Index 0 is no marker. setColorIndex clamps into this table, and getType shows any index
     * above 0 as FLASH.
     */
    private static  final int[] markerColors = new int[]{ 0, 0xffff00ff, 0xff00ff00 };
    public static final Cell.CellCompanion companion = new Cell.CellCompanion();
    /**
     * FADED until loadPlay takes the progress ringtone.
     */
    private static  PuzzleProgress.RingtoneType colorStyle = PuzzleProgress.RingtoneType.FADED;
    /**
     * These six stay 0 until loadPlay copies them from the layout.
     */
    private  static  int     uncompletedLineColor;
    private  static  int     completedLineColor;
    private  static  int     mosaicLineColor;
    private  static  int     highlightedBackgroundColor;
    private  static  int     completeBackgroundColor;
    private  static  int     normalBackgroundColor;
    /**
     * Fixed 18-entry table for getPaletteColorAt, whose out-of-range lookups take its last entry.
     */
    private static  final int[]   paletteColors;
    /**
     * Empty until loadPalette, so their getters return fallback colors before then.
     */
    private static int[]        lineColors = new int[0];
    private static int[]        borderColors = new int[0];
    private static int[]        textColors = new int[0];
    private static int[]        fillColors = new int[0];
    private static boolean      flashEnabled;


    static{
        uncompletedLineColor = 0;
        completedLineColor = 0;
        mosaicLineColor = 0;
        highlightedBackgroundColor = 0;
        completeBackgroundColor = 0;
        normalBackgroundColor = 0;

        paletteColors = new int[] {
                ColorPalette.Companion.argb(0.0F, 1.0F, 0.0F, 1.0F),
                ColorPalette.Companion.argb(0.8F, 0.0F, 0.0F, 1.0F),
                ColorPalette.Companion.argb(0.0F, 0.7F, 0.0F, 1.0F),
                ColorPalette.Companion.argb(1.0F, 0.4F, 0.0F, 1.0F),
                ColorPalette.Companion.argb(1.0F, 1.0F, 0.2F, 1.0F),
                ColorPalette.Companion.argb(0.2F, 1.0F, 1.0F, 1.0F),
                ColorPalette.Companion.argb(0.3F, 0.3F, 1.0F, 1.0F),
                ColorPalette.Companion.argb(0.5F, 1.0F, 0.5F, 1.0F),
                ColorPalette.Companion.argb(1.0F, 0.56078434F, 0.6901961F, 1.0F),
                ColorPalette.Companion.argb(0.52156866F, 0.0F, 0.73333335F, 1.0F),
                ColorPalette.Companion.argb(0.8F, 0.4F, 1.0F, 1.0F),
                ColorPalette.Companion.argb(0.0F, 0.5F, 0.5F, 1.0F),
                ColorPalette.Companion.argb(0.5F, 0.5F, 0.0F, 1.0F),
                ColorPalette.Companion.argb(0.45F, 0.0F, 0.0F, 1.0F),
                ColorPalette.Companion.argb(0.0F, 0.0F, 0.0F, 1.0F),
                ColorPalette.Companion.argb(1.0F, 1.0F, 1.0F, 1.0F),
                ColorPalette.Companion.argb(0.0F, 1.0F, 0.0F, 1.0F),
                ColorPalette.Companion.argb(0.5F, 0.5F, 0.5F, 1.0F)};
        flashEnabled= false;
    }

}
