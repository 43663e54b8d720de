package com.valrino.PixLib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** Subclass to trigger text size adjustment when its size changes */
@SuppressWarnings("unused")
public final class AdjButton extends Button
{
    public AdjButton(Context context)
    {
        super(context);
    }

    public AdjButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AdjButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Called when the size of this view has changed. If it grew or shrank, kick off size
     * adjustment of our text.
     *
     * @param w Current width of this view.
     * @param h Current height of this view.
     * @param oldw Old width of this view.
     * @param oldh Old height of this view.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Text is refitted only when a dimension actually differs, and before the superclass sees
        // the change. On first layout, oldw and oldh are 0, so the first nonzero size always
        // triggers a fit.
        if (w != oldw || h != oldh) { TextFitter.Companion.fit(this, w, h); }
        super.onSizeChanged(w, h, oldw, oldh);
    }

}
