/*
 * Hosts the puzzle board's tile views and runs a mode state machine covering browsing, flash
 * hints, play (drawing paths, dragging, flinging, pinch zoom) and the animated win sequence.
 * Touches reach onTouchEvent and are dispatched by curMode. enterMode and enterPlayMode switch
 * modes, set background colours, animate the view's own scale and translation, and tell the active
 * TileViewSet which board region is visible. The mode, matrix and touch point live in a
 * PathPixState that goes to the bundle and to the save file. Timed steps go through a lazily
 * created Handler that cleanup clears. The constructor restores state and sizes the tile pool,
 * startGame runs on the first onDraw while still in START, and finishSession moves to THEEND,
 * after which enterMode ignores every request.
 */
package com.valrino.PathPixLib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.valrino.PixLib.AxisRange;
import com.valrino.PixLib.CellRange;
import com.valrino.PixLib.ColorPalette;
import com.valrino.PixLib.DrawPool;
import com.valrino.PixLib.FixedLayout;
import com.valrino.PixLib.ScreenMetrics;
import com.valrino.PixLib.SoundManager;
import com.valrino.PixLib.TransformMatrix;
import com.valrino.PathPixLib.tiles.TileManager;
import com.valrino.PathPixLib.tiles.TileSet;
import com.valrino.PathPixLib.tiles.TileViewSet;
import com.valrino.logging.AppLog;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Stack;

/**
 * The constructor takes the activity, bundle, reader and fragment instead of the standard View
 * constructor signatures, which is what the ViewConstructor lint check would flag.
 */
@SuppressLint("ViewConstructor")
public class PuzzleView extends FixedLayout {
  public static final Companion Companion = new Companion();
  /**
   * EnumSet.range follows declaration order, so this holds COMPLETION, ANIMTOPUZZ, SHOWPUZZ,
   * SHOWPIC, ANIMTOQUOTE, SHOWQUOTE and ENDWINSEQ. A mode in this set means the win sequence has
   * begun, and resumeGame sends every such mode straight to SHOWQUOTE.
   */
  private static final EnumSet<Mode> completionModes = EnumSet.range(Mode.COMPLETION, Mode.ENDWINSEQ);
  /**
   * One-shot hint shown from updateViewOverlay. It is null when canShowAlert refused it or after
   * it has been shown once.
   */
  private AlertManager.AlertType flashPopup;
  /**
   * One-shot hint shown from handleDrawTouch when a colour mismatch involves similar-looking
   * colours. It is null once used or when canShowAlert refused it.
   */
  private AlertManager.AlertType brightRingsPopup;
  /**
   * Milliseconds between flash steps, and the delay before the first step after entering FLASH.
   */
  private final int flashDelay = 500;
  /**
   * Counts down once per enterPlayMode call while popups remain stacked. After a popup is shown it
   * is set to 5, so the next popup appears on the sixth later entry into PLAY. The value survives
   * in the bundle under popupWait.
   */
  private int popupWait;
  /**
   * Popped last-pushed first, so HOWTOPLAY comes before HOWTOSCROLL, which comes before
   * WHITESPACE.
   */
  private final Stack<AlertManager.AlertType> popupStack = new Stack<>();
  private static final float scrollFriction = ViewConfiguration.getScrollFriction();
  /**
   * Written by onFling and read once by enterMode(FLING) to start the scroller.
   */
  private final PointF flingVelocity = new PointF();
  /**
   * INVALID_POINTER_ID means no pointer is tracked; scaling and drag moves are ignored then.
   */
  private int activePointer = MotionEvent.INVALID_POINTER_ID;
  /**
   * Set by tryErase inside the double-tap callback. onTouchEvent reads and clears it on the same
   * event to abandon the rest of that gesture.
   */
  private boolean erasedPath;
  /**
   * The path being extended while in DRAW. It is chosen at ACTION_DOWN from the touched cell's
   * chain.
   */
  private PPath activeStrand;
  /**
   * Last finger position mapped through the matrix in force at the event (m0). MOVE steps
   * translate the view by the difference from it.
   */
  private final PointF dragAnchor = new PointF();
  /**
   * Cell where the last tryMove attempt failed. handleDrawTouch skips repeated samples on it until
   * the finger reaches another cell or the tail.
   */
  private Cell lastHitTile;
  private boolean viewOnly;
  /**
   * Only the fling ValueAnimator is stored here. The ViewPropertyAnimator transitions are
   * cancelled separately through animate().cancel().
   */
  private ValueAnimator runningAnimator;
  /**
   * Colour step returned by setCellsColorIndex and fed back on the next flash step. It is reset to
   * 1 when flashing starts.
   */
  private int flashIndex;
  private Handler handler;
  /**
   * True when restoreState found an already solved puzzle. It skips the bitmap load and
   * GridStepRunnable in the win sequence, and lets onRestart work from the quote screen.
   */
  private boolean startingWithSolvedPuzzle;
  /**
   * Set when ANIMTOPUZZ plays its first sound. It gates the zoom and gong sounds that follow, and
   * SHOWQUOTE clears it after the gong.
   */
  private boolean playingWinSounds;
  private int puzzleColor;
  private int viewColor;
  private int playColor;
  private boolean didWin;
  /**
   * Stays START until startGame runs. onTouchEvent, onScale and onFling ignore input while in
   * START.
   */
  private Mode curMode = Mode.START;
  private final PathPixState state = new PathPixState();
  /**
   * Converts a cell size in dp into a view scale. See the worked example in initGeometry.
   */
  private float baseScale;
  /**
   * Scale used when a saved matrix has zero scale, equal to baseScale times the fit cell size
   * chosen in updateScaleLimits.
   */
  private float minScale;
  /**
   * Margin in pixels kept around the board by computeFullMatrix: 25 dp on tablets and 15 dp
   * otherwise.
   */
  private int insetPx;
  /**
   * Advances the win sequence by one step through advanceEndSequence. The same instance is posted
   * at each delayed stage.
   */
  private final Runnable deferredTask;

  /**
   * Hands the inverse mapping of gridBounds through mat to inverseMapRect, with srect as the other
   * argument, and returns its result. Callers treat that result as the board region visible under
   * mat.
   */
  private Rect mapRect(Rect srect, TransformMatrix mat) {
    return mat.inverseMapRect(srect, gridBounds);
  }

  /**
   * Builds the play matrix. The scale comes from pmat, or, when pmat's scale is zero, from the fit
   * of bounds into gridBounds raised to at least minScale. The scale is clamped by panLimits, the
   * translation ranges are recomputed for it, and the matrix is then translated so that pt lands
   * at the centre of gridBounds, within those ranges.
   */
  protected final TransformMatrix computeTargetMatrix(PointF pt, TransformMatrix pmat) {

    TransformMatrix result = new TransformMatrix(1.0f);

    // A missing touch point, or one outside the board, falls back to the board's top-left corner.
    if (pt == null || !isInsideGrid(pt)) {
      pt = new PointF(bounds.left, bounds.top);
    }
    // A missing pmat is replaced by one built from 0, so it takes the zero-scale branch below and
    // gets a fresh scale.
    if (pmat == null) {
      pmat = new TransformMatrix((float) 0);
    }
    if (pmat.getScale() == 0.0f) {
      RectF wrect = new RectF(gridBounds);
      TransformMatrix m0 = TransformMatrix.Companion.fromRectToRect(bounds, wrect);
      pmat.setUniformScale(Math.max(m0.getScale(), minScale));
    }

    float scale = pmat.getScale();
    scale = panLimits.clamp(scale);
    result.setUniformScale(scale);
    // The translation ranges must match the final scale before the clamps at the end use them.
    setTranslationRanges(result.getScale());
    PointF mappedPoint = DrawPool.Companion.obtainPointF();
    RectF wtRect = DrawPool.Companion.obtainRectF();
    wtRect.set(gridBounds);
    result.mapPoint(mappedPoint, pt);
    // E.g. gridBounds of 1080 by 1920 has its centre at (540, 960). A point mapped to (200, 300)
    // gives a delta of (340, 660), which is then clamped into translateRangeX and translateRangeY.
    PointF delta = new PointF(wtRect.centerX() - mappedPoint.x, wtRect.centerY() - mappedPoint.y);
    DrawPool.Companion.recycle(mappedPoint);
    DrawPool.Companion.recycle(wtRect);
    result.postTranslate(translateRangeX.clamp(delta.x), translateRangeY.clamp(delta.y));
    return result;

  }

  /**
   * Screen area the board is shown in, refilled by getBoardBounds in updateScaleLimits.
   */
  private final Rect gridBounds = new Rect();
  /**
   * The board's inner rectangle in unscaled view units, taken from G.getInnerRect.
   */
  private final Rect gridRect = new Rect();
  /**
   * Float copy of gridRect, used for hit tests and as the source rectangle of the fit matrices.
   */
  private final RectF bounds = new RectF();
  /**
   * Allowed view translations per axis for the current scale, set by setTranslationRanges.
   */
  private final AxisRange translateRangeX = new AxisRange();
  private final AxisRange translateRangeY = new AxisRange();
  private final AxisRange scaleRange = new AxisRange();
  /**
   * cellRange and fitRange hold on-screen cell sizes in dp. cellRange bounds play zoom and
   * fitRange accepts a fitted size.
   */
  private final AxisRange cellRange = new AxisRange();
  private final AxisRange fitRange = new AxisRange();
  /**
   * Allowed play scales, equal to baseScale times cellRange's bounds. Both pinch zoom and
   * computeTargetMatrix clamp into it.
   */
  private final AxisRange panLimits = new AxisRange();
  private final ArrayList<Cell> tiles = new ArrayList<>();

  /**
   * Where the scaled board is larger than gridBounds on an axis, translation may run from the
   * negative overflow up to 0, so each edge can be scrolled into view. Otherwise it is pinned to
   * half the spare space, which centres the board. E.g. width 1080, board width 400 and scale 4
   * give padding -520 and range [-520, 0]. At scale 2 the padding is 280 and the translation is
   * fixed at 140, with a span of 0.
   */
  private void setTranslationRanges(float scale) {
    float delta = 0;
    float padding = gridBounds.width() - scale * gridRect.width();
    if (padding < delta) {
      translateRangeX.setRange(padding, 0.0f);
    } else {
      translateRangeX.setRange(padding / 2, padding / 2);
    }
    padding = gridBounds.height() - scale * gridRect.height();
    if (padding < delta) {
      translateRangeY.setRange(padding, 0.0f);
    } else {
      translateRangeY.setRange(padding / 2, padding / 2);
    }
  }

  /**
   * new Handler() binds to the looper of the thread that first posts, normally the UI thread here.
   */
  private void ensureHandler() {
    if (handler == null) {
      handler = new Handler();
    }
  }

