/*
 * Text view that derives one side from the other by an aspect ratio, then scales its text to the
 * measured height. The ratio, the text ratio and the driving side come from XML attributes, read
 * once in the attribute-taking constructors. Without attributes the text ratio stays 0 and the
 * text size is never changed. Sizing and text scaling share one onMeasure pass, so the text
 * follows every remeasure.
 */
package com.valrino.PixLib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

/** Text view that sizes itself by an aspect ratio and scales its text to its height */
public final class PropTextView extends TextView
{
    /**
     * Width divided by height. The default 4 turns a width of 200 into a height of 50.
     */
    private float aspectRatio = 4.0f;

    /**
     * Defaults to 0, so the text is scaled only when the attribute gives a positive value.
     */
    private float textRatio;

    enum SizeBase { WIDTH, HEIGHT, NONE }
    private SizeBase base = SizeBase.WIDTH;

    public PropTextView(Context context) { super(context); }

    public PropTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        readAttributes(attrs);
    }

    public PropTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    private void readAttributes (AttributeSet attrs)
    {
        TypedArray array = getContext().obtainStyledAttributes(attrs, StyleIds.Styleable.PropSet);
        aspectRatio = array.getFloat(StyleIds.Styleable.PropSet_propAspectRatio, aspectRatio);
        textRatio = array.getFloat(StyleIds.Styleable.PropSet_propTextRatio, textRatio);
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

    /**
     * Derives the other dimension from the base dimension and the aspect ratio, unless both
     * dimensions are given exactly or the base is NONE, then scales the text to the height.
     *
     * @param widthMeasureSpec     horizontal space requirements as imposed by the parent.
     * @param heightMeasureSpec    vertical space requirements as imposed by the parent.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Since && binds tighter than ||, base NONE alone takes the normal TextView measure. An
        // exact spec of size 0 goes through the ratio path.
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
                // Under an unbounded width, a positive layout width is used, otherwise 100 pixels,
                // since wrap_content and match_parent are negative.
                width = params != null && params.width > 0 ? params.width : 100;
            }
            int idealHeight = Math.round(width/aspectRatio);
            // Only a positive, bounded height caps the result. Example: width 200 and ratio 4 give
            // 50, capped to 40 under AT_MOST 40.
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
                // pixels.
                height = params != null && params.height > 0 ? params.height : 100;
            }
            int idealWidth = Math.round(height*aspectRatio);
            if (width > 0 && idealWidth > width && MeasureSpec.getMode(widthMeasureSpec)
                  != MeasureSpec.UNSPECIFIED) {
                // Example: height 30 and ratio 4 give 120, capped to 100 under a bounded width of
                // 100.
                idealWidth = width;
            }
            setMeasuredDimension(idealWidth, height);
          }
        }

        if (textRatio > 0)
        {
            // Uses the height just set by either branch or by the normal measure. A height of 40
            // with ratio 0.5 gives 20-pixel text.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getMeasuredHeight()*textRatio);
        }
    }
}

/* End PropTextView.java */
