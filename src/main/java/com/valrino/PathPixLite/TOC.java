/*
 * Table-of-contents screen for the Lite app. It binds the shared three-button puzzle screen to the
 * Lite configuration, inflates the TOC layout, and passes the library its buttons, play label text
 * and an empty extra-button list. It then draws a black shadow on the last-seen button.
 */
package com.valrino.PathPixLite;

import android.graphics.Color;

import com.valrino.PathPixLib.PuzzleActivity;
import com.valrino.PathPixLib.PuzzleActivity3;

import java.util.ArrayList;

public final class TOC extends PuzzleActivity3
{
    public TOC()
    {
        setUtil(LiteConfig.INSTANCE);
    }

    @Override protected LayoutData initLayout()
    {
        setContentView(R.layout.toc_page);
        LayoutData layoutData = new LayoutData(
            findViewById(R.id.helpButton),
            findViewById(R.id.optionsButton),
            findViewById(R.id.tocPlayButton),
            getString(R.string.toc_play_text),
            getString(R.string.toc_play_text),
            0, 0,
            findViewById(R.id.tocHelpButton),
            findViewById(R.id.tocBuyButton),
            new ArrayList<ButtonInfo>()
        );
        PuzzleActivity.ShadowData shade1 = new PuzzleActivity.ShadowData(2f, 1f, 1f, Color.BLACK);
        PuzzleActivity.ShadowData shade2 = new PuzzleActivity.ShadowData(1f, 1f, 1f, 0x00000000);
        PuzzleActivity.ShadowData shade3 = new PuzzleActivity.ShadowData(1f, 1f, 1f, 0x00000000);
        // The shadow goes on whichever button the layout data reports as last seen.
        shade1.applyShadow(this, layoutData.getLastseenButton());
        return layoutData;
    }
}
