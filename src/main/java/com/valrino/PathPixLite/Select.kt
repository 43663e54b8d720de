/*
 * Runs the puzzle list screen for the lite app on top of PuzzleListActivity. buildLayoutData
 * computes the row height, builds the row styling into RowData and LayoutData, and stores margins
 * and quote paddings in fields. buildRow then inflates each row and sizes it from those fields and
 * lData.rData; until buildLayoutData has run, the fields are 0. canShowAlert, onDismiss and
 * dialogClickListener handle the buy prompt: it can appear after a solved puzzle from number 11
 * on, is marked per puzzle when dismissed, and its positive button opens the store. Every other
 * alert goes to the superclass.
 */
package com.valrino.PathPixLite

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.valrino.PathPixLib.AlertManager.AlertType
import com.valrino.PathPixLib.DefaultPuzzleProgress
import com.valrino.PathPixLib.PuzzleListActivity
import com.valrino.PathPixLib.PuzzleProgress
import com.valrino.PathPixLib.SelectRow
import com.valrino.PixLib.AlertBox
import com.valrino.PixLib.ColorPalette
import com.valrino.numeric.NumberConversions

class Select : PuzzleListActivity() {

    /**
     * Set in buildLayoutData and used by buildRow for all four thumbnail margins.
     */
    private var thumbnailMargin = 0
    /**
     * The three quote paddings are pixel sizes read from dimension resources and feed the quote
     * width and height stored in RowData.
     */
    private var quoteLeftPadding = 0
    private var quoteRightPadding = 0
    private var quoteVerticalPadding = 0
    /**
     * One row height when that is known; at 0, buildRow keeps the quote margin from the layout.
     */
    private var quoteLeftMargin = 0

    /**
     * Shadow applied to the quote label of every row built.
     */
    private var quoteTextStyle = ShadowData( 2.0f, 1.0f, 1.0f, Color.BLACK )

    init {
        util = LiteConfig.INSTANCE
    }

    /**
     * BUYNAG is allowed only if it is enabled, the user came back from the Play screen, the
     * current puzzle is solved, the WOW tutorial flag is not above 0, the puzzle number is at
     * least 11, and its per-puzzle BUYNAG bit is still 0. For example, first returning from
     * solving puzzle 12 allows it, while puzzle 10 never does.
     */
    override fun canShowAlert(alertType: AlertType) : Boolean {
        if (alertType == AlertType.BUYNAG) {
            if (!alertType.isEnabled) return false
            if (lastRequestCode != ScreenTag.Play.requestCode) return false
            if (DefaultPuzzleProgress.instance.getPuzzle(puzzleNumber).state !== PuzzleProgress.PuzzleState.SOLVED) return false
            if (DefaultPuzzleProgress.instance.getTutorialFlag(AlertType.WOW) > 0) return false
            if (puzzleNumber < 11) return false
            // Past the check above, puzzleNumber is at least 11, so the result rests on the
            // per-puzzle bit, which onDismiss sets.
            return puzzleNumber >= 11 && DefaultPuzzleProgress.instance.getTutorialBit(AlertType.BUYNAG, puzzleNumber) == 0
        } else {
            return super.canShowAlert(alertType)
        }
    }

    override fun onDismiss(dialogBox: DialogInterface?) {
        // Dialogs that are null or not AlertBox are ignored and never reach the superclass.
        if( dialogBox == null ) return
        if( dialogBox !is AlertBox ) return

        // The alert type is recovered from the box's tag, and an unknown tag maps to
        // AlertType.NULL.
        val alertType = AlertType.Companion.fromName( dialogBox.tag, AlertType.NULL )

        // The paused alert and every non-BUYNAG alert go to the superclass; only a BUYNAG that is
        // not the paused one is handled here.
        if( alertType == pausedAlertType ||
                alertType != AlertType.BUYNAG ) {
            super.onDismiss(dialogBox)
            return
        }

        // Buy Ad-Nag
        if( puzzleNumber >= 11 )
            // Setting this bit makes canShowAlert refuse BUYNAG for this puzzle from now on.
            DefaultPuzzleProgress.instance.setTutorialBit( alertType, puzzleNumber )
    }

