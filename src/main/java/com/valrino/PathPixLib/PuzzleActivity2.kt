package com.valrino.PathPixLib

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.valrino.PathPixLib.AlertManager.AlertType
import com.valrino.PathPixLib.PuzzleProgress.PuzzleState
import com.valrino.PathPixLib.door.BlobGrid
import com.valrino.PathPixLib.door.CookieGrid
import com.valrino.PathPixLib.door.HexLayout
import com.valrino.PathPixLib.door.SquareLayout
import com.valrino.PathPixLib.tiles.TileManager

/**
 * The play screen: builds the grid of the current geometry, shows it in a PuzzleView under the
 * title and above the bottom bar, and saves an unfinished game when it pauses.
 */
abstract class PuzzleActivity2 : PuzzleActivity() {

  /**
   * A band around the board: the outer colour fills the whole width, the inner colour the inner
   * width next to the board. Negative widths count as 0.
   */
  data class FrameData(
    val outerWidth: Int = 0,
    val outerColor: Int = 0,
    val innerWidth: Int = 0,
    val innerColor: Int = 0) {

    val clampedOuterWidth: Int
      get() = Math.max(outerWidth, 0)

    val clampedInnerWidth: Int
      get() = Math.max(innerWidth, 0)

    val totalWidth: Int
      get() = clampedOuterWidth + clampedInnerWidth
  }

  /**
   * The views and colours of the play page. rootView holds the board; the quote box is added to
   * it by id. qpWidthPct and qpHeightPct are the board's share of the width (landscape) or the
   * height (portrait) on the quote screen.
   */
  data class LayoutData(
    val helpButton: ImageButton,
    val optionsButton: ImageButton,
    val backButton: ImageButton,
    val pvButton: ImageButton,
    val flashlightButton: ImageButton,
    val restartButton: ImageButton,
    val checkButton: ImageButton,
    val headerView: TextView,
    val bottomBar: RelativeLayout,
    val rootView: FrameLayout,
    val quoteBoxId: Int,
    val quoteTextId: Int,
    val previewFrame: FrameData,
    val previewWinFrame: FrameData,
    val normalFrame: FrameData,
    val thumbnailFrame: FrameData,
    val cellNormalBG: Int,
    val cellHighlightedBG: Int,
    val cellCompleteBG: Int,
    val cellUncompletedLineColor: Int,
    val cellCompletedLineColor: Int,
    val cellMosaicLineColor: Int,
    val viewColor: Int,
    val playColor: Int,
    val puzzleColor: Int,
    val qpWidthPct: Float = 0.6f,
    val qpHeightPct: Float = 0.6f)

  enum class ButtonState {
    NOBUTTON,
    ON,
    OFF
  }

  private lateinit var layoutData: LayoutData
  private lateinit var puzzleView: PuzzleView
  private var puzzleNumber: Int = 1
  private var freshStart: Boolean = true
  private var pvButtonState = ButtonState.NOBUTTON
  private var flashlightState = ButtonState.NOBUTTON

  /**
   * Only the RESTART button has this listener.
   */
  private val restartClickListener = DialogInterface.OnClickListener { _, _ -> puzzleView.restartPuzzle() }

  /**
   * AlertBox reports its negative button, here FIX IT, as BUTTON_POSITIVE.
   */
  private val fixItClickListener = DialogInterface.OnClickListener { _, i ->
    if (i == DialogInterface.BUTTON_POSITIVE) puzzleView.leaveViewOnly()
  }

  abstract fun createLayoutData(puzzleFragment: PuzzleFragment): LayoutData

  /**
   * The quote box shown on the quote screen; its root carries the quote box id.
   */
  abstract fun createQuoteBox(): View

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    freshStart = savedInstanceState == null
    puzzleNumber = savedInstanceState?.getInt("puzznum", 1) ?: intent.getIntExtra("puzznum", 1)
    active = this

    val G = when (Geometry.getGeometry()) {
      Geometry.HEX -> HexLayout()
      Geometry.BLOB -> BlobGrid()
      Geometry.COOKIE -> CookieGrid()
      else -> SquareLayout()
    }
    grid = G
    G.initPuzzle(this)
    layoutData = createLayoutData(G)
    Cell.companion.loadPlay(this)

    // A saved game holds the paths first, then the view state that PuzzleView reads.
    var reader: PpzReader? = null
    if (DefaultPuzzleProgress.instance.getPuzzle(puzzleNumber).state == PuzzleState.SAVED) {
      reader = PpzReader()
      if (!reader.open(getSaveFile(puzzleNumber))) reader = null
    }
    G.readPaths(reader)
    puzzleView = if (G is CookieGrid) PuzzleScrollView(this, savedInstanceState, reader, G)
    else PuzzleView(this, savedInstanceState, reader, G)
    reader?.close()

