/*
 * Builds the options screen for the lite app on top of SettingsActivity. initLayout picks a wide
 * or narrow layout from the screen width, finds its controls and returns them in LayoutData. Three
 * labels and the OK and more-games buttons get the same black shadow.
 */
package com.valrino.PathPixLite

import android.graphics.Color
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import com.valrino.PathPixLib.SettingsActivity

class Options : SettingsActivity() {
    /**
     * util is set in the initializer, so each Options object points at LiteConfig.INSTANCE before
     * any lifecycle method such as initLayout runs.
     */
    init {
        util = LiteConfig.INSTANCE
    }

    override fun initLayout(): LayoutData {

        // Screens whose width is 540 or more after pxToDp get options_page, and narrower ones get
        // options_page_small.
        val layout =
            if (screenParams.pxToDp(screenParams.width.toFloat()) >= 540)
                R.layout.options_page
            else
                R.layout.options_page_small

        // This must come before the findViewById calls, which search the content just set; called
        // earlier, they would find nothing.
        setContentView( layout )

        val backButton = findViewById<ImageButton>(R.id.backButton)
        val helpButton = findViewById<ImageButton>(R.id.helpButton)
        val okButton = findViewById<Button>(R.id.okButton)
        val moreGamesButton = findViewById<Button>(R.id.moreGamesButton)
        val volBar = findViewById<SeekBar>( R.id.volBar )
        val upButton = findViewById<ImageButton>( R.id.upButton )
        val downButton = findViewById<ImageButton>( R.id.downButton )
        val ringGroup = findViewById<RadioGroup>(R.id.ringTypeControl)
        // The three ring-type radio buttons go in as ids, while the other controls go in as views
        // already looked up.
        val layoutData = LayoutData(okButton, moreGamesButton, ringGroup,
                R.id.mutedButton, R.id.brightButton, R.id.fadedButton,
                volBar, upButton, downButton, backButton, helpButton)

        val ringLabel = findViewById<TextView>(R.id.ringlabel)
        setShadow( ringLabel, 1.0f, 1.0f, 1.0f, Color.BLACK )

        val volumeLabel = findViewById<TextView>(R.id.vollabel)
        setShadow( volumeLabel, 1.0f, 1.0f, 1.0f, Color.BLACK )

        val buyLabel = findViewById<TextView>(R.id.buylabel)
        setShadow( buyLabel, 1.0f, 1.0f, 1.0f, Color.BLACK )

        setShadow( layoutData.okButton, 1.0f, 1.0f, 1.0f, Color.BLACK )
        setShadow( layoutData.moreGamesButton, 1.0f, 1.0f, 1.0f, Color.BLACK )

        return layoutData
    }
}