    /**
     * Clicks are ignored while the activity is not resumed. The positive button opens the store
     * item only when the store link supports search, and any other button does nothing.
     */
    private val dialogClickListener =
        object : DialogInterface.OnClickListener {
            private val positive = DialogInterface.BUTTON_POSITIVE
            private val negative = DialogInterface.BUTTON_NEGATIVE

            override fun onClick(dialog: DialogInterface?, which: Int) {

                if( dialog == null ) return

                if( !isResumed ) return

                when( which ) {

                    positive -> {
                        // Qualified with this@Select because the code runs inside the anonymous
                        // listener object.
                        val util = this@Select.util
                        val storeLink = util.storeLink
                        if( storeLink.supportsSearch() )
                            storeLink.openStoreItem( this@Select, null )
                    }

                    negative -> {
                        // do nothing
                    }

                }
            }
        }

    override val dialogListener: DialogInterface.OnClickListener? get() {
        // The getter returns the same listener object each time.
        return dialogClickListener
    }


    override fun buildLayoutData(): LayoutData {

        val marginRatio = 0.04f
        val iconRatio = 0.07f
        val borderRatio = 0.02f

        val rowHeight = calcRowHeight()

        // The row width ratio leaves a 4% margin on each side, giving 0.92. Thumbnail sizes are
        // fractions of that: 0.92 × 0.07 = 0.0644 with the picture background, 0.92 × 0.02 =
        // 0.0184 with no background, and 0 for the third.
        val rowWidthRatio = 1f - 2 * marginRatio

        val transp = ColorDrawable( Color.TRANSPARENT )
        val transp4 = ColorDrawable( getColorCompat( R.color.APPCOLOR_TRANSP4 ) )
        val darkner = ColorDrawable(ColorPalette.Companion.argb(0.0f,0.0f,0.0f,0.5f))
        val highlighter = ColorDrawable(ColorPalette.Companion.argb(0.0f, 1.0f, 1.0f, 0.3f))
        val notStartedDrawable = getDrawableCompat( R.drawable.notstarted_icon ) as BitmapDrawable

        // The app color with its alpha set to 127 marks solved puzzle numbers.
        val solvedPuzznumColor = ColorPalette.Companion.withAlpha( getColorCompat( R.color.APPCOLOR ), 127 )
        val unsolvedColor = getColorCompat( R.color.UNSOLVEDPUZZNUMCOLOR )
        val uncoveredPuzznumColor = getColorCompat( R.color.APPCOLOR )
        val toprowColor = ColorPalette.Companion.argb(0.0f,0.0f,0.0f,0.7f)
        val sectionColor = ColorPalette.Companion.argb(0.0f,0.0f,0.0f,0.7f)
        val sectionShadow = ShadowData(1f, 1f, 1f, Color.TRANSPARENT)
        // 0xFFC0C0C0 is above Int.MAX_VALUE, so Kotlin types the literal as Long, and it is
        // converted here to the ARGB Int.
        val dividerColor = NumberConversions.toInt( 0xFFC0C0C0 )
        val featureWide = fitsWidth(rowHeight)
        val picBackground = getDrawableCompat( R.drawable.sel_pic_bg_fbutton )

        val thumbnailData1 = ThumbnailData(picBackground, rowWidthRatio * iconRatio)
        val thumbnailData2 = ThumbnailData(null, rowWidthRatio * borderRatio)
        val thumbnailData3 = ThumbnailData(null, 0f)

        // This 10 dp value is the quote's minimum font size in RowData; its maximum,
        // rowData.quoteFontSize, is computed further down.
        var quoteMinFontSize = screenParams.dpToPx(10f)

        // The arguments are positional, so their order must match the RowData constructor.
        val rowData = RowData( rowHeight, featureWide,
                transp, transp4, notStartedDrawable,
                darkner, highlighter, solvedPuzznumColor,
                unsolvedColor, uncoveredPuzznumColor, sectionColor, toprowColor, Color.WHITE, sectionShadow,
                dividerColor, 0x01, thumbnailData1,
                thumbnailData2, thumbnailData3, R.id.puzznumLabel,
                R.id.thumbnail, R.id.sizeLabel, R.id.quoteLabel,
                R.id.rowHighlight, quoteMinFontSize )

        // The section list is passed into LayoutData empty.
        val puzzleSections = ArrayList<PuzzleSection>()

        val layoutData = LayoutData( R.layout.select_page, R.id.helpButton,
                R.id.optionsButton, R.id.backButton, R.id.selLayout, rowData, puzzleSections )

        // The thumbnail margin is 4% of the row height, e.g. 200 px gives 8.
        thumbnailMargin = Math.round( marginRatio * rowHeight )

        // These are pixel sizes, already converted from the dimension resources.
        quoteLeftPadding = resources.getDimensionPixelSize( R.dimen.selrowQuoteLeftPadding )
        quoteRightPadding = resources.getDimensionPixelSize( R.dimen.selrowQuoteRightPadding )
        quoteVerticalPadding = resources.getDimensionPixelSize( R.dimen.selrowQuoteVerticalPadding )

        // When no row height is known, quoteLeftMargin stays 0 and buildRow leaves the quote
        // margin as laid out.
        if( rowData.rowHeight > 0 ) quoteLeftMargin = rowData.rowHeight

        // The insets are computed only after the padding dimensions above have been read, because
        // availableWidth and innerSize take them as inputs.
        rowData.quoteFontSize = calcQuoteFontSize( rowData )
        rowData.quoteWidth = availableWidth( rowData, quoteLeftPadding, quoteRightPadding )
        rowData.quoteHeight = innerSize( rowData, quoteVerticalPadding )

        return layoutData
    }

