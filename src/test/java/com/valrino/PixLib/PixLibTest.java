/*
 * Robolectric unit tests of the view library the screens build on: cell ranges over a grid of
 * cells, matrices that fit one rect into another, a layout that keeps an aspect ratio, store links
 * and text fitting. Each test builds its own objects, and only the store and layout tests need an
 * Activity. In a MutableIntPoint from a CellRange, x is the row and y is the column.
 */
package com.valrino.PixLib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.PointF;
import android.text.Layout;
import android.text.TextPaint;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

/** The rules of the view library that the screens and the board rest on. */
@RunWith(RobolectricTestRunner.class)
public class PixLibTest {

    /**
     * Lists the cells in iteration order as "x,y" joined by spaces; an empty range gives "".
     */
    private static String cells(CellRange r) {
        ArrayList<String> out = new ArrayList<>();
        for (MutableIntPoint p : r) out.add(p.getX() + "," + p.getY());
        return String.join(" ", out);
    }

    @Test
    public void cellRangeFitsAndIterates() {
        Rect cell = new Rect(0, 0, 10, 10);
        // cells overlapping a view that starts mid-cell at negative coordinates
        CellRange within = new CellRange().fitWithin(new Rect(-15, 5, 25, 20), cell, cell);
        assertEquals(0, within.getMinRow());
        assertEquals(1, within.getMaxRow());
        assertEquals(-2, within.getMinCol());
        assertEquals(2, within.getMaxCol());
        // cells lying wholly inside
        CellRange around = new CellRange().fitAround(new Rect(0, 0, 35, 25), cell, cell);
        assertEquals("0,0 0,1 0,2 1,0 1,1 1,2", cells(around));
        assertEquals(6, around.getCellCount());
        assertTrue(new CellRange().fitAround(new Rect(0, 0, 5, 5), cell, cell).isEmpty());
        assertEquals("", cells(new CellRange()));
        assertEquals("4,7", cells(new CellRange(4, 7, 4, 7)));
        // Cells are 20x20 from (10,20). The column is floor((5-10)/20) = -1 and the row is
        // floor((45-20)/20) = 1, so negative offsets floor rather than truncate.
        MutableIntPoint rc = CellRange.factory.locate(new android.graphics.Point(5, 45), new Rect(10, 20, 30, 40), new MutableIntPoint());
        assertEquals(1, rc.getX());
        assertEquals(-1, rc.getY());
    }

    @Test
    public void transformMatrixMapsRects() {
        // 10x20 into 100x100 uses the smaller scale, 5, giving 50x100, which is centred with x
        // offset (100-50)/2 = 25. extractTranslation returns the scale and fills in the offset.
        TransformMatrix m = TransformMatrix.Companion.fromRectToRect(new RectF(0, 0, 10, 20), new RectF(0, 0, 100, 100));
        PointF t = new PointF();
        assertEquals(5f, m.extractTranslation(t), 1e-4);
        assertEquals(25f, t.x, 1e-4);
        Rect mapped = m.mapRect(new Rect(), new Rect(0, 0, 10, 20));
        assertEquals(new Rect(25, 0, 75, 100), mapped);
        assertEquals(new Rect(0, 0, 10, 20), m.inverseMapRect(new Rect(), mapped));
        PointF back = m.inverseMapPoint(new PointF(), m.mapPoint(new PointF(), new PointF(3, 4)));
        assertEquals(3f, back.x, 1e-4);
        assertEquals(4f, back.y, 1e-4);
    }

    @Test
    public void propLinearLayoutKeepsItsRatioInScrollingParents() {
        // The scroller leaves the width unbounded, so the layout takes its own 300 and, with
        // default attributes, a square height.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // width base in a horizontal scroller, which leaves the width open: its own width, then the ratio
        PropLinearLayout wide = new PropLinearLayout(a);
        HorizontalScrollView across = new HorizontalScrollView(a);
        across.addView(wide, new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        across.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST));
        assertEquals(300, wide.getMeasuredWidth());
        assertEquals(300, wide.getMeasuredHeight());
        // height base in a vertical scroller
        PropLinearLayout tall = new PropLinearLayout(a, Robolectric.buildAttributeSet()
            .addAttribute(com.valrino.PathPixLite.R.attr.propBase, "height")
            .addAttribute(com.valrino.PathPixLite.R.attr.propAspectRatio, "2").build());
        ScrollView down = new ScrollView(a);
        down.addView(tall, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 50));
        // With the height as base and ratio 2, the height of 50 gives a width of 2 * 50 = 100.
        down.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        assertEquals(50, tall.getMeasuredHeight());
        assertEquals(100, tall.getMeasuredWidth());
    }

    @Test
    public void storeLinkParsesNamesAndOpensPages() {
        StoreLink.StoreLinkCompanion c = StoreLink.Companion;
        // Only the exact upper-case name is recognised; other case or an empty string gives NONE.
        assertEquals(StoreLink.StoreType.GOOGLEPLAY, c.parseStoreType("GOOGLEPLAY"));
        assertEquals(StoreLink.StoreType.NONE, c.parseStoreType("GooglePlay"));
        assertEquals(StoreLink.StoreType.NONE, c.parseStoreType(""));

        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        StoreLink play = c.createStoreByName("GOOGLEPLAY", "store", "", "com.example.full");
        play.openStoreItem(a, null);
        Intent i = shadowOf(a).getNextStartedActivity();
        // no store app here, so the web page is the one opened
        assertEquals("https://play.google.com/store/apps/details?id=com.example.full", i.getDataString());
        // With an empty browse argument nothing is started.
        play.openBrowse(a, "");
        assertNull(shadowOf(a).getNextStartedActivity());

        // A NONE store starts no activity for any call and does not support search.
        StoreLink none = c.createStoreByName("NONE", "s", "b", "x");
        none.openStore(a);
        none.openStoreItem(a, "x");
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(none.supportsSearch());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textFitterShrinksToFit() {
        TextPaint paint = new TextPaint();
        TextFitter fitter = new TextFitter(paint, 200, Layout.Alignment.ALIGN_NORMAL);
        String text = "A long quote that cannot stand on one narrow line at a large size";
        // The size is lowered from 80 until the wrapped text fits 60 px of height at width 200; it
        // is checked below by laying the text out at that size.
        float size = fitter.computeTextSize(text, 60, 80f, 0f);
        assertTrue(size < 80f && size > 1f);
        paint.setTextSize(size);
        android.text.StaticLayout lay = android.text.StaticLayout.Builder.obtain(text, 0, text.length(), paint, 200).setIncludePad(false).build();
        assertTrue(lay.getHeight() <= 60);
        // Text that already fits keeps the requested size of 20 exactly.
        assertEquals(20f, fitter.computeTextSize("Hi", 60, 20f, 0f), 0f);
        // With a limit of 1 the text is cut and ends in an ellipsis; with 100 it comes back whole.
        CharSequence cut = fitter.fitText(text, 30f, 1);
        assertTrue(cut.toString().endsWith("\u2026"));
        assertTrue(cut.length() < text.length());
        assertEquals(text, fitter.fitText(text, 30f, 100).toString());
    }
}