  /**
   * NULL and THEEND are not written to state, so a save taken after finishSession still records
   * the last real mode.
   */
  protected final void setCurMode(Mode mode) {
    curMode = mode;
    if (curMode == Mode.NULL || curMode == Mode.THEEND) {
      // do not save
    } else {
      state.setMode(mode);
    }
  }

  private PointF getSavedTouchPoint(PointF point) {
    return state.copyTouchPoint(point);
  }

  protected final TransformMatrix getSavedMatrix(TransformMatrix pmat){
    return state.copyMatrix(pmat);
  }

  /**
   * A pivot of 0 makes the scale act about the top-left corner, so the view's translation equals
   * the matrix translation and scale is applied equally on both axes.
   */
  protected final void setMatrix(TransformMatrix mat) {
    setPivotX(0);
    setPivotY(0);
    PointF tl = new PointF();
    float scale = mat.extractTranslation(tl);
    setScaleX(scale);
    setScaleY(scale);
    setTranslationX(tl.x);
    setTranslationY(tl.y);

  }

  protected final void setSavedMatrix(Matrix mat) {
    state.setMatrix(mat);
  }

  private void setSavedTouchPoint(PointF p) {
    state.setTouchPoint(p);
  }

  /**
   * Maps the board bounds back through the view's current matrix, giving the visible part of the
   * board, and returns the same Rect instance that was passed in; callers recycle it to DrawPool.
   */
  public final Rect mapRectToScreen(Rect srect) {
    TransformMatrix mat = DrawPool.Companion.obtainMatrix();
    mat.set(getMatrix());
    mapRect(srect, mat);
    DrawPool.Companion.recycle(mat);
    return srect;
  }

  /**
   * Any earlier quote box is removed first, so entering SHOWQUOTE again does not stack boxes. The
   * text is the quote for the current puzzle number.
   */
  private void setupQuoteBox(PuzzleActivity2 a) {

    int boxId = a.getLayoutData().getQuoteBoxId();
    View boxOld = a.getLayoutData().getRootView().findViewById(boxId);
    if (boxOld != null) {
      a.getLayoutData().getRootView().removeView(boxOld);
    }


    View box = a.createQuoteBox();
    TextView tv = box.findViewById(a.getLayoutData().getQuoteTextId());
    CharSequence text = Quote.companion.getQuoteByNumber(a.getPuzzleNumber()).getQuote();
    tv.setText(text);

    a.getLayoutData().getRootView().addView(box);

  }

  /**
   * Attached only to the fling animator by startAnimation. Both ending and cancelling return to
   * PLAY at the saved matrix, but only while the mode is still FLING. A touch that already moved
   * to DRAW or MOVE keeps its mode.
   */
  private final AnimatorListenerAdapter flingEndListener = new AnimatorListenerAdapter() {

    @Override
    public void onAnimationCancel(Animator animation) {
      if (curMode != Mode.FLING)
        return;
      if (!isPuzzleActive(PuzzleView.this))
        return;
      stopFling();
      enterPlayMode(getSavedMatrix(new TransformMatrix()));
    }

    @Override
    public void onAnimationEnd(Animator animation) {
      if (curMode != Mode.FLING)
        return;
      if (!isPuzzleActive(PuzzleView.this))
        return;
      stopFling();
      enterPlayMode(getSavedMatrix(new TransformMatrix()));
    }

  };

  /**
   * Set on the view's property animator in startGame, so each animated transition lands in its
   * resting mode when it finishes. The cancel branches also stop sounds for the win stages.
   */
  private final AnimatorListenerAdapter animEndListener = new AnimatorListenerAdapter() {

    @Override
    public void onAnimationCancel(Animator animation) {
      if (!isPuzzleActive(PuzzleView.this))
        return;

      switch (curMode) {
      case ANIMTOPLAY:
        enterPlayMode(getSavedMatrix(new TransformMatrix()));
        break;
      case ANIMTOVIEW:
        enterMode(Mode.VIEW);
        break;
      // The saved touch point is refreshed from the final position before returning to play.
      case AUTOSCROLL:
        centerOnTouch();
        enterPlayMode(getSavedMatrix(new TransformMatrix()));
        break;
      case ANIMTOPUZZ:
        SoundManager.instance.stopAll();
        enterMode(Mode.SHOWPUZZ);
        break;
      case ANIMTOQUOTE:
        SoundManager.instance.stopAll();
        enterMode(Mode.SHOWQUOTE);
        break;
      // A cancel while showing the picture makes the fade view fully opaque and skips directly to
      // the quote.
      case SHOWPIC:
        if (fadeView != null) {
          fadeView.setAlpha(1);
        }
        SoundManager.instance.stopAll();
        enterMode(Mode.SHOWQUOTE);
        break;
      default:
        break;
      }

    }

    @Override
    public void onAnimationEnd(Animator animation) {
      if (!isPuzzleActive(PuzzleView.this))
        return;
      switch (curMode) {
      case ANIMTOPLAY:
        enterPlayMode(getSavedMatrix(new TransformMatrix()));
        break;
      case ANIMTOVIEW:
        enterMode(Mode.VIEW);
        break;
      case AUTOSCROLL:
        centerOnTouch();
        enterPlayMode(getSavedMatrix(new TransformMatrix()));
        break;
      case ANIMTOPUZZ:
        enterMode(Mode.SHOWPUZZ);
        break;
      case ANIMTOQUOTE:
        enterMode(Mode.SHOWQUOTE);
        break;
      default:
        break;
      }
    }


  };

  /**
   * Lets subclasses hook the same mode-finishing listener onto their own animations.
   */
  protected final AnimatorListenerAdapter getAnimatorListener() {
    return animEndListener;
  }

  /**
   * The body is empty, so no children are reported to accessibility services.
   */
  @Override
  public void addChildrenForAccessibility(ArrayList<View> outChildren) {
  }

  private static int getActivePointer(PuzzleView that){
    return that.activePointer;
  }

  private static boolean isPuzzleActive(PuzzleView that) {
    return that.isPuzzleShown();
  }

  private final ScaleGestureDetector scaleDetector;
  /**
   * Feeds a cancelled copy of ev to the scale detector to end any gesture in progress. The copy is
   * recycled here, and the caller's event is left untouched.
   */
  private boolean cancelTouch(MotionEvent ev) {
    MotionEvent evCancel = MotionEvent.obtain(ev);
    evCancel.setAction(MotionEvent.ACTION_CANCEL);
    boolean result = scaleDetector.onTouchEvent(evCancel);
    evCancel.recycle();
    return result;
  }

