package com.valrino.PixLib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/** Subclass to trigger text size adjustment when its size changes */
public final class AdjRadioButton extends RadioButton
{
    /**
     * Constructor
     * @param context Wrapped ContextImpl
     */
    public AdjRadioButton(Context context) { super(context); }

    /**
     * Constructor
     * @param context Wrapped ContextImpl
     * @param attrs Attributes set in layout XML
     */
    public AdjRadioButton(Context context, AttributeSet attrs)
    {
        // Only the constructors that take attributes are used when inflating from layout XML.
        super(context, attrs);
    }

    /**
     * Constructor
     * @param context Wrapped ContextImpl
     * @param attrs Attributes set in layout XML
     * @param defStyleAttr Attribute in context's theme, to lookup default values
     */
    public AdjRadioButton(Context context, AttributeSet attrs, int defStyleAttr)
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
        // Fitting runs only when width or height differs from before, and before the superclass
        // handles the change. On first layout the old sizes are 0, so a fit happens as soon as the
        // button gets a nonzero size.
        if (w != oldw || h != oldh) { TextFitter.Companion.fit(this, w, h); }
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
