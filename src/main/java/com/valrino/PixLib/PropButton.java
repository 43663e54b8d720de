/*
 * Button that sizes one side from the other by an aspect ratio, then sets its text size to a
 * fraction of the measured height. The ratios and the driving side come from XML attributes, read
 * once by the attribute-taking constructors. The one-argument constructor keeps the field
 * defaults.
 */
package com.valrino.PixLib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;

/** Button that sizes itself by an aspect ratio and scales its text to its height */
public final class PropButton extends Button
{
     /**
      * Width divided by height. The default 4 makes a 200-pixel-wide button 50 pixels tall.
      */
     private float aspectRatio = 4.0f;
     /**
      * Text size as a fraction of the measured height. Zero or less leaves the text size as it is.
      */
     private float textRatio = 0.33f;

     enum SizeBase { WIDTH, HEIGHT, NONE }
     private SizeBase base = SizeBase.WIDTH;

    public PropButton(Context context)
    {
        super(context);
    }

    public PropButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        readAttributes(attrs);
    }

    public PropButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    private void readAttributes (AttributeSet attrs)
    {
        TypedArray array = getContext().obtainStyledAttributes(attrs, StyleIds.Styleable.PropSet);
        aspectRatio = array.getFloat(StyleIds.Styleable.PropSet_propAspectRatio, aspectRatio);
        textRatio = array.getFloat(StyleIds.Styleable.PropSet_propTextRatio, textRatio);
        // Attribute values 1 to 3 pick the base. Any other value, including the default 0, keeps
        // the current base, which is WIDTH unless changed.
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
        // Since && binds tighter than ||, base NONE alone is enough to use the normal Button
        // measure.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
            && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
            || base == SizeBase.NONE)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else switch (base) {
          case WIDTH: {
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                ViewGroup.LayoutParams params = getLayoutParams();
                // With no width bound, a positive layout width is used. Otherwise, as with
                // wrap_content or match_parent (both negative), 100 pixels is used.
                width = params != null && params.width > 0 ? params.width : 100;
            }
            // Example: width 300 and ratio 4 give 75. Under an AT_MOST height of 60 this is capped
            // to 60, while an UNSPECIFIED height never caps.
            int idealHeight = Math.round(width/aspectRatio);
            if (idealHeight > height && MeasureSpec.getMode(heightMeasureSpec)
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
            int idealWidth = Math.round(height*aspectRatio);
            if (idealWidth > width && MeasureSpec.getMode(widthMeasureSpec)
                  != MeasureSpec.UNSPECIFIED) {
                idealWidth = width;
            }
            setMeasuredDimension(idealWidth, height);
            break;
          }
        }

        if (textRatio > 0)
        {
            // Runs after every branch, including the normal measure. A height of 60 with ratio
            // 0.33 gives 19.8-pixel text.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getMeasuredHeight()*textRatio);
        }
    }
}

/* End PropButton.java */