  /**
   * The detector can throw on inconsistent pointer data. When it does, the error is logged, the
   * detector is reset through cancelTouch, and the event counts as unhandled.
   */
  private boolean dispatchScaleTouch(MotionEvent ev) {
    try {
      return scaleDetector.onTouchEvent(ev);
    } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
      AppLog.instance.log("caught " + e + " after scaleDetector.onTouchEvent with action "
          + ev.getActionMasked());
      cancelTouch(ev);
      return false;
    }
  }

  private boolean isInsideGrid(PointF pt) {
    return bounds.contains(pt.x, pt.y);
  }

  private final class TapListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onDoubleTap(MotionEvent e) {
      boolean result = false;
      centerOnTouch();
      PointF touch = DrawPool.Companion.obtainPointF();
      touch.set(e.getX(), e.getY());
      TransformMatrix xform = new TransformMatrix(getMatrix());
      PointF tp = DrawPool.Companion.obtainPointF();
      xform.inverseMapPoint(tp, touch);
      if (tryErase(tp)) {
        result = true;
      } else {
        result = super.onDoubleTap(e);
      }
      DrawPool.Companion.recycle(tp);
      DrawPool.Companion.recycle(touch);
      return result;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      if (!isPuzzleActive(PuzzleView.this))
        return true;
      if (curMode == Mode.START)
        return true;
      if (e1 == null || e2 == null) {
        return true;
      }
      if (curMode != Mode.MOVE) {
        return true;
      }
      if (translateRangeX.getSpan() == 0 && translateRangeY.getSpan() == 0) {
        return true;
      }
      flingVelocity.set(velocityX, velocityY);
      enterMode(Mode.FLING);
      return true;
    }
  }

  /**
   * Gates the HOWTOSCROLL hint: the board must be able to move more than a third of the smallest
   * cell size on some axis. E.g. a cellRange minimum of 32 gives a threshold of about 10.7.
   */
  private boolean canScrollFarEnough() {
    float minCellSize = cellRange.getMin();
    float threshold = minCellSize / 3;

    return translateRangeX.getSpan() > threshold || translateRangeY.getSpan() > threshold;
  }

  private final class ScaleListener extends
      ScaleGestureDetector.SimpleOnScaleGestureListener {
    private final PointF focusPoint = new PointF();

    @Override
    public boolean onScale(ScaleGestureDetector deltaDetector) {
      PointF newTranslation;
      float scale;

      if (!isPuzzleActive(PuzzleView.this))
        return true;

      if (curMode == Mode.START)
        return true;
      if (getActivePointer(PuzzleView.this) == MotionEvent.INVALID_POINTER_ID)
        return true;
      scale = deltaDetector.getScaleFactor();
      if (Float.isNaN(scale)){
        return true;
      }
      // consume implausible scale factors without applying them
      if (scale > 10) {
        return true;
      }
      if (scale < 0.1f) {
        return true;
      }
      // Returning false for factors within 0.001 of 1 lets ScaleGestureDetector keep accumulating
      // until the change is large enough to apply.
      if (scale > 0.999 && scale < 1.001) {
        return false;
      }

      TransformMatrix mat = new TransformMatrix(PuzzleView.this.getMatrix());

      PointF tl = new PointF();
      float currentScale = mat.extractTranslation(tl);

      scale = panLimits.clamp(currentScale * scale);

      // At a panLimits bound the clamped scale equals the current one, so nothing changes.
      if (scale == currentScale) {
        return false;
      }
      centerOnTouch();
      PointF focus = mat.inverseMapPoint(new PointF(), focusPoint);
      newTranslation = new PointF();
      // With focus f in board units and old and new scales s and s', a translation of f·(s−s')+tl
      // keeps f in place on screen. E.g. f=(100,50), s=2, s'=3 and tl=(10,20) give (-90,-30), and
      // 100·3−90 = 210 = 100·2+10.
      float delta = currentScale - scale;
      newTranslation.set(focus.x * delta + tl.x, delta * focus.y + tl.y);
      mat.setUniformScale(scale);
      mat.postTranslate(newTranslation.x, newTranslation.y);
      setMatrix(mat);
      // The ranges are recomputed for the new scale, but this translation is not clamped to them
      // here.
      applyTranslationRanges(PuzzleView.this, scale);
      setSavedMatrix(mat);

      TileViewSet tvs = TileManager.instance.activate(TileManager.ViewMode.PLAY);
      if (tvs == null) {
        finishSession();
        return false;
      }
      // The visible region is grown by one cell on each side so that neighbouring tiles are ready
      // before they scroll in.
      Rect tneib = mapRectToScreen(DrawPool.Companion.obtainRect());
        if (PuzzleActivity2.Companion.getGrid() != null) {
          int padding = PuzzleFragment.Companion.getCellSize();
          tneib.inset(-padding, -padding);
        }
        tvs.updateVisibleRegion(tneib, true);
      DrawPool.Companion.recycle(tneib);

      return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
      if (getActivePointer(PuzzleView.this) == MotionEvent.INVALID_POINTER_ID) {
        return false;
      }
      focusPoint.set(detector.getFocusX(), detector.getFocusY());
      return super.onScaleBegin(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
      super.onScaleEnd(detector);
    }

  }

  private final int flashMinLength;
  private boolean isPuzzleShown(){
    PuzzleActivity2 p = PuzzleActivity2.Companion.getActive();
    return p != null && p.isBoardActive();
  }

  private final Scroller flinger;

  private final ScreenMetrics activityHelper;
  /**
   * Reads the colours and board rectangle and picks dp ranges for each geometry, with tablets
   * allowing larger cells and margins. It must run before sizeTilePool, updateScaleLimits and
   * computeFullMatrix, which read these ranges.
   */
  private void initGeometry(PuzzleActivity2 a, final PuzzleFragment G) {
    viewColor = a.getLayoutData().getViewColor();
    playColor = a.getLayoutData().getPlayColor();
    puzzleColor = a.getLayoutData().getPuzzleColor();
    gridRect.set(G.getInnerRect(new Rect()));
    bounds.set(gridRect);
    switch (Geometry.getGeometry()) {
    case COOKIE:
    case RECT:
      if (activityHelper.isTablet()) {
        scaleRange.setRange(1, 72);
        cellRange.setRange(36, 76);
        fitRange.setRange(42, 46);
        insetPx = activityHelper.dpToPxRounded(25);
      } else {
        scaleRange.setRange(1, 68);
        cellRange.setRange(32, 72);
        fitRange.setRange(36, 40);
        insetPx = activityHelper.dpToPxRounded(15);
      }
      break;
    case HEX:
      if (activityHelper.isTablet()) {
        scaleRange.setRange(1, 72);
        cellRange.setRange(36, 76);
        fitRange.setRange(46, 52);
        insetPx = activityHelper.dpToPxRounded(25);
      } else {
        scaleRange.setRange(1, 68);
        cellRange.setRange(32, 72);
        fitRange.setRange(44, 50);
        insetPx = activityHelper.dpToPxRounded(15);
      }
      break;
    case BLOB:
      if (activityHelper.isTablet()) {
        scaleRange.setRange(1, 72);
        cellRange.setRange(32, 76);
        fitRange.setRange(42, 46);
        insetPx = activityHelper.dpToPxRounded(25);
      } else {
        scaleRange.setRange(1, 68);
        cellRange.setRange(28, 72);
        fitRange.setRange(36, 40);
        insetPx = activityHelper.dpToPxRounded(15);
      }
      break;
    default:
      AppLog.instance.die("no geometry!");
      throw null;
    }

    // Multiplying a dp size by baseScale gives the view scale at which getCellSize() view units
    // appear that many dp. E.g. density 3 and padding 20 give 0.15, so 32 dp becomes scale 4.8 and
    // 20 units show as 96 px.
    baseScale = activityHelper.getDensity() / PuzzleFragment.Companion.getCellSize();
  }

  /**
   * Converts the board's fit into gridBounds into a cell size in dp. If that size lies inside
   * fitRange it sets minScale, otherwise fitRange's maximum does. E.g. with a phone RECT fitRange
   * of 36 to 40, a fit giving 38 dp keeps 38 and a fit giving 60 dp uses 40. It is rerun on start,
   * resume and restart because gridBounds can change.
   */
  private void updateScaleLimits(PuzzleActivity2 a) {
    a.getBoardBounds(gridBounds);
    float fallback = fitRange.getMax();
    RectF wrect = new RectF(gridBounds);
    TransformMatrix fit = TransformMatrix.Companion.fromRectToRect(bounds, wrect);
    float cellDp = activityHelper.pxToDp(fit.getScale() * PuzzleFragment.Companion.getCellSize());
    float chosen = fitRange.contains(cellDp) ? cellDp : fallback;
    minScale = baseScale * chosen;
    panLimits.setRange(baseScale * cellRange.getMin(), baseScale * cellRange.getMax());
  }

  /**
   * Static access to setTranslationRanges from the inner scale listener.
   */
  private static void applyTranslationRanges(PuzzleView that, float scale) {
    that.setTranslationRanges(scale);
  }

  @Override
  public void invalidate() {
    super.invalidate();
  }

  /**
   * A BoardView child filled with puzzleColor, faded in during SHOWPIC and kept opaque on the
   * quote screen.
   */
  private View fadeView;

  /**
   * pt is in board coordinates. Erasing works only in PLAY, on a cell whose chain has more than
   * one cell. The chain is shrunk to a single cell and drawn thin, and erasedPath makes
   * onTouchEvent drop the rest of the gesture.
   */
  private boolean tryErase(PointF pt) {

    PuzzleFragment G = PuzzleActivity2.Companion.getGrid();
    if (G == null)
      return false;
    Cell c;
    PPath tch;

    if (curMode != Mode.PLAY)
      return false;
    c = G.getCellAt(pt);
    if (c == null)
      return false;
    tch = c.getChain();
    if (tch == null) {
      return false;
    }
    if (tch.getLength() <= 1) {
      return false;
    }
    tch.shrinkToOne(G);
    tch.setDisplayMode(Cell.CellKind.THIN);
    SoundManager.instance.play(PPApplication.getInstance().getApplicationContext(),
        PuzzleActivity.SoundEffect.ERASEDPATH);
    erasedPath = true;
    return true;
  }

  /**
   * Fits the board, grown on every side by the preview frame's total width, into the part of
   * gridBounds that the layout gives to the picture. That part is a width fraction in landscape
   * and a height fraction in portrait, less 5% on each side. E.g. a width of 1000 and a fraction
   * of 0.6 give 600, and the inset leaves 30 to 570.
   */
  private TransformMatrix computeFitMatrix(PuzzleFragment G) {
    PuzzleActivity2 a = PuzzleActivity2.Companion.getActive();
    if (a == null)
      return new TransformMatrix(1.0f);
    boolean isLandscape = activityHelper.isLandscape();

    RectF wrect = new RectF(gridBounds);
    if (isLandscape) {
      float fraction = a.getLayoutData().getQpWidthPct();
      wrect.right = fraction * wrect.right + (1 - fraction) * wrect.left;
    } else {
      float fraction = a.getLayoutData().getQpHeightPct();
      wrect.bottom = fraction * wrect.bottom + (1 - fraction) * wrect.top;
    }
    wrect.inset(0.05f * wrect.width(), 0.05f * wrect.height());
    RectF rect = G.getBoundsRectF(new RectF());
    float wedge = -(float) a.getLayoutData().getPreviewWinFrame().getTotalWidth();
    rect.inset(wedge, wedge);
    return TransformMatrix.Companion.fromRectToRect(rect, wrect);
  }

  /**
   * A decelerating scroller without flywheel, using the platform's scroll friction.
   */
  private static Scroller createFlinger(PuzzleActivity a) {
    Scroller result;
    result = new Scroller(a, new DecelerateInterpolator(), false);
    result.setFriction(scrollFriction);
    return result;
  }

  /**
   * Stops the fling, every animation and every pending handler post, then recycles tile bitmaps.
   * finishSession calls it after switching to THEEND.
   */
  public final void cleanup() {
    stopFling();
    cancelAllAnimations();
    removePendingCallbacks();
    TileManager.instance.recycleBitmaps();

  }

  private void stopFling() {
    flinger.forceFinished(true);
  }

  /**
   * Only one tracked animator runs at a time. It carries flingEndListener, so it is used only for
   * flings.
   */
  private ValueAnimator startAnimation(ValueAnimator animator) {
    cancelAnimator();
    runningAnimator = animator;
    animator.addListener(flingEndListener);
    return animator;
  }

  private static void runScheduledStep(PuzzleView that) {
    that.scheduleViewStep();
  }

  // advances the flash sequence one step and schedules the next one
  private void scheduleViewStep() {
    PuzzleFragment G = PuzzleActivity2.Companion.getGrid();
    if (G == null) {
      finishSession();
      return;
    }
    flashIndex = G.setCellsColorIndex(tiles, flashIndex);
    postDelayedRunnable(new Runnable() {
      @Override
      public final void run() {
        runScheduledStep(PuzzleView.this);
      }
    }, flashDelay);
    TileViewSet tvs = TileManager.instance.activate(TileManager.ViewMode.VIEW);
    if (tvs == null) {
      finishSession();
      return;
    }
    tvs.refreshViews(false);
  }

  /**
   * Runs from deferredTask. COMPLETION leads to ANIMTOPUZZ, SHOWPUZZ leads to SHOWPIC, and SHOWPIC
   * leads to ANIMTOQUOTE. The animated stages are finished by animEndListener, and a post landing
   * in any other mode does nothing.
   */
  private void advanceEndSequence() {
    if (!isPuzzleShown()) {
      finishSession();
    } else {
      switch (curMode) {
      case COMPLETION:
        enterMode(Mode.ANIMTOPUZZ);
        break;
      case SHOWPUZZ:
        enterMode(Mode.SHOWPIC);
        break;
      case SHOWPIC:
        enterMode(Mode.ANIMTOQUOTE);
        break;
      default:
        break;
      }
    }
  }

  /**
   * Starts transparent and sized to the board's inner rectangle.
   */
  private View newFadeView(PuzzleActivity a) {
    BoardView result;
    result = new BoardView(a);
    result.setBackgroundColor(puzzleColor);
    result.setAlpha(0);

    FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(gridRect.width(), gridRect.height());
    addView(result, p);
    return result;
  }

  /**
   * initGeometry must precede sizeTilePool, which reads cellRange.
   */
  public PuzzleView(PuzzleActivity2 play, Bundle savedState, PpzReader rdr, PuzzleFragment G) {
    super(play);
    // Created first because enterMode(COMPLETION) and later stages post it.
    deferredTask = new Runnable() {
      @Override
      public final void run() {
        advanceEndSequence();
      }
    };
    activityHelper = new ScreenMetrics(play);
    initGeometry(play, G);
    // At least 20, or 0.5% of the cell total when larger. E.g. a total of 10000 gives 50, and 2000
    // gives 20.
    flashMinLength = Math.max((int) (0.005f * G.getCellTotal()), 20);
    scaleDetector = new ScaleGestureDetector(play, new ScaleListener());
    gestureDetector = new GestureDetector(play, new TapListener());
    flinger = createFlinger(play);
    // Decides the starting mode before the tile views exist. startGame acts on it later.
    restoreState(play, savedState, rdr);
    this.setupTileViews(play);

    // The smallest play cell size in pixels. E.g. 32 dp at density 3 is 96 px.
    sizeTilePool(play, Math.round(activityHelper.dpToPx(cellRange.getMin())), G);
    // popupWait and didWin come from the bundle only when isFreshStart() is false; otherwise they
    // stay 0 and false.
    if (!play.isFreshStart()) {
      popupWait = savedState != null ? savedState.getInt("popupWait", 0) : 0;
      didWin = savedState != null ? savedState.getBoolean("didWin", false) : false;
    }
    setupPopups(play);
  }

  private void setupTileViews(PuzzleActivity2 a) {
    TileManager.instance.initViews(a);
    TileManager.instance.bindViewGroup(this);
  }



  /**
   * Chooses the starting mode. NEW starts in VIEW. SOLVED goes to SHOWQUOTE. SAVED takes the
   * bundle state unless isFreshStart() is true or its mode is NULL or START; play modes resume in
   * PLAY, or VIEW when isFromSave(), and anything else opens in VIEW. Other puzzle states keep the
   * reader's mode.
   */
  private void restoreState(PuzzleActivity2 a, Bundle savedState, PpzReader rdr) {
    // Begins from the state stored in the file. The puzzle's progress state then decides how much
    // of it, or of the bundle, is kept.
    PathPixState fileState = PathPixState.Companion.readState(rdr);
    state.copyFrom(fileState);
    PuzzleProgress.PuzzleState puzzleState = DefaultPuzzleProgress.instance.getPuzzle(a.getPuzzleNumber()).getState();
    boolean wasSolved = false;
    switch (puzzleState) {
    case NEW:
      state.setMode(Mode.VIEW);
      return;
    // A solved puzzle always opens on SHOWQUOTE. The flag only records whether it was already
    // solved, which is true on a fresh start or when the bundle flag is set, and a missing key
    // counts as true.
    case SOLVED:
      if (a.isFreshStart()
          || (savedState != null && savedState.getBoolean("startingWithSolvedPuzzle", true))) {
        wasSolved = true;
      }
      break;
    case SAVED:
        PathPixState saved;
        if (a.isFreshStart()) {
          saved = null;
        } else {
          saved = PathPixState.Companion.fromBundle(savedState);
        }
        // Bundle states in NULL or START are ignored, so the file state stands.
        if (saved != null
            && (saved.getMode() == Mode.NULL || saved.getMode() == Mode.START)) {
          saved = null;
        }
        if (saved != null) {
          state.copyFrom(saved);
        }
      if (state.getMode() == Mode.START || state.getMode() == Mode.NULL
          || completionModes.contains(state.getMode())) {
        state.reset();
      }
      // A mode that is still in the win sequence at this point takes the same path as SOLVED.
      if (completionModes.contains(state.getMode())) {
        if (a.isFreshStart()
            || (savedState != null && savedState.getBoolean("startingWithSolvedPuzzle", true))) {
          wasSolved = true;
        }
      } else {
        switch (state.getMode()) {
        case FLING:
        case MOVE:
        case PLAY:
        case AUTOSCROLL:
        case DRAW:
        case ANIMTOPLAY:
          // Play-related modes resume in PLAY, except that when isFromSave is true they open in
          // VIEW.
          if (state.isFromSave()) {
            state.setMode(Mode.VIEW);
          } else {
            state.setMode(Mode.PLAY);
          }
          return;
        default:
          state.setMode(Mode.VIEW);
          return;
        }
      }
      break;
    default:
      return;
    }
    startingWithSolvedPuzzle = wasSolved;
    state.setMode(Mode.SHOWQUOTE);


  }

  @Override
  public void invalidate(Rect dirt) {
    super.invalidate(dirt);
  }

  @Override
  public void invalidate(int l, int t, int r, int b) {
    super.invalidate(l, t, r, b);
  }

  /**
   * Draws nothing itself. The first draw with a live, non-finishing activity and a grid starts the
   * game while the mode is still START.
   */
  @Override
  protected void onDraw(Canvas c) {
    PuzzleActivity2 a = PuzzleActivity2.Companion.getActive();
    if (a == null){
      return;
    }
    if(a.isFinishing()){
      return;
    }
    PuzzleFragment G = PuzzleActivity2.Companion.getGrid();
    if (G != null) {
      if (curMode == Mode.START) {
        startGame(a, G);
      }
    }
  }

  /**
   * Returning true sends every touch to this view's onTouchEvent, so children never receive
   * touches.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {

    return true;
  }

  private final GestureDetector gestureDetector;

  private void setDidWin(boolean val){
    didWin = val;
  }

  private void setStartingWithSolvedPuzzle(boolean val) {
    startingWithSolvedPuzzle = val;
  }

  /**
   * Runs each frame of the fling animator. Once the scroller finishes it cancels the animator, and
   * flingEndListener then returns to PLAY.
   */
  private static final class FlingAnimatorUpdateListener
      implements ValueAnimator.AnimatorUpdateListener {
    PuzzleView outer;
    FlingAnimatorUpdateListener(PuzzleView val){
      super();
      outer = val;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator v) {
      if (getFlinger(outer).isFinished()) {
        v.cancel();
        return;
      }
      PuzzleFragment G = PuzzleActivity2.Companion.getGrid();
      if (G == null) {
        outer.finishSession();
        return;
      }
      TileViewSet tvs = TileManager.instance.activate(TileManager.ViewMode.PLAY);
      if (tvs == null) {
        outer.finishSession();
        return;
      }
      outer.onFlingUpdate(G, tvs, getFlinger(outer), v);
    }
  }

  private static Scroller getFlinger(PuzzleView that) {
    return that.flinger;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    Rect tneib;

    if (curMode == Mode.START) // the board is not ready for input yet.
      return true;
    if (!isPuzzleActive(PuzzleView.this))
      return true;

    PuzzleFragment G = PuzzleActivity2.Companion.getGrid();
    if (G == null) {
      return true;
    }


    // Hand touches in screen coordinates to the scale detector; cancel a
    // running scale gesture when not in a movable mode.
    TransformMatrix m0 = new TransformMatrix(getMatrix());
    MotionEvent evScreen = MotionEvent.obtain(ev);
    evScreen.transform(getMatrix());
    if (curMode == Mode.MOVE || curMode == Mode.PLAY) {
      dispatchScaleTouch(evScreen);
    } else if (scaleDetector.isInProgress()) {
      cancelTouch(evScreen);
    }
    // A double tap that erased a path ends the gesture right away: play is re-entered at the
    // current matrix and the scale detector is reset.
    if (curMode == Mode.PLAY || curMode == Mode.DRAW || curMode == Mode.MOVE) {
      gestureDetector.onTouchEvent(evScreen);
      if (erasedPath) {
        erasedPath = false;
        enterPlayMode(new TransformMatrix(getMatrix()));
        cancelTouch(evScreen);
        evScreen.recycle();
        return true;
      }
    }
    evScreen.recycle();

    int l = 0, index = 0;
    int act = ev.getActionMasked();

    PointF touch;
    switch (act) {
    // Every inner branch returns. DRAW has no break, so after fixing the path's display it falls
    // into MOVE, and both end in PLAY at the current matrix.
    case MotionEvent.ACTION_CANCEL:
    case MotionEvent.ACTION_UP:
      // touch action terminated
      activePointer = MotionEvent.INVALID_POINTER_ID;

      switch (curMode) {
      default:
        return true;
      case DRAW:
        PPath strand = activeStrand;
        if (strand != null) {
          if (strand.isComplete()) {
            strand.setDisplayMode(Cell.CellKind.COMPLETE);
          } else {
            strand.setDisplayMode(Cell.CellKind.THIN);
          }
        }
      case MOVE:
        TransformMatrix mat = new TransformMatrix(getMatrix());
        enterPlayMode(mat);
        return true;
      }

    case MotionEvent.ACTION_POINTER_UP:
      if (activePointer == MotionEvent.INVALID_POINTER_ID) {
        return true;
      }
      // a secondary pointer was lifted; if it was the active one, continue with another
      index = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
          >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
      int pid = ev.getPointerId(index);

      if (pid == activePointer) {
        // Another pointer takes over: pointer 1 if index 0 was lifted, otherwise pointer 0.
        // dragAnchor is re-anchored to it so the drag does not jump.
        l = 0;
        if (index == 0)
          l = 1;
        float x = ev.getX(l);
        float y = ev.getY(l);
        touch = new PointF(x, y);
        m0.mapPoint(dragAnchor, touch);
        activePointer = ev.getPointerId(l);
      }
      lastHitTile = null;
      return true;

    case MotionEvent.ACTION_DOWN:
      touch = DrawPool.Companion.obtainPointF();
      touch.set(ev.getX(), ev.getY());
      activePointer = ev.getPointerId(0);
      Cell tch = G.getCellAt(touch);

      switch (curMode) {
      // A tap inside the board stores the point and zooms into play centred there. The pointer is
      // cleared so the rest of the gesture is ignored.
      case VIEW:
        if (isInsideGrid(touch)) {
          activePointer = MotionEvent.INVALID_POINTER_ID;
          setSavedTouchPoint(touch);
          enterMode(Mode.ANIMTOPLAY);
        }
        break;
      case FLASH:
        if (isInsideGrid(touch)) {
          activePointer = MotionEvent.INVALID_POINTER_ID;
          setSavedTouchPoint(touch);
          onFlashFinished(Mode.ANIMTOPLAY);
        }
        break;
      // A removable cell grabs its chain for drawing. A complete chain touched at its head is
      // reversed first. An empty or blocked cell starts a drag. Any other cell does nothing.
      case PLAY:
        if (tch != null && tch.isRemovable()) {
          activeStrand = tch.getChain();
          centerOnTouch();
          if (activeStrand != null) {
            if (activeStrand.isComplete() && activeStrand.isHead(tch)) {
              activeStrand.reverse();
            }
            if (!activeStrand.isComplete()) {
              activeStrand.setDisplayMode(Cell.CellKind.HIGHLIGHTED);
            }
            lastHitTile = null;

            enterMode(Mode.DRAW);
          }
        } else if (tch == null || tch.isBlocked()) {
          // tap on empty or blocked cell: start a move
          m0.mapPoint(dragAnchor, touch);
          enterMode(Mode.MOVE);
        }

        break;
      // Cancelling fires animEndListener.onAnimationCancel, which moves straight into the
      // animation's target mode.
      case ANIMTOPLAY:
      case ANIMTOVIEW:
        animate().cancel();
        break;
      case AUTOSCROLL:
        stopAutoscroll(Mode.PLAY);
        break;
      // Any tap on the quote screen finishes the activity with its result.
      case SHOWQUOTE:
      case ENDWINSEQ:
        PuzzleActivity2 pa = PuzzleActivity2.Companion.getActive();
        if (pa != null) {
          pa.finishWithResult();
        }
        break;
      // A touch during a fling freezes the current position and then acts as in PLAY, except that
      // other cells return to PLAY. Once the mode has left FLING, the finished scroller's cancel
      // has no effect on it.
      case FLING:
        setSavedMatrix(getMatrix());
        centerOnTouch();
        if (tch != null && tch.isRemovable()) {
          activeStrand = tch.getChain();
          if (activeStrand != null) {
            if (activeStrand.isComplete() && activeStrand.isHead(tch)) {
              activeStrand.reverse();
            }
            if (!activeStrand.isComplete()) {
              activeStrand.setDisplayMode(Cell.CellKind.HIGHLIGHTED);
            }
            lastHitTile = null;
            enterMode(Mode.DRAW);
          }
        } else if (tch == null || tch.isBlocked()) {
          m0.mapPoint(dragAnchor, touch);
          enterMode(Mode.MOVE);
        } else {
          enterPlayMode(new TransformMatrix(getMatrix()));
        }
        stopFling();
        break;
      default:
        break;
      }

      DrawPool.Companion.recycle(touch);
      return true;

    case MotionEvent.ACTION_MOVE:
      boolean isSinglePointer;
      // While a pinch is running, single-finger moves are ignored unless the mode is MOVE.
      isSinglePointer = activePointer != MotionEvent.INVALID_POINTER_ID;
      if (isSinglePointer && scaleDetector.isInProgress() && curMode != Mode.MOVE) {
        isSinglePointer = false;
      }

      l = ev.findPointerIndex(activePointer);


      if (!isSinglePointer) {
        return true;
      }
      switch (curMode) {
      // A drag starts after more than 3 units if the press has lasted over 150 ms, otherwise after
      // more than 12. E.g. 8 units at 100 ms is ignored, and 5 units at 200 ms moves. Below the
      // threshold dragAnchor stays put, so small moves add up.
      case MOVE:
        {
          float x = ev.getX(l);
          float y = ev.getY(l);
          PointF pt = new PointF(x, y);
          PointF wt = new PointF();
          wt = m0.mapPoint(wt, pt);
          PointF delta = new PointF();
          delta.x = wt.x - dragAnchor.x;
          delta.y = wt.y - dragAnchor.y;
          boolean bigEnough = false;
          float distance = Math.max(Math.abs(delta.x), Math.abs(delta.y));
          bigEnough = (ev.getEventTime() - ev.getDownTime() > 150 && distance > 3) || distance > 12;
          if (!bigEnough) {
            return true;
          }

          clampTranslation(getTranslationX() + delta.x, getTranslationY() + delta.y);
          dragAnchor.set(wt);
          m0.set(getMatrix());
          setSavedMatrix(m0);
          centerOnTouch();
          TileViewSet tvs = TileManager.instance.activate(TileManager.ViewMode.PLAY);
          if (tvs == null) {
            finishSession();
            return true;
          }
          tneib = mapRectToScreen(DrawPool.Companion.obtainRect());
          int pad = -PuzzleFragment.Companion.getCellSize();
          tneib.inset(pad, pad);

          tvs.updateVisibleRegion(tneib, true);
          DrawPool.Companion.recycle(tneib);
        }
        return true;

      // Batched historical samples are replayed in order before the current one. The loop stops
      // once a sample has ended DRAW, such as a completed path, so later samples do not act on a
      // path that is no longer active.
      case DRAW:
        int historySize = ev.getHistorySize();
        int itt;
        touch = DrawPool.Companion.obtainPointF();
        for (itt = 0; itt < historySize; ++itt) {
          if (curMode != Mode.DRAW) {
            break;
          }
          touch.set(ev.getHistoricalX(l, itt), ev.getHistoricalY(l, itt));
          handleDrawTouch(G, activeStrand, touch);
        }
        if (curMode == Mode.DRAW) {
          touch.set(ev.getX(l), ev.getY(l));
          handleDrawTouch(G, activeStrand, touch);
        }
        DrawPool.Companion.recycle(touch);
        return true;

      default:
        return true;
      }

    }
    return true;
  }

  /**
   * Stacked hints are shown one at a time by enterPlayMode. The flash and bright-ring hints are
   * held in separate fields instead.
   */
  private void setupPopups(PuzzleActivity2 a) {
    if (a.canShowAlert(AlertManager.AlertType.WHITESPACE)){
      popupStack.push(AlertManager.AlertType.WHITESPACE);
    }

    if (a.canShowAlert(AlertManager.AlertType.HOWTOSCROLL)){
      popupStack.push(AlertManager.AlertType.HOWTOSCROLL);
    }

    if (a.canShowAlert(AlertManager.AlertType.HOWTOPLAY)){
      popupStack.push(AlertManager.AlertType.HOWTOPLAY);
    }

    flashPopup = a.canShowAlert(AlertManager.AlertType.HOWTOFLASH) ? AlertManager.AlertType.HOWTOFLASH : null;
    brightRingsPopup = a.canShowAlert(AlertManager.AlertType.USEBRIGHTRINGS) ? AlertManager.AlertType.USEBRIGHTRINGS : null;

  }

  public final Mode getCurMode() {
    return curMode;
  }
  /**
   * Resets the board and the win flags, removes the quote box and fade view, marks the puzzle NEW
   * and resets the saved state. Leaving FLASH goes through onFlashFinished so flash colours and
   * pending steps are cleared.
   */
  public final void restartPuzzle() {
    PuzzleActivity2 a = PuzzleActivity2.Companion.getActive();
    if (a == null)
      return;
    PuzzleFragment G = PuzzleActivity2.Companion.getGrid();
    if (G == null)
      return;
    TileManager.instance.recycleBitmaps();
    G.resetBoard();

    viewOnly = true;
    updateScaleLimits(a);
    didWin = false;
    startingWithSolvedPuzzle = false;
    removeQuoteBox(a);
    a.setPuzzleState(PuzzleProgress.PuzzleState.NEW, true);
    a.setPvButtonState(PuzzleActivity2.ButtonState.NOBUTTON);

    a.getLayoutData().getHeaderView().setVisibility(VISIBLE);
    a.applyMode(this, Mode.VIEW);
    state.reset();
    if (curMode == Mode.FLASH) {
      onFlashFinished(Mode.VIEW);
    } else {
      enterMode(Mode.VIEW);
    }
    SoundManager.instance.play(PPApplication.getInstance().getApplicationContext(),
        PuzzleActivity.SoundEffect.GAMELOADED);

  }

  /**
   * Also drops the fade view and clears the grid's bitmap, so a later win sequence builds both
   * again.
   */
  private void removeQuoteBox(PuzzleActivity2 a) {
    View box = a.getLayoutData().getRootView().findViewById(a.getLayoutData().getQuoteBoxId());
    if (box != null) {
      a.getLayoutData().getRootView().removeView(box);
    }
    if (fadeView != null) {
      removeView(fadeView);
    }
    fadeView = null;
    PuzzleFragment G = PuzzleActivity2.Companion.getGrid();
    if (G != null) {
      G.clearBitmap();
    }
  }

  /**
   * The only way into PLAY: enterMode(PLAY) just logs. The matrix is applied and saved, the bottom
   * bar is hidden, and tiles are refreshed. Coming from DRAW skips the region update, because
   * drawing leaves the matrix unchanged.
   */
  protected void enterPlayMode(TransformMatrix mat) {
    PuzzleActivity2 a = PuzzleActivity2.Companion.getActive();
    if (a == null) {
      finishSession();
      return;
    }

    TileViewSet tvs = TileManager.instance.activate(TileManager.ViewMode.PLAY);
    if (tvs == null) {
      finishSession();
      return;
    }
    Mode savedMode = curMode;
    setBackgroundColors(Color.BLACK, playColor);
    viewOnly = false;
    setCurMode(Mode.PLAY);
    a.setPvButtonState(PuzzleActivity2.ButtonState.OFF);
    a.setFlashlightState(PuzzleActivity2.ButtonState.NOBUTTON);
    a.getLayoutData().getBottomBar().setVisibility(GONE);
    setMatrix(mat);
    setSavedMatrix(getMatrix());
    if (savedMode != Mode.DRAW) {
      Rect tneib = mapRectToScreen(DrawPool.Companion.obtainRect());
        int padding = PuzzleFragment.Companion.getCellSize();
        tneib.inset(-padding, -padding);
      tvs.updateVisibleRegion(tneib, false);
      DrawPool.Companion.recycle(tneib);
    }

    tvs.refreshViews(false);
    // popupWait is decremented only while popups remain. E.g. after it is set to 5, the checks see
    // 5, 4, 3, 2 and 1 and fail, and the sixth call sees 0 and shows a popup.
    if (!popupStack.isEmpty() && popupWait-- <= 0) {
      while (!popupStack.isEmpty()) {
        AlertManager.AlertType popup = popupStack.pop();
        boolean isOk = false;
        if (popup == null) {
          continue;
        }
        switch (popup) {
        // A scroll hint that cannot apply has already been popped, so it is dropped and the loop
        // tries the next one.
        case HOWTOSCROLL:
          if (canScrollFarEnough()) {
            isOk = true;
          }
          break;
        case HOWTOPLAY:
        case WHITESPACE:
          isOk = true;
          break;
        default:
          break;
        }
        if (isOk) {
          a.performAction(popup);
          popupWait = 5;
          break;
        }
      }

    }
  }

  public final boolean isViewOnly() {
    return viewOnly;
  }

  /**
   * Fits the board inside gridBounds less insetPx, but caps the scale at baseScale times
   * min(scaleRange max, cellRange min). When the fit is larger than that cap, preScale shrinks the
   * view about the board centre. E.g. a cap of 4.8 against a fit of 6 gives 0.8, and the result is
   * 4.8. A fit of 3 is left unchanged.
   */
  private TransformMatrix computeFullMatrix() {
    // compute matrix to show the whole puzzle well centered.
    RectF wrect = new RectF(gridBounds);
    wrect.inset(insetPx, insetPx);
    TransformMatrix result = TransformMatrix.Companion.fromRectToRect(bounds, wrect);
    float scale = baseScale * Math.min(scaleRange.getMax(), cellRange.getMin());
    scale /= result.getScale();
    if (scale < 1) {
      result.preScale(scale, scale, gridRect.centerX(), gridRect.centerY());
    }
    return result;
  }

  /**
   * Each case sets the mode through setCurMode, sets colours and activates a tile set. A missing
   * activity or tile set ends the session.
   */
  protected final void enterMode(Mode newMode) {
    Mode oldMode = curMode;
    if (curMode == Mode.THEEND) {
      return;
    }

    TileViewSet tvs;
    PuzzleActivity2 a = PuzzleActivity2.Companion.getActive();
    if (a == null) {
      finishSession();
      return;
    }
    switch (newMode) {
    case START:
      return;
    // Zooms out over 600 ms, and animEndListener then enters VIEW. The whole board is marked
    // visible, and the refresh is posted to a later loop pass.
    case ANIMTOVIEW:
      {
        setCurMode(newMode);
        setBackgroundColors(viewColor, viewColor);
        a.setPvButtonState(PuzzleActivity2.ButtonState.ON);
        tvs = TileManager.instance.activate(TileManager.ViewMode.VIEW);
        if (tvs == null) {
          finishSession();
          return;
        }
        if (!TileManager.instance.isSinglePane()) {
          tvs.preloadViews();
        }
        TransformMatrix tmat = computeFullMatrix();
        PointF tl = new PointF();
        float scale = tmat.extractTranslation(tl);
        setPivotX(0);
        setPivotY(0);
        animate().scaleX(scale).scaleY(scale).translationX(tl.x).translationY(tl.y).setDuration(600).start();
        tvs.updateVisibleRegion(gridRect, false);
        post(new Runnable() {
          @Override
          public final void run() {
            TileViewSet viewTvs = TileManager.instance.activate(TileManager.ViewMode.VIEW);
            if (viewTvs == null) {
              finishSession();
              return;
            }
            viewTvs.refreshViews(true);
          }
        });
      }
      return;
    // Switches to VIEW at once, without animation. setCurMode must come first, because
    // updateViewOverlay acts only when the mode is VIEW.
    case VIEW:
      setCurMode(newMode);
      setBackgroundColors(viewColor, viewColor);

      a.applyMode(this, newMode);
      a.setPvButtonState(PuzzleActivity2.ButtonState.ON);
      updateViewOverlay();
      setMatrix(computeFullMatrix());
      tvs = TileManager.instance.activate(TileManager.ViewMode.VIEW);
      if (tvs == null) {
        finishSession();
        return;
      }
      tvs.updateVisibleRegion(gridRect, false);
      tvs.refreshViews(true);
      return;
    // Flashing is allowed only from VIEW. The unfinished cells are collected into tiles, and their
    // colour index cycles every flashDelay.
    case FLASH:
      {
        PuzzleFragment G = PuzzleActivity2.Companion.getGrid();
        if (G == null) {
          finishSession();
          return;
        }
        if(oldMode != Mode.VIEW) {
          return;
        }

        setCurMode(newMode);
        setBackgroundColors(viewColor, viewColor);
        a.setFlashlightState(PuzzleActivity2.ButtonState.ON);
        G.fillUnfinished(tiles);
        flashIndex = 1;
        flashIndex = G.setCellsColorIndex(tiles, flashIndex);
        postDelayedRunnable(new Runnable() {
          @Override
          public final void run() {
            runScheduledStep(PuzzleView.this);
          }
        }, flashDelay);
        tvs = TileManager.instance.activate(TileManager.ViewMode.VIEW);
        if (tvs == null) {
          finishSession();
          return;
        }
        tvs.refreshViews(false);
      }
      return;


    // The target comes from the saved touch point and saved matrix, and is stored back as the
    // saved matrix so animEndListener's enterPlayMode lands exactly on it. The posted task
    // preloads the target region before the 600 ms zoom ends.
    case ANIMTOPLAY:
      {
        setCurMode(newMode);
        setBackgroundColors(Color.BLACK, playColor);
        a.setPvButtonState(PuzzleActivity2.ButtonState.OFF);

        TransformMatrix tmat = computeTargetMatrix(getSavedTouchPoint(new PointF()), getSavedMatrix(new TransformMatrix()));
        setSavedMatrix(tmat);
        if (!TileManager.instance.isSinglePane()) {
          tvs = TileManager.instance.activate(TileManager.ViewMode.VIEW);
          if (tvs == null) {
            finishSession();
            return;
          }
          tvs.unloadViews();
        }
        post(new Runnable() {
          @Override
          public final void run() {
            TileViewSet tvs = TileManager.instance.activate(TileManager.ViewMode.PLAY);
            if (tvs == null) {
              finishSession();
              return;
            }

            TransformMatrix mat = getSavedMatrix(new TransformMatrix());
            Rect targetRect = mapRect(DrawPool.Companion.obtainRect(), mat);
              int padding = PuzzleFragment.Companion.getCellSize();
              targetRect.inset(-padding, -padding);
            tvs.updateVisibleRegion(targetRect, false);
            tvs.requestDrawAll(true);
            DrawPool.Companion.recycle(targetRect);
          }
        });
        PointF tl = new PointF();
        float scale = tmat.extractTranslation(tl);
        setPivotX(0);
        setPivotY(0);
        ViewPropertyAnimator animator =
            animate().scaleX(scale).scaleY(scale).translationX(tl.x).translationY(tl.y);
        animator.setDuration(600);
        animator.start();
      }
      return;
    // Only changes mode and colours. The dragging itself happens in onTouchEvent.
    case MOVE:
      setCurMode(newMode);
      setBackgroundColors(Color.BLACK, playColor);
      return;
    case PLAY:
      AppLog.instance.log("use startPlay");
      return;
    // The scroller starts at the current translation with the velocity from onFling, bounded by
    // the translation ranges. A linear ValueAnimator lasting the scroller's duration drives the
    // updates frame by frame.
    case FLING:
      {
        setCurMode(newMode);
        setBackgroundColors(Color.BLACK, playColor);
        centerOnTouch();
        TransformMatrix mat = new TransformMatrix(getMatrix());
        PointF wtl = DrawPool.Companion.obtainPointF();
        mat.getTranslation(wtl);

        flinger.fling(Math.round(wtl.x), Math.round(wtl.y),
            Math.round(1 * flingVelocity.x), Math.round(1 * flingVelocity.y),
            Math.round(translateRangeX.getMin()), Math.round(translateRangeX.getMax()),
            Math.round(translateRangeY.getMin()), Math.round(translateRangeY.getMax()));
        DrawPool.Companion.recycle(wtl);
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim = startAnimation(anim);
        anim.setInterpolator(new LinearInterpolator());
        anim.addUpdateListener(new FlingAnimatorUpdateListener(PuzzleView.this));
        anim.setDuration(flinger.getDuration());
        anim.start();
      }
      return;
    case DRAW:
      setBackgroundColors(Color.BLACK, playColor);
      setCurMode(newMode);
      tvs = TileManager.instance.activate(TileManager.ViewMode.PLAY);
      if (tvs == null) {
        finishSession();
        return;
      }
      tvs.refreshViews(false);
      return;

    // Marks the win: 300 ms later deferredTask moves to ANIMTOPUZZ, and ClearSolvedRunnable
    // records the puzzle as solved. Grids of more than 5000 cells start loading the bitmap early,
    // unless the puzzle was already solved at start.
    case COMPLETION:
      {
        setCurMode(newMode);
        setBackgroundColors(puzzleColor, puzzleColor);
        a.getLayoutData().getBottomBar().setVisibility(View.INVISIBLE);
        a.setPvButtonState(PuzzleActivity2.ButtonState.NOBUTTON);
        postDelayedRunnable(deferredTask, 300);
        postRunnable(ClearSolvedRunnable.INSTANCE);
        PuzzleFragment G = PuzzleActivity2.Companion.getGrid();
        if(G != null && G.getCellCount() > 5000 && !startingWithSolvedPuzzle) {
          G.startBitmapLoad();
        }
        tvs = TileManager.instance.activate(TileManager.ViewMode.PLAY);
        if (tvs == null) {
          finishSession();
          return;
        }
        tvs.refreshViews(false);
        didWin = true;

      }
      return;
    // Zooms out to the whole puzzle over 600 ms, and animEndListener then enters SHOWPUZZ.
    case ANIMTOPUZZ:
      {
        setCurMode(newMode);
        setBackgroundColors(puzzleColor, puzzleColor);
        SoundManager.instance.play(PPApplication.getInstance().getApplicationContext(),
            PuzzleActivity.SoundEffect.WIN_TINKLE);
        playingWinSounds = true;
        a.setPvButtonState(PuzzleActivity2.ButtonState.NOBUTTON);


        TransformMatrix tmat = computeFullMatrix();
        PointF tl = new PointF();
        float scale = tmat.extractTranslation(tl);
        setPivotX(0);
        setPivotY(0);
        ViewPropertyAnimator animator = animate().scaleX(scale).scaleY(scale).translationX(tl.x).translationY(tl.y);
        animator.setDuration(600);
        animator.start();
        tvs = TileManager.instance.activate(TileManager.ViewMode.VIEW);
        if (tvs == null) {
          finishSession();
          return;
        }
        tvs.updateVisibleRegion(gridRect, false);
        tvs.requestDrawAll(true);
      }
      return;
    // Holds the full puzzle for 2000 ms before deferredTask moves to SHOWPIC. The bitmap is
    // requested only for a puzzle solved in this session.
    case SHOWPUZZ:
      setCurMode(newMode);
      setBackgroundColors(puzzleColor, puzzleColor);
      setMatrix(computeFullMatrix());
      tvs = TileManager.instance.activate(TileManager.ViewMode.VIEW);
      if (tvs == null) {
        finishSession();
        return;
      }
      tvs.refreshViews(true);
      postDelayedRunnable(deferredTask, 2000);
      if (!startingWithSolvedPuzzle) {
        post(GridStepRunnable.INSTANCE);
      }
      return;
    // Fades the overlay in over 400 ms, and 500 ms later deferredTask starts ANIMTOQUOTE. When the
    // two panes are separate, the play tile set is cleared first.
    case SHOWPIC:
      {
        setCurMode(newMode);
        setBackgroundColors(puzzleColor, puzzleColor);

        if (PuzzleActivity2.Companion.getGrid() == null) {
          finishSession();
          return;
        }
        if (!TileManager.instance.isSinglePane()) {
          TileManager.instance.clearTileSet(TileManager.ViewMode.PLAY);
        }
        createFadeView();
        if (fadeView == null) {
          finishSession();
          return;
        }
        fadeView.animate().alpha(1).setDuration(400);
        setMatrix(computeFullMatrix());

        postDelayedRunnable(deferredTask, 500);
      }
      return;

    // Removes the tile views and zooms to the picture area over 2000 ms, and animEndListener then
    // enters SHOWQUOTE.
    case ANIMTOQUOTE:
      {
        setCurMode(newMode);
        setBackgroundColors(puzzleColor, puzzleColor);
        PuzzleFragment G = PuzzleActivity2.Companion.getGrid();
        if (G == null) {
          finishSession();
          return;
        }


        if (playingWinSounds) {
          SoundManager.instance.play(PPApplication.getInstance().getApplicationContext(),
              PuzzleActivity.SoundEffect.WIN_ZOOM);
        }
        TileManager.instance.removeViews(this);
        TransformMatrix tmat = computeFitMatrix(G);
        PointF tl = new PointF();
        float scale = tmat.extractTranslation(tl);
        setPivotX(0);
        setPivotY(0);
        ViewPropertyAnimator animator =
            animate().scaleX(scale).scaleY(scale).translationX(tl.x).translationY(tl.y);
        animator.setDuration(2000);
        animator.start();
      }
      return;
    // Also the direct entry for restored or resumed solved puzzles, so the fade view is created
    // when missing. The gong plays at most once, and ENDWINSEQ follows on the next loop pass.
    case SHOWQUOTE:
      {
        setCurMode(newMode);
        setBackgroundColors(puzzleColor, puzzleColor);
        PuzzleFragment G = PuzzleActivity2.Companion.getGrid();
        if (G == null) {
          finishSession();
          return;
        }
        a.applyMode(this, newMode);
         a.setPvButtonState(PuzzleActivity2.ButtonState.NOBUTTON);
         if (fadeView == null) {
           createFadeView();
         }
         if (fadeView == null) {
           finishSession();
           return;
         }
        fadeView.setAlpha(1);



        setupQuoteBox(a);

        if (playingWinSounds) {
          SoundManager.instance.play(PPApplication.getInstance().getApplicationContext(), PuzzleActivity.SoundEffect.GONG);
          playingWinSounds = false;
        }

        setMatrix(computeFitMatrix(G));
        post(new Runnable() {
          @Override
          public final void run() {
            enterMode(Mode.ENDWINSEQ);
          }
        });
      }
      return;

    case ENDWINSEQ:
      setCurMode(newMode);
      setBackgroundColors(puzzleColor, puzzleColor);
      return;
    // THEEND and NULL both end the session.
    case THEEND:
    case NULL:
      finishSession();
      return;
    default:
      return;
    }

  }

  /**
   * Any earlier overlay is removed before a new one is added. Without an activity or a grid,
   * fadeView is left as it was.
   */
  private void createFadeView() {
    PuzzleActivity2 a = PuzzleActivity2.Companion.getActive();
    if(a == null){
      return;
    }
    PuzzleFragment G = PuzzleActivity2.Companion.getGrid();
    if(G == null){
      return;
    }
    removeView(fadeView);
    fadeView = newFadeView(a);
  }

  /**
   * Repeat calls do nothing once in THEEND. THEEND is set before cleanup, so a fling cancelled
   * during cleanup fails flingEndListener's FLING check and does not re-enter play.
   */
  public final void finishSession() {
    if (curMode == Mode.THEEND) {
      return;
    }
    setCurMode(Mode.THEEND);
    PuzzleActivity2 pa;
    setTouchable(false);
    cleanup();
    pa = PuzzleActivity2.Companion.getActive();
    if(pa != null){
      pa.getLayoutData().getBottomBar().setVisibility(View.INVISIBLE);
    }
  }

  private void setTouchable(boolean val) {
    PuzzleActivity2 pa = PuzzleActivity2.Companion.getActive();
    if (pa != null) {
      pa.setTouchable(val);
    }
  }


  public final boolean getDidWin(){
    return didWin;
  }

  public final void setPlayingWinSounds(boolean val) {
    playingWinSounds = val;
  }

  /**
   * ValueAnimator.cancel notifies the listener's onAnimationCancel synchronously, so the mode
   * checks in flingEndListener decide whether play is re-entered.
   */
  private void cancelAnimator() {
    if (runningAnimator != null) {
      runningAnimator.cancel();
    }
    runningAnimator = null;
  }

  private void cancelAllAnimations() {
    animate().cancel();
    cancelAnimator();
  }

  private void removePendingCallbacks() {
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
  }

  /**
   * Returns the Handler's result. Posts made after removePendingCallbacks run normally, because
   * the handler itself is kept.
   */
  private boolean postRunnable(Runnable r) {
    ensureHandler();
    boolean result = false;
    if (handler != null) {
      result = handler.post(r);
    }
    return result;

  }

  private boolean postDelayedRunnable(Runnable r, long delayMillis) {
    ensureHandler();
    boolean result = false;
    if (handler != null) {
      result = handler.postDelayed(r, delayMillis);
    }
    return result;

  }

  /**
   * Shows NOERRORS when every path is complete, and FIXIT otherwise. Without a grid it does
   * nothing.
   */
  public final void showErrorState(PuzzleActivity2 a) {
    PuzzleFragment G = PuzzleActivity2.Companion.getGrid();
    if (G == null)
      return;
    if (G.allPathsComplete()) {
      a.performAction(AlertManager.AlertType.NOERRORS);
    } else {
      a.performAction(AlertManager.AlertType.FIXIT);
    }
  }

  /**
   * Saves the centre of the board region now visible, in board coordinates, as the touch point.
   * computeTargetMatrix later uses it, so returning to play re-centres on where the player last
   * was.
   */
  protected final void centerOnTouch() {
    Rect neib = mapRectToScreen(DrawPool.Companion.obtainRect());
    PointF pt = DrawPool.Companion.obtainPointF();
    pt.set(neib.exactCenterX(), neib.exactCenterY());
    setSavedTouchPoint(pt);
    DrawPool.Companion.recycle(pt);
    DrawPool.Companion.recycle(neib);
  }


  public final boolean writeSaveState(PuzzleActivity2 a, PpzWriter writer) {
    return state.writeState(a, writer);
  }

  /**
   * These keys are read back by the constructor and by restoreState.
   */
  public final void onSaveState(Bundle outState) {
    state.saveState(outState);
    outState.putBoolean("startingWithSolvedPuzzle", startingWithSolvedPuzzle);
    outState.putBoolean("didWin", didWin);
    outState.putInt("popupWait", popupWait);
  }

  // hook for subclasses that scroll automatically
  public void stopAutoscroll(Mode nextMode) {
  }

  /**
   * computeScrollOffset advances the scroller to the current time. The position is then clamped,
   * saved and used to update the visible region, padded by one cell.
   */
  protected void onFlingUpdate(PuzzleFragment G, TileViewSet tvs, Scroller flinger, ValueAnimator a) {
    flinger.computeScrollOffset();
    clampTranslation(flinger.getCurrX(), flinger.getCurrY());
    setSavedMatrix(getMatrix());
    centerOnTouch();
    Rect tneib = mapRectToScreen(DrawPool.Companion.obtainRect());
      int pad = -PuzzleFragment.Companion.getCellSize();
      tneib.inset(pad, pad);
    tvs.updateVisibleRegion(tneib, true);
    DrawPool.Companion.recycle(tneib);
  }

  private void clampTranslation(float x, float y) {
    setTranslationX(translateRangeX.clamp(x));
    setTranslationY(translateRangeY.clamp(y));
  }

  /**
   * Sizes the tile pool. The view tile count is added to the play tiles fitting the display (plus
   * a 2*p margin, minus the toolbar height), scaled by G.getTileScale(a). When the two tile sets
   * are equal, only the view count is used. E.g. 40 view tiles, 12 play tiles and 1.5 give 58.
   */
  private void sizeTilePool(PuzzleActivity2 a, int p, PuzzleFragment G) {
    TileManager.instance.refreshTileSets();

    TileSet viewTiles = TileManager.instance.getTileSet(TileManager.ViewMode.VIEW);
    if (viewTiles == null) return;
    TileSet playTiles = TileManager.instance.getTileSet(TileManager.ViewMode.PLAY);
    if (playTiles == null) return;
    int viewCount = viewTiles.getTileCount();
    float f = G.getTileScale(a);
    int playCount = 0;
    if (!playTiles.equals(viewTiles)) {
      Rect screenRect = new Rect();
      // The screen size less the toolbar, grown by 2p on each axis.
      screenRect.set(0, 0, a.getScreenParams().getWidth() + 2 * p, a.getScreenParams().getHeight()
          - a.getUtil().getToolbarHeightPx() + 2 * p);
      Rect tileRect = playTiles.getTileRect(new Rect());
      int w = tileRect.width();
      int h = tileRect.height();
      int padding = PuzzleFragment.Companion.getCellSize();
      // Converts the tile size from view units to pixels at the smallest play cell. E.g. a tile of
      // 200 units with a cell size of 20 and p of 96 is 960 px.
      Rect scaled = new Rect(0, 0, Math.round(w * p / (float) padding),
          Math.round(h * p / (float) padding));
      scaled.offset(1, 1);
      playCount = new CellRange().fitWithin(screenRect, scaled, scaled).getCellCount();
    }
    int poolSize = Math.max(viewCount + (int) Math.ceil(playCount * f), playCount);
    TileManager.instance.resizePool(poolSize);
  }

  /**
   * Restart is offered from FLASH, PLAY and VIEW, and from the quote screens only for puzzles that
   * were already solved at start. Every other mode ignores it.
   */
  public final void onRestart(PuzzleActivity2 a) {
    switch (curMode) {
    case ENDWINSEQ:
    case SHOWQUOTE:
      if (!startingWithSolvedPuzzle) {
        return;
      }
      break;
    default:
      return;
    case FLASH:
    case PLAY:
    case VIEW:
      break;
    }
    a.performAction(AlertManager.AlertType.RESTART);
  }

  /**
   * FLING saves its position and stops the scroller, then falls through to PLAY's zoom out to
   * VIEW.
   */
  public final void onPlayButton(PuzzleActivity2 a) {
    if (!a.isPlayButtonEnabled()) {
      return;
    }
    switch (curMode) {
    case FLASH:
      onFlashFinished(Mode.ANIMTOPLAY);
      return;
    case VIEW:
      enterMode(Mode.ANIMTOPLAY);
      return;
    case FLING:
      setSavedMatrix(getMatrix());
      stopFling();
    case PLAY:
      enterMode(Mode.ANIMTOVIEW);
      return;
    case AUTOSCROLL:
      stopAutoscroll(Mode.ANIMTOVIEW);
      return;
    default:
      return;
    }
  }

  /**
   * Toggles between FLASH and VIEW. Other modes ignore the button.
   */
  public final void onFlashButton(PuzzleActivity2 a) {
    if (!a.isFlashButtonEnabled()) {
      return;
    }
    switch (curMode) {
    case FLASH:
      onFlashFinished(Mode.VIEW);
      return;
    case VIEW:
      enterMode(Mode.FLASH);
      return;
    default:
      return;
    }
  }

  /**
   * Removes pending flash steps and resets the cell colours to index 0. The next mode is posted
   * rather than entered directly, so the refresh at the end runs first. NULL stays in VIEW without
   * re-entering it.
   */
  public final void onFlashFinished(Mode nextMode) {
    if (curMode != Mode.FLASH) {
      return;
    }
    PuzzleActivity2 a = PuzzleActivity2.Companion.getActive();
    PuzzleFragment G = PuzzleActivity2.Companion.getGrid();
    if (a == null || G == null) {
      finishSession();
      return;
    }
    removePendingCallbacks();
    G.setCellsColorIndex(tiles, 0);
    TileViewSet tvs = TileManager.instance.activate(TileManager.ViewMode.VIEW);
    if (tvs == null) {
      finishSession();
      return;
    }
    Runnable next;
    switch (nextMode) {
    case ANIMTOPLAY:
      a.setFlashlightState(PuzzleActivity2.ButtonState.NOBUTTON);
      next = new Runnable() {
        @Override
        public final void run() {
          enterMode(Mode.ANIMTOPLAY);
        }
      };
      break;
    case VIEW:
      a.setFlashlightState(PuzzleActivity2.ButtonState.OFF);
      next = new Runnable() {
        @Override
        public final void run() {
          enterMode(Mode.VIEW);
        }
      };
      break;
    case NULL:
      setCurMode(Mode.VIEW);
      a.setFlashlightState(PuzzleActivity2.ButtonState.OFF);
      return;
    default:
      AppLog.instance.log("unexpected nextMode");
      a.setFlashlightState(PuzzleActivity2.ButtonState.OFF);
      next = new Runnable() {
        @Override
        public final void run() {
          enterMode(Mode.VIEW);
        }
      };
      break;
    }
    post(next);
    tvs.refreshViews(false);
  }

  /**
   * Thin paths are marked and view-only is left only when a grid exists.
   */
  public final void leaveViewOnly() {
    PuzzleFragment G = PuzzleActivity2.Companion.getGrid();
    if (G != null) {
      G.markThinPaths();
      viewOnly = false;
      enterMode(Mode.VIEW);
    }
  }

  public final void update() {
  }

  /**
   * Runs once, while in START. It attaches animEndListener to the view's property animator for
   * every animated transition. The play matrix built from the file's matrix and touch point
   * becomes the saved matrix, while the original goes to setCustomMatrix. Touches are enabled
   * last, after the first mode has been entered.
   */
  public final void startGame(PuzzleActivity2 a, PuzzleFragment G) {
    if (curMode != Mode.START) {
      return;
    }
    animate().setListener(animEndListener);
    viewOnly = true;
    updateScaleLimits(a);
    TransformMatrix mat0 = state.copyMatrix(new TransformMatrix());
    PointF pt = getSavedTouchPoint(new PointF());
    TransformMatrix mat1 = computeTargetMatrix(pt, mat0);
    setSavedMatrix(mat1);
    state.setCustomMatrix(mat0);

    switch (state.getMode()) {
    case SHOWQUOTE:
      G.updateWinState(true);
      TileManager.instance.refreshTileSets();
      enterMode(Mode.SHOWQUOTE);
      break;
    case PLAY:
      setMatrix(mat1);
      enterPlayMode(mat1);
      break;
    default:
      enterMode(Mode.VIEW);
    }


    if(a.isFreshStart()) {
      SoundManager.instance.play(PPApplication.getInstance().getApplicationContext(),
          PuzzleActivity.SoundEffect.GAMELOADED);
    }
    setTouchable(true);

  }

  /**
   * Does nothing before startGame or after THEEND. NULL is treated as PLAY. Win-sequence modes
   * skip their animations and go straight to SHOWQUOTE, play-related modes return to PLAY at the
   * saved matrix, and everything else opens VIEW.
   */
  public final void resumeGame(PuzzleActivity2 a, PuzzleFragment G) {
    if (curMode == Mode.START) {
      return;
    }
    if (curMode == Mode.THEEND) {
      return;
    }
    if (curMode == Mode.NULL) {
      setCurMode(Mode.PLAY);
    }
    updateScaleLimits(a);
    if (completionModes.contains(curMode)) {
      G.updateWinState(true);
      TileManager.instance.refreshTileSets();
      enterMode(Mode.SHOWQUOTE);
      return;
    }
    switch (curMode) {
    case PLAY:
    case DRAW:
    case MOVE:
    case FLING:
    case AUTOSCROLL:
    case ANIMTOPLAY:
      enterPlayMode(getSavedMatrix(new TransformMatrix()));
      break;
    default:
      enterMode(Mode.VIEW);
    }
  }

  /**
   * Colours this view and the activity's root view, when an activity is active.
   */
  private void setBackgroundColors(int bgColor, int rootColor) {
    setBackgroundColor(bgColor);
    PuzzleActivity2 a = PuzzleActivity2.Companion.getActive();
    if(a!=null) {
      a.getLayoutData().getRootView().setBackgroundColor(rootColor);
    }
  }

  /**
   * Acts only in VIEW. The flash button is offered when checkLengthLimit accepts flashMinLength,
   * and the flash hint is shown the first time that happens.
   */
  private void updateViewOverlay() {
    if(curMode != Mode.VIEW){
      return;
    }

    PuzzleActivity2 a = PuzzleActivity2.Companion.getActive();
    if(a==null)
      return;
    PuzzleFragment G = PuzzleActivity2.Companion.getGrid();

    if (G != null) {
      AlertManager.AlertType popup = flashPopup;
      if(G.checkLengthLimit(flashMinLength)){
        a.setFlashlightState(PuzzleActivity2.ButtonState.OFF);
        if (popup!=null){
          a.performAction(popup);
          flashPopup = null;
        }
      }else{
        a.setFlashlightState(PuzzleActivity2.ButtonState.NOBUTTON);
      }
    }
  }

  private void setViewOnly(final boolean b){
    viewOnly = b;
  }

  public final boolean isStartingWithSolvedPuzzle(){
    return startingWithSolvedPuzzle;
  }

  /**
   * Extends activeStrand toward the touched cell while tryMove keeps returning DIDSHRINK or
   * DIDGROW. A result other than ATTOUCH records the cell, so repeated samples on it are skipped
   * until the finger leaves it.
   */
  private void handleDrawTouch(PuzzleFragment G, PPath activeStrand, PointF touch) {
    Cell tch2, tch = G.getCellAt(touch);
    if (tch == null) {
      return;
    }
    PuzzleFragment.MoveResult mresult;
    if (activeStrand == null) {
      return;
    }
    // Reaching the tail clears the failed cell, so the next cell is tried again.
    if (activeStrand.isTail(tch)) {
      if (lastHitTile != null) {
        lastHitTile = null;
      }
      return;
    }
    if (tch == lastHitTile) {
      return;
    }
    lastHitTile = null;

    TileViewSet tvs = TileManager.instance.activate(TileManager.ViewMode.PLAY);
    if (tvs == null) {
      finishSession();
      return;
    }
    // keep extending the path until it reaches the touched cell
    while (true) {
      mresult = G.tryMove(activeStrand, tch);
      switch (mresult) {
      case DIDSHRINK:
        break;
      case DIDGROW:
        if (activeStrand.isComplete()) {
          SoundManager.instance.play(PPApplication.getInstance()
              .getApplicationContext(),
              PuzzleActivity.SoundEffect.COMPLETEDPATH);
          activeStrand.setDisplayMode(Cell.CellKind.COMPLETE);
          tvs.refreshViews(false);
          if (G.isComplete()) {
            enterMode(Mode.COMPLETION);
            return;
          }
          enterPlayMode(new TransformMatrix(getMatrix()));
          return;
        }
        break;
      case ATTOUCH:
        return;
      default:
        lastHitTile = tch;
        // For a colour mismatch while ring colours are not BRIGHT, the strand's colour is compared
        // with the chain tag of the cell across the door. A distance under 64 counts as similar,
        // and the MUTED style also requires close saturation. When the colours are similar, the
        // bright-ring hint is shown once and drawing ends.
        if (mresult == PuzzleFragment.MoveResult.COLORMISMATCH && brightRingsPopup != null
            && Cell.companion.getColorStyle() != PuzzleProgress.RingtoneType.BRIGHT) {
          Door door = activeStrand.getTail().findDoorByCell(tch);
          tch2 = activeStrand.getTail().findCellByDoor(door);
          if (tch2 == null) {
            return;
          }
          int ch0 = Cell.companion.getLuminance(activeStrand.getColor());
          int ch2 = Cell.companion.getLuminance(tch2.getChainTag());
          boolean isMatch = ColorPalette.Companion.colorDistance(ch0, ch2) < 64;
          if (isMatch && Cell.companion.getColorStyle() == PuzzleProgress.RingtoneType.MUTED) {
            ch0 = Cell.companion.getSaturation(activeStrand.getColor());
            ch2 = Cell.companion.getSaturation(tch2.getChainTag());
            isMatch = ColorPalette.Companion.colorDistance(ch0, ch2) < 64;
          }
          if (isMatch) {
            PuzzleActivity2 a = PuzzleActivity2.Companion.getActive();
            if (a == null)
              return;
            AlertManager.AlertType popup = brightRingsPopup;
            if (popup != null) {
              a.performAction(popup);
              brightRingsPopup = null;
              activeStrand.setDisplayMode(Cell.CellKind.THIN);
              tvs.refreshViews(false);
              enterPlayMode(new TransformMatrix(getMatrix()));
              return;
            }
          }
        }
        return;
      }
      activeStrand.setDisplayMode(Cell.CellKind.HIGHLIGHTED);
      tvs.refreshViews(false);
    }
  }

  /**
   * Declaration order matters: completionModes is EnumSet.range(COMPLETION, ENDWINSEQ), so adding
   * a constant between those two changes that set.
   */
  public enum Mode {
    NULL,
    START,
    VIEW,
    FLASH,
    PLAY,
    MOVE,
    FLING,
    DRAW,
    AUTOSCROLL,
    ANIMTOPLAY,
    ANIMTOVIEW,
    COMPLETION,
    ANIMTOPUZZ,
    SHOWPUZZ,
    SHOWPIC,
    ANIMTOQUOTE,
    SHOWQUOTE,
    ENDWINSEQ,
    THEEND;

    public static final Companion Companion = new Companion();

    public static final class Companion {
      private Companion() {
      }

      // look up a mode by its name, falling back to the given default
      public final Mode fromName(String s, Mode missing) {
        for (Mode m : Mode.values()) {
          if (m.name().equals(s)) {
            return m;
          }
        }
        return missing;
      }
    }
  }

  public static final class Companion {
    private Companion() {
    }
  }

}
