package com.valrino.PixLib;

import android.graphics.Color;

/**
 * ColorPalette is a bunch of useful constants and functions for color
 * manipulation. It extends android.graphics.Color.
 */
public final class ColorPalette extends android.graphics.Color {

    /**
     * Companion holding the color helper functions
     */
    public static final class ColorPaletteCompanion {

        private ColorPaletteCompanion () {
        }

        /**
         * Blue tint constant
         */
        public int getBlueTint () {
            return ColorPalette.getBlueTint();
        }

        /**
         * Use this rather than 'rgb' because it does rounding
         */
        public int rgb (float red, float green, float blue) {
            // Each channel is rounded to the nearest int, not truncated, and is on the 0 to 255
            // scale. For example 127.6 becomes 128, where a cast would give 127.
            int r = Math.round(red);
            int g = Math.round(green);
            int b = Math.round(blue);
            return Color.rgb(r, g, b);
        }

        /**
         * Use this rather than 'argb' because it does rounding
         */
        public int argb (float red, float green, float blue, float alpha) {
            // Unlike rgb, the inputs here are fractions from 0 to 1, scaled by 255. For example
            // 0.5 becomes round(127.5) = 128. Alpha comes last here but first in Color.argb.
            int r = Math.round(red * 255);
            int g = Math.round(green * 255);
            int b = Math.round(blue * 255);
            int a = Math.round(alpha * 255);
            return Color.argb(a, r, g, b);
        }

        /**
         * Returns a color copy with the given transparency in the
         * range 0 (transparent) to 255 (opaque).
         */
        public int withAlpha (int color, int alpha) {
            // The red, green and blue of color are kept and only its alpha is replaced.
            return Color.argb(alpha, red(color), green(color), blue(color));
        }

        /**
         * Measures the distance between two colors
         */
        public int colorDistance (int color1, int color2) {
            // Sums the per-channel differences and ignores alpha, so the result runs from 0 to
            // 765. For example, white against black gives 255 * 3 = 765.
            int distRed = Math.abs(Color.red(color2) - Color.red(color1));
            int distGreen = Math.abs(Color.green(color2) - Color.green(color1));
            int distBlue = Math.abs(Color.blue(color2) - Color.blue(color1));
            return distRed + distGreen + distBlue;
        }
    }
    public static final ColorPaletteCompanion Companion = new ColorPaletteCompanion();

    /**
     * Blue tint constant
     */
    private static final int BLUE_TINT = Color.argb(255, 204, 204, 255);
    public static final int getBlueTint () {
        return BLUE_TINT;
    }

    private static final int RED_TINT = Color.argb(255, 255, 204, 204);
    private static final int OVERLAY_COLOR = Color.argb(0x99, 0xFF, 0xFF, 0xFF);

}
