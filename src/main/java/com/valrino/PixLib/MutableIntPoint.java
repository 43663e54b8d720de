package com.valrino.PixLib;

/**
 * MutableIntPoint is a mutable pair of int coordinates.
 */
public final class MutableIntPoint {

    /**
     * The x coordinate
     */
    private int x;
    public int getX () {
        return x;
    }
    public void setX (int x) {
        this.x = x;
    }

    /**
     * Set both values
     */
    public void set (int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Set both values from another point
     */
    public void setFrom (MutableIntPoint p) {
        // This copies by value, so later changes to p do not affect this point. Passing this point
        // itself is harmless, but a null p throws.
        x = p.x;
        y = p.y;
    }

    /**
     * The y coordinate
     */
    private int y;
    public int getY () {
        return y;
    }
    public void setY (int y) {
        this.y = y;
    }

    public MutableIntPoint () {
        super();
        set(0, 0);
    }
    public MutableIntPoint (int x, int y) {
        super();
        set(x, y);
    }

    /**
     * For debugging, this returns a string display
     */
    @Override
    public String toString () {
        return "(" + x + "," + y + ")";
    }
}
