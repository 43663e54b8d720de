/*
 * Help screen activity for the Lite app. It ties the shared help page to the Lite configuration
 * and supplies its views. It hides the store button when the configured store link cannot search.
 */
package com.valrino.PathPixLite;

import android.view.View;
import android.widget.Button;

import com.valrino.PathPixLib.HelpActivity;

public final class Help extends HelpActivity
{
    public Help()
    {
        // initLayout reads the store link through getUtil(), so the config is set here, before the
        // activity lays anything out.
        setUtil(LiteConfig.INSTANCE);
    }

    @Override protected LayoutData initLayout()
    {
        setContentView(R.layout.help_page);
        LayoutData layoutData = new LayoutData(
            findViewById(R.id.helpWeb),
            findViewById(R.id.backButton),
            null,
            findViewById(R.id.storeButton)
        );
        Button buyButton = layoutData.getBuyButton();
        // The null check covers layouts without a store button. The button is hidden only when the
        // store link reports no search support.
        if (buyButton != null && ! getUtil().getStoreLink().supportsSearch()) {
            buyButton.setVisibility(View.GONE);
            View box = findViewById(R.id.storeButtonBox);
            // The surrounding box is hidden as well, so no empty slot is left behind. The layout
            // may lack the box.
            if (box != null) { box.setVisibility(View.GONE); }
        }
        return layoutData;
    }
}
