/*
 * Displays one row of a puzzle list: the puzzle number, a thumbnail, the size and, once solved, a
 * quote fitted to the row. bind looks up the child views by ids from the activity's row data and
 * fills them all. rebind reuses those views for a possibly different puzzle and reapplies the
 * background and thumbnail only when they change. Both read rank and depth from the Quote for the
 * puzzle number, ask the activity for the quote text, and then notify it through onRowBound.
 */
package com.valrino.PathPixLib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrino.PixLib.TextFitter;

public final class SelectRow
extends RelativeLayout
{
    public static final Companion companion = new Companion();
    /**
     * Last drawable put into the thumbnail view, compared by reference in rebind. When no
     * thumbnail was passed it holds the placeholder icon, so a later rebind with null compares
     * unequal and reapplies.
     */
    private BitmapDrawable thumbnailDrawable;
    private TextView quoteLabel;
    /**
     * Read by applySize, applyQuote and highlight, so it must be set before they run.
     */
    private boolean solved;
    private boolean highlighted;
    private TextView puzznumLabel;
    private ImageView thumbnail;
    private TextView sizeLabel;
    private int puzznum;
    private int savedPuzznum;

    public SelectRow(Context context) {
        super(context);
        savedPuzznum = -1;
    }

    public SelectRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        savedPuzznum = -1;
    }

    public SelectRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        savedPuzznum = -1;
    }

    @SuppressLint(value={"SetTextI18n"})
    private final void applySize(int rank, int depth) {
        // Solved rows hide the size. Unsolved rows show it as
        // "rank x depth", for example "10 x 15".
        if (this.solved) {
            if (this.sizeLabel.getVisibility() != View.GONE) {
                this.sizeLabel.setVisibility(View.GONE);
            }
        } else {
            if (this.sizeLabel.getVisibility() != View.VISIBLE) {
                this.sizeLabel.setVisibility(View.VISIBLE);
            }
            this.sizeLabel.setText(rank + " x " + depth);
        }
    }

    private final void applyPuzznum(PuzzleListActivity.RowData rowData, int puzznum, boolean solved) {
        this.puzznumLabel.setText(String.valueOf(puzznum));
        int color = solved ? rowData.getSolvedPuzznumFontColor() : rowData.getUnsolvedPuzznumFontColor();
        // A nonzero uncovered color overrides the solved color; 0 means none, and an unsolved row
        // always uses the unsolved color.
        if (solved && rowData.getUncoveredPuzznumFontColor() != 0) {
            color = rowData.getUncoveredPuzznumFontColor();
        }
        this.puzznumLabel.setTextColor(color);
    }

    /**
     * Picks one of three frames: solved, not started (a null thumbnail, replaced by the
     * placeholder icon), or unsolved. Padding scales with row height: 0.1 of a 120 px row gives 12
     * px on every side.
     */
    private final void applyThumbnail(PuzzleListActivity.RowData rowData, BitmapDrawable unsolvedThumbnail, boolean solved) {
        PuzzleListActivity.ThumbnailData thumbnailData;
        if (solved) {
            thumbnailData = rowData.getSolvedTD();
        } else if (unsolvedThumbnail == null) {
            // no picture yet: show the placeholder in its own frame
            thumbnailData = rowData.getNotStartedTD();
            unsolvedThumbnail = rowData.getNotStartedIcon();
        } else {
            thumbnailData = rowData.getUnsolvedTD();
        }
        this.thumbnailDrawable = unsolvedThumbnail;
        this.thumbnail.setBackground(thumbnailData.getBgDrawable());
        int padding = Math.round(thumbnailData.getPaddingPct() * rowData.getRowHeight());
        this.thumbnail.setPadding(padding, padding, padding, padding);
        this.thumbnail.setImageDrawable(unsolvedThumbnail);
    }

    /**
     * A null drawable hides the overlay; otherwise the overlay is shown and raised above its
     * sibling views so it draws on top.
     */
    private final void applyHighlight(PuzzleListActivity.RowData rowData, Drawable highlightDraw) {
        View view = this.findViewById(rowData.getRowHighlightId());
        if (highlightDraw == null) {
            view.setVisibility(View.GONE);
        } else {
            view.setBackground(highlightDraw);
            view.setVisibility(View.VISIBLE);
            view.bringToFront();
        }
    }

    private final void applyQuote(PuzzleListActivity sel, String text) {
        if (this.solved) {
            if (this.quoteLabel.getVisibility() != View.VISIBLE) {
                this.quoteLabel.setVisibility(View.VISIBLE);
            }
            PuzzleListActivity.RowData rowData = sel.getLData().getRData();
            TextPaint textPaint = this.quoteLabel.getPaint();
            int quoteWidth = rowData.getQuoteWidth();
            Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
            TextFitter textFitter = new TextFitter(textPaint, quoteWidth, alignment);
            float textSize = textFitter.computeTextSize(text, rowData.getQuoteHeight(), rowData.getQuoteFontSize(), 0.0f);
            // The fitted size is clamped from below: if the fitter returns 9 px with a 12 px
            // minimum, 12 px is used, and fitText then gets that size and the maximum line count.
            if (textSize < rowData.getQuoteMinFontSize()) {
                textSize = rowData.getQuoteMinFontSize();
            }
            this.quoteLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            this.quoteLabel.setText(textFitter.fitText(text, textSize, rowData.getQuoteMaxLines()));
        } else {
            if (this.quoteLabel.getVisibility() != View.GONE) {
                this.quoteLabel.setVisibility(View.GONE);
            }
        }
    }

    private final void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    private final void setPuzznum(int puzznum) {
        this.puzznum = puzznum;
    }

    private final void setSolved(boolean solved) {
        this.solved = solved;
    }

    /**
     * Must run before rebind, which uses the child views looked up here.
     */
    public final void bind(int puzznum, PuzzleListActivity sel, BitmapDrawable unsolvedThumbnail, boolean solved) {
        View view = this.findViewById(sel.getLData().getRData().getPuzznumLabelId());
        this.puzznumLabel = (TextView)view;
        view = this.findViewById(sel.getLData().getRData().getThumbnailId());
        this.thumbnail = (ImageView)view;
        view = this.findViewById(sel.getLData().getRData().getSizeLabelId());
        this.sizeLabel = (TextView)view;
        view = this.findViewById(sel.getLData().getRData().getQuoteLabelId());
        this.quoteLabel = (TextView)view;
        this.puzznum = puzznum;
        PuzzleListActivity.RowData rowData = sel.getLData().getRData();
        this.setBackground(solved ? rowData.getSolvedBG() : rowData.getUnsolvedBG());
        this.applyPuzznum(rowData, puzznum, solved);
        this.applyThumbnail(rowData, unsolvedThumbnail, solved);
        // Set before applySize and applyQuote, which read this.solved rather than the argument.
        this.solved = solved;
        Quote quote = Quote.companion.getQuoteByNumber(puzznum);
        this.applySize(quote.getRank(), quote.getDepth());
        this.applyQuote(sel, sel.quoteFor(puzznum));
        sel.onRowBound(this);
        if (solved) {
            // Raising the quote label puts it above the row's other children.
            this.quoteLabel.bringToFront();
        }
    }

    public final void highlight(PuzzleListActivity.RowData rowData, boolean enable) {
        // Returns early when the state is unchanged. Enabling with no drawable for the current
        // solved state shows nothing but still records the row as highlighted, so further enable
        // calls are ignored until it is disabled.
        if (enable == this.highlighted) {
            return;
        }
        if (enable) {
            if (this.solved && rowData.getSolvedHighlightFG() != null) {
                this.applyHighlight(rowData, rowData.getSolvedHighlightFG());
            } else if (!this.solved && rowData.getUnsolvedHighlightFG() != null) {
                this.applyHighlight(rowData, rowData.getUnsolvedHighlightFG());
            }
        } else {
            this.applyHighlight(rowData, null);
        }
        this.setHighlighted(enable);
    }

    public final void rebind(int puzznum, PuzzleListActivity sel, BitmapDrawable unsolvedThumbnail, boolean solved) {
        PuzzleListActivity.RowData rowData = sel.getLData().getRData();
        // Clears any highlight left from the puzzle this row showed before.
        this.highlight(rowData, false);
        boolean wasSolved = this.solved;
        if (solved != wasSolved) {
            this.setBackground(solved ? rowData.getSolvedBG() : rowData.getUnsolvedBG());
        }
        this.applyPuzznum(rowData, puzznum, solved);
        Quote quote = Quote.companion.getQuoteByNumber(puzznum);
        // Updated before applySize and applyQuote because they read these fields.
        this.setSolved(solved);
        this.setPuzznum(puzznum);
        this.applySize(quote.getRank(), quote.getDepth());
        this.applyQuote(sel, sel.quoteFor(puzznum));
        // The frame and thumbnail are reapplied only when the drawable reference differs from the
        // one last shown or the solved state changed.
        if (unsolvedThumbnail != this.thumbnailDrawable || solved != wasSolved) {
            this.applyThumbnail(rowData, unsolvedThumbnail, solved);
        }
        sel.onRowBound(this);
        if (solved) {
            this.quoteLabel.bringToFront();
        }
    }

    public final int getPuzznum() {
        return this.puzznum;
    }

    public static final class Companion {
        private Companion() {
        }
    }

}
