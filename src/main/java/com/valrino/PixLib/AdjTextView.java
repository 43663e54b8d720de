package com.valrino.PixLib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** Subclass to trigger text size adjustment when its size changes */
public final class AdjTextView extends TextView
{
    /**
     * Constructor
     * @param context Wrapped ContextImpl
     */
    public AdjTextView(Context context)
    {
        super(context);
    }

    /**
     * Constructor
     * @param context Wrapped ContextImpl
     * @param attrs Attributes set in layout XML
     */
    public AdjTextView(Context context, AttributeSet attrs)
    {
        // Layout inflation uses this constructor, passing the attributes from the XML.
        super(context, attrs);
    }

    /**
     * Constructor
     * @param context Wrapped ContextImpl
     * @param attrs Attributes set in layout XML
     * @param defStyleAttr Attribute in context's theme, to lookup default values
     */
    public AdjTextView(Context context, AttributeSet attrs, int defStyleAttr)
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
        // Text is refitted only when the width or height really changes, and before the superclass
        // handles it. The first layout reports old sizes of 0, so the text is fitted to the first
        // nonzero size.
        if (w != oldw || h != oldh) { TextFitter.Companion.fit(this, w, h); }
        super.onSizeChanged(w, h, oldw, oldh);
    }

}