    val inner = G.getInnerRect(Rect())
    layoutData.rootView.addView(puzzleView, 0, FrameLayout.LayoutParams(inner.width(), inner.height()))
    layoutData.helpButton.setOnClickListener(helpClickListener)
    layoutData.optionsButton.setOnClickListener(optionsClickListener)
    layoutData.backButton.setOnClickListener { finishWithResult() }
    layoutData.pvButton.setOnClickListener { puzzleView.onPlayButton(this) }
    layoutData.flashlightButton.setOnClickListener { puzzleView.onFlashButton(this) }
    layoutData.restartButton.setOnClickListener { puzzleView.onRestart(this) }
    layoutData.checkButton.setOnClickListener { puzzleView.showErrorState(this) }
    setPvButtonState(ButtonState.NOBUTTON)
    setFlashlightState(ButtonState.NOBUTTON)
    setTouchable(false)
  }

  override fun onResume() {
    super.onResume()
    // The ring style chosen in Options; the tiles are drawn again when it changed.
    val ringStyle = DefaultPuzzleProgress.instance.getRingtone()
    if (ringStyle != Cell.companion.getColorStyle()) {
      Cell.companion.setColorStyle(ringStyle)
      TileManager.instance.refreshTileSets()
    }
    // Posted, so the board has its size before the game starts or resumes.
    puzzleView.post {
      if (puzzleView.curMode == PuzzleView.Mode.START) puzzleView.startGame(this, grid)
      else puzzleView.resumeGame(this, grid)
    }
  }

  override fun onPause() {
    super.onPause()
    saveGame()
    if (isFinishing) puzzleView.finishSession()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putInt("puzznum", puzzleNumber)
    puzzleView.onSaveState(outState)
  }

  override fun onDestroy() {
    puzzleView.cleanup()
    super.onDestroy()
  }

  override fun onBackPressed() {
    finishWithResult()
  }

  /**
   * Writes the paths and the view state of a puzzle that was played and not finished, with its
   * thumbnail, and stores it as SAVED.
   */
  private fun saveGame() {
    if (puzzleView.isViewOnly || grid.isComplete) return
    val writer = PpzWriter("PPS ", 2, 6)
    if (grid.writePaths(writer) && puzzleView.writeSaveState(this, writer)
        && writer.save(getSaveFile(puzzleNumber))) {
      grid.saveBitmap(getThumbFile(puzzleNumber), Cell.CellKind.THUMB, layoutData.thumbnailFrame)
      setPuzzleState(PuzzleState.SAVED, false)
    }
  }

  fun getLayoutData(): LayoutData = layoutData

  /**
   * True when the screen was not recreated from a saved instance state.
   */
  fun isFreshStart(): Boolean = freshStart

  /**
   * The number of the puzzle on the board.
   */
  fun getPuzzleNumber(): Int = puzzleNumber

  /**
   * The board's margin in grid units: one cell.
   */
  val boardMargin: Int
    get() = PuzzleFragment.Companion.cellSize

  fun getBoardBounds(r: Rect): Rect {
    r.set(0, 0, layoutData.rootView.width, layoutData.rootView.height)
    return r
  }

  fun isBoardActive(): Boolean = isResumed && !isFinishing

  /**
   * Stores the puzzle's state; reset also deletes its save files.
   */
  fun setPuzzleState(state: PuzzleState, reset: Boolean) {
    val record = DefaultPuzzleProgress.instance.getPuzzle(puzzleNumber)
    record.state = state
    record.save(DefaultPuzzleProgress.instance)
    if (reset) deleteSaveFiles(puzzleNumber)
  }

  fun setPvButtonState(state: ButtonState) {
    pvButtonState = state
    showButtonState(layoutData.pvButton, state)
  }

  fun setFlashlightState(state: ButtonState) {
    flashlightState = state
    showButtonState(layoutData.flashlightButton, state)
  }

  private fun showButtonState(button: ImageButton, state: ButtonState) {
    button.visibility = if (state == ButtonState.NOBUTTON) View.INVISIBLE else View.VISIBLE
    button.isSelected = state == ButtonState.ON
  }

  fun isPlayButtonEnabled(): Boolean = pvButtonState != ButtonState.NOBUTTON

  fun isFlashButtonEnabled(): Boolean = flashlightState != ButtonState.NOBUTTON

  /**
   * VIEW shows the title and the bottom bar with all buttons. SHOWQUOTE hides the title and the
   * check button; restart stays only for a puzzle that was solved when it was opened.
   */
  fun applyMode(view: PuzzleView, mode: PuzzleView.Mode) {
    val quote = mode == PuzzleView.Mode.SHOWQUOTE
    layoutData.headerView.visibility = if (quote) View.INVISIBLE else View.VISIBLE
    layoutData.checkButton.visibility = if (quote) View.INVISIBLE else View.VISIBLE
    layoutData.restartButton.visibility =
      if (quote && !view.isStartingWithSolvedPuzzle) View.INVISIBLE else View.VISIBLE
    layoutData.bottomBar.visibility = View.VISIBLE
  }

  fun performAction(at: AlertType) {
    when (at) {
      AlertType.RESTART -> alertManager.show(this, at, restartClickListener)
      AlertType.FIXIT -> alertManager.show(this, at, fixItClickListener)
      AlertType.NOERRORS -> alertManager.show(this, at, null)
      else -> showAlert(at)
    }
  }

  fun setTouchable(touchable: Boolean) {
    if (touchable) window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    else window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
  }

  /**
   * Returns to the list with whether the puzzle was won here.
   */
  fun finishWithResult() {
    val data = Intent()
    data.putExtra("didWin", puzzleView.didWin)
    setResult(Activity.RESULT_OK, data)
    finish()
  }

  companion object {
    /**
     * The play screen created last, and its grid.
     */
    lateinit var active: PuzzleActivity2
      private set

    lateinit var grid: PuzzleFragment
      private set
  }
}
