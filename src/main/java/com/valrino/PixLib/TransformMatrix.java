package com.valrino.PixLib;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * TransformMatrix is a Matrix used only for uniform scaling and
 * translation (i.e. no rotating), with helpers for mapping points and rects.
 */
public final class TransformMatrix extends Matrix {

    /**
     * Companion holding the factory functions
     */
    public static final class TransformMatrixCompanion {

        private TransformMatrixCompanion () {
        }

        /**
         * Create a suitable scaling transform that will transform the source
         * RectF to fit within the bounds of the destination RectF and center it.
         */
        public TransformMatrix fromRectToRect (RectF src, RectF dst) {
            TransformMatrix retval = new TransformMatrix();
            // ScaleToFit.CENTER keeps the aspect ratio, so the resulting scale is uniform, as the
            // rest of this class assumes.
            retval.setRectToRect(src, dst, ScaleToFit.CENTER);
            return retval;
        }
    }
    public static final TransformMatrixCompanion Companion = new TransformMatrixCompanion();

    public TransformMatrix () {
        super();
    }
    public TransformMatrix (float scale) {
        super();
        // setScale replaces the whole matrix, so a new instance starts with no translation.
        setUniformScale(scale);
    }
    public TransformMatrix (Matrix src) {
        super(src);
    }

    /**
     * Extracts the translation from the matrix into trans. In addition to a
     * PointF being set, return value is the scaling.
     */
    public float extractTranslation (PointF trans) {
        // The pooled array must be released before returning. Only MSCALE_X is read, so the result
        // is the full zoom only while the matrix stays uniform with no rotation.
        float[] v = DrawPool.Companion.obtainFloats();
        getValues(v);
        trans.set(v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]);
        float scale = v[Matrix.MSCALE_X];
        DrawPool.Companion.release(v);
        return scale;
    }

    /**
     * Maps point src using this matrix and puts the result in dst.
     */
    public PointF mapPoint (PointF dst, PointF src) {
        PointF trans = DrawPool.Companion.obtainPoint();
        // dst and src may be the same object, because every argument is computed from src before
        // set runs. For example, scale 2, translation (10,5) and src (3,4) give (16,13).
        float scale = extractTranslation(trans);
        dst.set(
            (src.x * scale) + trans.x,
            (src.y * scale) + trans.y );
        DrawPool.Companion.release(trans);
        return dst;
    }

    /**
     * Maps rect src using this matrix and puts the result in dst.
     */
    public Rect mapRect (Rect dst, Rect src) {
        PointF trans = DrawPool.Companion.obtainPoint();
        float scale = extractTranslation(trans);
        // Each edge is rounded on its own, so the width can differ by one from round(width *
        // scale).
        dst.set(
            Math.round(src.left * scale + trans.x),
            Math.round(src.top * scale + trans.y),
            Math.round(src.right * scale + trans.x),
            Math.round(src.bottom * scale + trans.y) );
        DrawPool.Companion.release(trans);
        return dst;
    }

    /**
     * Resets the matrix, then sets a uniform scale of zero.
     */
    public void resetToZeroScale () {
        reset();
        setUniformScale(0);
    }

    /**
     * Sets the matrix to a uniform zoom.
     */
    public void setUniformScale (float scale) {
        // This overwrites any translation already in the matrix, not just the scale.
        setScale(scale, scale);
    }

    /**
     * Gets the current scaling.
     */
    public float getScale () {
        float[] v = DrawPool.Companion.obtainFloats();
        getValues(v);
        float scale = v[Matrix.MSCALE_X];
        DrawPool.Companion.release(v);
        return scale;
    }

    /**
     * Gets the translation of this matrix.
     */
    public PointF getTranslation (PointF trans) {
        float[] v = DrawPool.Companion.obtainFloats();
        getValues(v);
        trans.set(v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]);
        DrawPool.Companion.release(v);
        return trans;
    }

    /**
     * Maps point src using the inverse matrix and puts the result in
     * dst.
     */
    public PointF inverseMapPoint (PointF dst, PointF src) {
        PointF trans = DrawPool.Companion.obtainPoint();
        float scale = extractTranslation(trans);
        // This is the inverse of mapPoint. For example, scale 2, translation (10,5) and src
        // (16,13) give (3,4). A scale of 0 makes the results infinite or NaN.
        dst.set(
             (src.x - trans.x) / scale,
            (src.y - trans.y) / scale );
        DrawPool.Companion.release(trans);
        return dst;
    }

    /**
     * Maps rect src using the inverse matrix and puts the result in
     * dst.
     */
    public Rect inverseMapRect (Rect dst, Rect src) {
        PointF trans = DrawPool.Companion.obtainPoint();
        float scale = extractTranslation(trans);
        // A scale of 0 gives NaN or infinite values here, which Math.round turns into 0 or the int
        // limits.
        dst.set(
            Math.round((src.left - trans.x) / scale),
            Math.round((src.top - trans.y) / scale),
            Math.round((src.right - trans.x) / scale),
            Math.round((src.bottom - trans.y) / scale) );
        DrawPool.Companion.release(trans);
        return dst;
    }

    /**
     * Returns a formatted description of this matrix for debugging
     */
    @Override
    public String toString () {

        PointF trans = new PointF();
        float scale = extractTranslation(trans);

        return "[ scale= " + scale + "; translation= " + trans.x + ", " + trans.y + " ]";
    }
}
