/*
 * Lookup tables that map each Geometry ordinal to a small case number for switch statements. The
 * full map numbers all five constants from RECT through NONE as 1 to 5. The two shape maps list
 * only four constants, in the order RECT, BLOB, HEX, COOKIE, so NONE keeps the array default of 0
 * in them. Every array is sized from values().length, so any ordinal can index it without going
 * out of range.
 */
package com.valrino.PathPixLib;

// ordinal-to-case tables for switches over Geometry
public final class GeometrySwitchMap3 {
    public static final int[] fullGeometryMap = new int[Geometry.values().length];
    public static final int[] shapeGeometryMap;
    public static final int[] altShapeGeometryMap;

    static {
        fullGeometryMap[Geometry.RECT.ordinal()] = 1;
        fullGeometryMap[Geometry.HEX.ordinal()] = 2;
        fullGeometryMap[Geometry.COOKIE.ordinal()] = 3;
        fullGeometryMap[Geometry.BLOB.ordinal()] = 4;
        fullGeometryMap[Geometry.NONE.ordinal()] = 5;
        // Created after fullGeometryMap has been filled. Its order differs from the full map: BLOB
        // is 2 here but 4 there.
        shapeGeometryMap = new int[Geometry.values().length];
        shapeGeometryMap[Geometry.RECT.ordinal()] = 1;
        shapeGeometryMap[Geometry.BLOB.ordinal()] = 2;
        shapeGeometryMap[Geometry.HEX.ordinal()] = 3;
        shapeGeometryMap[Geometry.COOKIE.ordinal()] = 4;
        altShapeGeometryMap = new int[Geometry.values().length];
        altShapeGeometryMap[Geometry.RECT.ordinal()] = 1;
        altShapeGeometryMap[Geometry.BLOB.ordinal()] = 2;
        altShapeGeometryMap[Geometry.HEX.ordinal()] = 3;
        altShapeGeometryMap[Geometry.COOKIE.ordinal()] = 4;
    }
}