    /**
     * The selrow layout's root must be a SelectRow, or the cast below throws. Because the row is
     * inflated with no parent, its size comes from the AbsListView params set here: full width,
     * one row height tall.
     */
    override fun buildRow(): SelectRow {

        val rowData = lData.rData
        val inflater = LayoutInflater.from(this)
        val rowView = inflater.inflate(R.layout.selrow, null, false)

        val row = rowView as SelectRow
        row.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowData.rowHeight)

        val thumbnail = row.findViewById<View>(R.id.thumbnail)

        val thumbnailLayoutParams = thumbnail.layoutParams as RelativeLayout.LayoutParams
        // With a 200 px row the margin is 8, so the thumbnail is 200 − 2 × 8 = 184 px wide.
        thumbnailLayoutParams.setMargins(thumbnailMargin, thumbnailMargin, thumbnailMargin, thumbnailMargin)
        // The picture stays within the square left of the quote, which starts one row height in.
        thumbnailLayoutParams.width = rowData.rowHeight - 2 * thumbnailMargin

        // The background is removed from the inflated thumbnail view.
        thumbnail.background = null

        val sizeLabel = row.findViewById<View>( R.id.sizeLabel)
        // The size label is hidden in every row.
        sizeLabel.visibility = View.GONE

        val quoteLabel = row.findViewById<TextView>( R.id.quoteLabel )
        quoteTextStyle.applyShadow( this, quoteLabel )

        // The left margin is set only when buildLayoutData found a positive row height.
        if( quoteLeftMargin > 0 ) {
            val quoteLabelLayoutParams = quoteLabel.layoutParams as RelativeLayout.LayoutParams
            quoteLabelLayoutParams.leftMargin = quoteLeftMargin
        }

        // The quote is measured once from the label's paint and cached in rowData, so later rows
        // skip measuring.
        if( rowData.quoteMaxLines <= 0 ) {
            val textPaint = quoteLabel.paint
            // A result of 0 or less leaves the cache unset, so the next row measures again.
            rowData.quoteMaxLines = measureQuote( rowData, textPaint )
        }

        // Measuring uses the paint rather than the laid-out view, so hiding the label afterwards
        // does not change the cached measure.
        quoteLabel.visibility = View.GONE
        

        return row
    }

}
