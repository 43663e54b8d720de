/*
 * Image button that derives one side from the other by an aspect ratio. The driving side is picked
 * by an XML attribute read in the attribute-taking constructors. Measuring falls back to the
 * normal ImageButton pass when both specs are exact and positive, or when the base is NONE.
 * Otherwise it fixes the base side and computes the other.
 */
package com.valrino.PixLib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageButton;

/** Subclass to size according to ratio when a view's size changes */
public final class PropImageButton extends ImageButton
{
    /**
     * Width divided by height. The default 4 makes a 120-pixel-wide button 30 pixels tall.
     */
    private float aspectRatio = 4.0f;

    enum SizeBase { WIDTH, HEIGHT, NONE }
    private SizeBase base = SizeBase.WIDTH;

    public PropImageButton(Context context) { super(context); }

    public PropImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        readAttributes(attrs);
    }

    public PropImageButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    private void readAttributes (AttributeSet attrs)
    {
        TypedArray array = getContext().obtainStyledAttributes(attrs, StyleIds.Styleable.PropSet);
        aspectRatio = array.getFloat(StyleIds.Styleable.PropSet_propAspectRatio, aspectRatio);
        // Values 1 to 3 pick the base. Any other value, including the default 0, keeps WIDTH.
        switch (array.getInt(StyleIds.Styleable.PropSet_propBase, 0)) {
          case 1:
            base = SizeBase.WIDTH; break;
          case 2:
            base = SizeBase.HEIGHT; break;
          case 3:
            base = SizeBase.NONE;
        }
        array.recycle();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Both sizes must also be positive, so an exact spec of size 0 on either side goes through
        // the ratio path instead.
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
                // A positive layout width is used when unbounded. Otherwise it falls back to 100
                // pixels, since wrap_content and match_parent are negative.
                width = params != null && params.width > 0 ? params.width : 100;
            }
            int idealHeight = Math.round(width/aspectRatio);
            // A height of 0 never caps. Example: width 120 and ratio 4 give 30, which is capped to
            // 20 under an AT_MOST height of 20.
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
                height = params != null && params.height > 0 ? params.height : 100;
            }
            // Example: height 50 and ratio 4 give a width of 200. That is kept under an
            // UNSPECIFIED or zero width and capped to a smaller positive bounded width.
            int idealWidth = Math.round(height*aspectRatio);
            if (width > 0 && idealWidth > width && MeasureSpec.getMode(widthMeasureSpec)
                  != MeasureSpec.UNSPECIFIED) {
                idealWidth = width;
            }
            setMeasuredDimension(idealWidth, height);
          }
        }
    }
}

/* End PropImageButton.java */
