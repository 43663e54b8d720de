/*
 * Image view that keeps a fixed aspect ratio by deriving one side from the other. The base side
 * and the ratio come from XML attributes, read once by the attribute-taking constructors. The
 * one-argument constructor leaves ratio 4 and base WIDTH. onMeasure either defers to the normal
 * ImageView pass or sets both dimensions itself.
 */
package com.valrino.PixLib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

/** Subclass to size according to ratio when a view's size changes */
public final class PropImageView extends ImageView
{
    /**
     * Width divided by height. Math.round of the derived side turns 4 and a width of 90 into a
     * height of 23.
     */
    private float aspectRatio = 4.0f;

    enum SizeBase { WIDTH, HEIGHT, NONE }
    private SizeBase base = SizeBase.WIDTH;

    public PropImageView(Context context) { super(context); }

    public PropImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        readAttributes(attrs);
    }

    public PropImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    private void readAttributes (AttributeSet attrs)
    {
        TypedArray array = getContext().obtainStyledAttributes(attrs, StyleIds.Styleable.PropSet);
        aspectRatio = array.getFloat(StyleIds.Styleable.PropSet_propAspectRatio, aspectRatio);
        // Values 1 to 3 pick the base. Any other value, including the default 0 when the attribute
        // is unset, keeps WIDTH.
        switch (array.getInt(StyleIds.Styleable.PropSet_propBase, 0)) {
          case 1:
            base = SizeBase.WIDTH; break;
          case 2:
            base = SizeBase.HEIGHT; break;
          case 3:
            base = SizeBase.NONE;
        }
        // The TypedArray is recycled once the values are copied into fields, so it must not be
        // read afterward.
        array.recycle();
    }

    /**
     * Derives the other dimension from the base dimension and the aspect ratio, unless both
     * dimensions are given exactly or the base is NONE.
     *
     * @param widthMeasureSpec     horizontal space requirements as imposed by the parent.
     * @param heightMeasureSpec    vertical space requirements as imposed by the parent.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Since && binds tighter than ||, base NONE skips all checks. The positive-size test sends
        // an exact 0 size through the ratio path.
        if (width > 0 && height > 0
            && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
            && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
            || base == SizeBase.NONE)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else switch (base) {
          case WIDTH: {
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                ViewGroup.LayoutParams params = getLayoutParams();
                // Under an unbounded width, a positive layout width is used, otherwise 100 pixels.
                // With 100 and ratio 4 the height becomes 25.
                width = params != null && params.width > 0 ? params.width : 100;
            }
            int idealHeight = Math.round(width/aspectRatio);
            // An UNSPECIFIED or zero height leaves the derived height uncapped. An EXACTLY or
            // AT_MOST height smaller than it replaces it.
            if (height > 0 && idealHeight > height && MeasureSpec.getMode(heightMeasureSpec)
                  != MeasureSpec.UNSPECIFIED) {
                idealHeight = height;
            }
            setMeasuredDimension(width, idealHeight);
            break;
          }
          case HEIGHT: {
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                ViewGroup.LayoutParams params = getLayoutParams();
                // Under an unbounded height, a positive layout height is used, otherwise 100
                // pixels. With ratio 4 this gives a width of 400.
                height = params != null && params.height > 0 ? params.height : 100;
            }
            int idealWidth = Math.round(height*aspectRatio);
            if (width > 0 && idealWidth > width && MeasureSpec.getMode(widthMeasureSpec)
                  != MeasureSpec.UNSPECIFIED) {
                // The width is capped only by a positive, bounded width spec. Example: a derived
                // width of 400 under AT_MOST 300 becomes 300.
                idealWidth = width;
            }
            setMeasuredDimension(idealWidth, height);
          }
        }
    }
}

/* End PropImageView.java */
