/*
 * Sets up the puzzle play screen for the lite app on top of PuzzleActivity2. createLayoutData
 * loads play_page, finds its buttons and panels, and returns them in LayoutData with frame styles
 * and cell and board colors. createQuoteBox inflates the quote pane, styles its text and sizes it
 * against the board bounds, using the quote pane ratios read back through getLayoutData().
 * quoteTextStyle is applied to the quote text each time a box is built.
 */
package com.valrino.PathPixLite

import android.graphics.Color
import android.graphics.Rect
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.valrino.PathPixLib.PuzzleActivity2
import com.valrino.PathPixLib.PuzzleFragment
import com.valrino.PixLib.AdjTextView
import com.valrino.PixLib.ColorPalette

class Play : PuzzleActivity2() {
    /**
     * Quote text size in dip for tablets; phoneTextSize is used otherwise, and both apply only
     * when the quote view is an AdjTextView.
     */
    private val tabletTextSize = 26f
    private val phoneTextSize = 20f
    /**
     * The last argument is the shadow color; 0 as an ARGB int is fully transparent.
     */
    private var quoteTextStyle = ShadowData( 1.0f, 0.5f, 0.5f, 0 )

    init {
        util = LiteConfig.INSTANCE
    }

    override fun createLayoutData(puzzleFragment: PuzzleFragment): LayoutData {

        // The content must be set first so the findViewById calls below can find the buttons and
        // panels.
        setContentView( R.layout.play_page )

        // The margin is split 66/34, e.g. 100 gives 66 and 34. Each part is rounded on its
        // own, so the two can differ from the margin by one.
        val outerWidth = Math.round(PuzzleFragment.Companion.margin * 0.66f)
        val innerWidth = Math.round(PuzzleFragment.Companion.margin * 0.34f)
        // By argument order, the outer width goes with black and the inner width with
        // PLAYFRAMECOLOR.
        val playFrame = FrameData(outerWidth, Color.BLACK, innerWidth,
                getColorCompat( R.color.PLAYFRAMECOLOR ))

        val helpButton = findViewById<ImageButton>(R.id.helpButton)
        val optionsButton = findViewById<ImageButton>(R.id.optionsButton)
        val backButton = findViewById<ImageButton>(R.id.backButton)
        val pvButton = findViewById<ImageButton>(R.id.pvButton)
        val flashlightButton = findViewById<ImageButton>(R.id.flashlightButton)
        val restartButton = findViewById<ImageButton>(R.id.restartButton)
        val checkButton = findViewById<ImageButton>(R.id.checkButton)
        val titleLabel = findViewById<TextView>(R.id.playTitle)
        val bottomBar = findViewById<RelativeLayout>(R.id.bottombar)
        val previewContainer = findViewById<FrameLayout>(R.id.PVHolder)

        // previewFrame and normalFrame start from the play frame settings via copy(), while
        // previewWinFrame and thumbnailFrame take FrameData's default arguments.
        val previewFrame = playFrame.copy()
        val previewWinFrame = FrameData()
        val normalFrame = playFrame.copy()
        val thumbnailFrame = FrameData()

        // Colors
        val cellNormalBG = ColorPalette.Companion.argb(0.8f, 0.8f, 0.9f, 1.0f)
        val cellHighlightedBG = ColorPalette.Companion.argb(0.4f, 0.3f, 1.0f, 1.0f)
        val cellCompleteBG = ColorPalette.Companion.rgb(71f, 53f, 178f)
        val cellUncompletedLineColor = ColorPalette.Companion.rgb(135f, 135f, 215f)
        // Uncompleted and completed lines use the same color values, so a line's look does not
        // change when it is completed.
        val cellCompletedLineColor = ColorPalette.Companion.rgb(135f, 135f, 215f)
        val viewColor = ColorPalette.Companion.argb(0.0f, 0.0f, 0.3f, 1.0f)
        val playColor = ColorPalette.Companion.argb(0.0f, 0.0f, 0.6f, 1.0f)
        // One black value serves as both cellMosaicLineColor and puzzleColor.
        val fragmentColor = Color.BLACK

        // quote pane ratios keep their defaults
        return LayoutData(
                helpButton, optionsButton, backButton,
                pvButton, flashlightButton, restartButton, checkButton, titleLabel,
                bottomBar, previewContainer,
                R.id.quotebox, R.id.quotetext,
                previewFrame = previewFrame, previewWinFrame = previewWinFrame,
                normalFrame = normalFrame, thumbnailFrame = thumbnailFrame,
                cellNormalBG = cellNormalBG, cellHighlightedBG = cellHighlightedBG,
                cellCompleteBG = cellCompleteBG, cellUncompletedLineColor = cellUncompletedLineColor,
                cellCompletedLineColor = cellCompletedLineColor, cellMosaicLineColor = fragmentColor,
                viewColor = viewColor, playColor = playColor, puzzleColor = fragmentColor
        )
    }

    override fun createQuoteBox(): View {

        val landscape = screenParams.isLandscape

        // With a null parent and attachToRoot false, the root's layout attributes from XML are not
        // applied; the FrameLayout.LayoutParams set at the end give the size and gravity instead.
        val quoteBox = LayoutInflater.from(this).inflate(R.layout.quotebox, null, false)

        val quoteText = quoteBox.findViewById<TextView>( R.id.quotetext )
        quoteTextStyle.applyShadow( this, quoteText )

        // Only an AdjTextView gets the dip size; any other TextView keeps the size from its
        // layout.
        if( quoteText is AdjTextView )
            quoteText.setTextSize( TypedValue.COMPLEX_UNIT_DIP, if( screenParams.isTablet ) tabletTextSize else phoneTextSize )

        val boardBounds = getBoardBounds( Rect() )
        var width = 0
        var height = 0
        val gravity: Int

        if( landscape ) {
            // In landscape the box takes the remaining share of the board width and the full board
            // height, pinned to the right; a board 1000 px wide with qpWidthPct 0.6 gives a 400 px
            // box.
            val widthPct = 1 - getLayoutData().qpWidthPct
            width = Math.round( boardBounds.width() * widthPct )
            height = Math.round( boardBounds.height().toFloat() )
            gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
        }
        else {
            // In portrait the box takes the full board width and the remaining share of the
            // height, pinned to the bottom; a height of 800 px with qpHeightPct 0.75 gives 200 px.
            val heightPct = 1 - getLayoutData().qpHeightPct
            width = Math.round( boardBounds.width().toFloat() )
            height = Math.round( boardBounds.height() * heightPct )
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        }

        // Gravity in these params takes effect only when the box's parent is a FrameLayout.
        val boxParms = FrameLayout.LayoutParams(width, height, gravity)
        quoteBox.layoutParams = boxParms

        return quoteBox

    }


}
