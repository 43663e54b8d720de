/*
 * Shows a scrolling list of numbered puzzles, optionally grouped under section headers, and opens
 * the play screen for the one the player taps. onCreate asks the subclass for LayoutData, flattens
 * quotes and sections into rowList, and builds the ListView in code. PuzzleListAdapter turns each
 * row entry into a SelectRow or a header TextView, choosing a thumbnail from the puzzle's saved
 * progress state, while a pinned header above the list follows the section of the first visible
 * row. Launching a puzzle sets `launching`, records a scroll target and starts the play activity
 * for a result; onStop then tears the layout down, and the next lifecycle call rebuilds it. On
 * return, onResume restores the scroll position and picks which alert to show, using the win flag
 * stored by onActivityResult.
 */
package com.valrino.PathPixLib

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.text.Layout
import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.valrino.PathPixLib.AlertManager.AlertType
import com.valrino.PathPixLib.PuzzleActivity.ScreenTag
import com.valrino.PathPixLib.PuzzleProgress.PuzzleRecord
import com.valrino.PathPixLib.PuzzleProgress.PuzzleState
import com.valrino.PixLib.AlertBox
import com.valrino.PixLib.TextFitter
import com.valrino.logging.AppLog
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * Subclasses supply the layout data and the row view; the activity is itself the scroll and
 * item-click listener for the list it builds.
 */
abstract class PuzzleListActivity : PuzzleActivity(), AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	companion object

	data class ThumbnailData(val bgDrawable: Drawable? = null, val paddingPct: Float = 0.0f)
	/**
	 * Resource IDs for the page, its three buttons and the list container, plus row styling and
	 * the section list; an empty sectData turns off all header handling.
	 */
	data class LayoutData (
		val selPageID: Int,
		val helpButtonID: Int,
		val optionsButtonID: Int,
		val backButtonID: Int,
		val selLayoutID: Int,

		val rData: RowData,
		val sectData: ArrayList<PuzzleSection>
		)

	// used to map position in the list of Quotes to position in the list of RowEntry objects.
	// There is one row per Quote, and one row per section.
	enum class RowType { SELECTROW, SECTIONROW }

	/**
	 * For a select row, number is the quote number; for a section row it is the first quote of
	 * that section. section is -1 when there are no sections, and position appears only in
	 * toString.
	 */
	class RowEntry(
		val rowType: RowType,
		private val position: Int,
		val number: Int,
		val section: Int
		) {

		fun isSelectRow() = (rowType == RowType.SELECTROW)
		fun isSectionRow() = (rowType == RowType.SECTIONROW)

		override fun toString() : String {
			return "{ $rowType, $position, $number, $section }"
			}

		}  // RowEntry

	/**
	 * Only the positive button does anything, opening the store when the link supports browsing;
	 * clicks that arrive while the activity is not resumed are dropped.
	 */
	private val storeClickListener = object : DialogInterface.OnClickListener {
		private val positiveButton = DialogInterface.BUTTON_POSITIVE
		private val negativeButton = DialogInterface.BUTTON_NEGATIVE
		override fun onClick(di: DialogInterface?, which: Int) {
			if (di == null) { return }
			if (!isResumed) { return }

			when (which) {
				positiveButton -> util.storeLink.apply {
					if (supportsBrowse()) { openStore(this@PuzzleListActivity) }
				}
			}
		}
	}  // storeClickListener

	private val backClickListener = View.OnClickListener { onBackPressed() }

	// map from position in list to RowEntry object
	private lateinit var rowList : ArrayList<RowEntry>

	/**
	 * Read from the launching intent and consumed once by onResume, which auto-starts the puzzle
	 * if it is not yet solved.
	 */
	private var startIfNotSolved : Boolean = false
	/**
	 * List index to show at the top on resume; set from the puzzle number or saved state in
	 * onCreate, and again in onSaveInstanceState.
	 */
	private var topPosition = 0
	/**
	 * Set only by a successful play result; onResume reads it to choose an alert, then clears it.
	 */
	private var didWin = false

	/**
	 * Reset to 0 in onCreate and at the end of onResume, so it is nonzero only between a result
	 * arriving and the next resume.
	 */
	var lastRequestCode: Int = 0
		private set

	lateinit var lData : LayoutData

	private var listView : ListView? = null
	private var adapter : PuzzleListAdapter? = null
	private var selLayout : RelativeLayout? = null

	/**
	 * True from a launch until the next onResume; it makes onStop tear down the layout and makes
	 * the adapter keep the launched row highlighted.
	 */
	private var launching : Boolean = false
	private var headerView: TextView? = null

	protected open val dialogListener : DialogInterface.OnClickListener? = null

	/**
	 * One-based number of the current or last launched puzzle, saved and restored under "puzznum".
	 */
	var puzzleNumber = 1
		private set

	// view to scroll to if onResume or onSavedInstanceState gets called while a request is pending
	// -1 means no request
	private var scrollRequest = -1

	/**
	 * Emits a section row whenever the next quote number passes the current section's last. With
	 * sections, nextSectionRow starts at -1, so quote 1 opens section 0. For example, sections
	 * ending at 3 and 6 with six quotes give header, 1, 2, 3, header, 4, 5, 6. sectData must be in
	 * order and cover every quote, or sectData[sectionNumber] runs past its end.
	 */
	private fun buildRowList() : ArrayList<RowEntry> {
		val quoteCount = Quote.companion.quoteCount
		// The capacity is exact when every section receives at least one quote.
		val retval = ArrayList<RowEntry>(sectionCount() + quoteCount)

		var nextSectionRow = if (hasSections()) -1 else 9999  // arbitrary large number
		var sectionNumber = -1
		var rowPosition = 0
		for (currNumber in 1..quoteCount) {
			if (currNumber > nextSectionRow) {
				sectionNumber++
				retval.add(RowEntry(RowType.SECTIONROW, rowPosition, currNumber, sectionNumber))
				val pz = lData.sectData[sectionNumber]
				nextSectionRow = pz.last
				// rowPosition counts every row added, so it always equals the next row's index
				// in the list.
				rowPosition++
			}

			retval.add(RowEntry(RowType.SELECTROW, rowPosition, currNumber, sectionNumber))
			rowPosition++
		}  // for quotes

		return retval
		}

	/**
	 * Returns null for a missing file. A file that exists but cannot be decoded is deleted, so
	 * later binds do not keep retrying it.
	 */
	private fun loadThumbnail(f: File): BitmapDrawable? {
		if (!f.exists()) {
			return null
		}
		val bmp = BitmapDrawable(resources, f.path)
		if (bmp.bitmap == null) {
			f.delete()
			return null
		}
		return bmp
		}

	/**
	 * The same single-line, ellipsized view serves as the pinned header (toprowColor) and as
	 * in-list section rows (sectionColor), with 4dp padding on every side.
	 */
	private fun createHeaderView(sectionNumber: Int, bgColor: Int): TextView {
		val view = TextView(this)

		view.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

		view.setTextColor(lData.rData.sectionFontColor)
		view.typeface = Typeface.DEFAULT

		lData.rData.sectionSD.applyShadow(this, view)

		view.gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT
		view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
		view.setBackgroundColor(bgColor)
		val edge = screenParams.dpToPxRounded(4)
		view.setPadding(edge, edge, edge, edge)
		view.maxLines = 1
		view.ellipsize = TextUtils.TruncateAt.END
		view.setHorizontallyScrolling(false)
		view.text = lData.sectData[sectionNumber].title
		return view
		}

	/**
	 * Recycled header views keep their styling; only the title changes.
	 */
	private fun bindHeader(hv: TextView, sectionNumber: Int): TextView {
		hv.text = lData.sectData[sectionNumber].title
		return hv
		}

	/**
	 * A non-null v comes from a tap: the row is highlighted and the number is taken from rowList.
	 * A null v comes from the delayed auto-start in onResume, which keeps puzzleNumber and looks
	 * up its index. For example, pos 5 gives scrollRequest 4, and pos 0 stays 0.
	 */
	private fun launchPuzzle(v: View?, position: Int) {
		// kill the listener while we're launching the puzzle
		setResumed(false)

		launching = true

		var pos = position

		if (v != null) {
			val slv  = v as SelectRow
			slv.highlight(lData.rData, true)
			puzzleNumber = rowList[position].number
			}
		else {
			pos = rowIndexFor(puzzleNumber)
			}

		// Set the request position one less than the position so it scrolls one extra row, so the previous row
		// is on the screen.
		scrollRequest = Math.max(pos - 1, 0)

		// The last-seen puzzle is recorded before the play activity starts.
		DefaultPuzzleProgress.instance.setLastSeen(puzzleNumber)

		// The play screen receives the number under "puzznum", and its result returns through
		// onActivityResult with the Play request code.
		val i = Intent(this, ScreenTag.Play.activityClass)
		val b = Bundle()
		b.putInt("puzznum", puzzleNumber)
		i.putExtras(b)

		startActivityForResult(i, ScreenTag.Play.requestCode)
		}

	/**
	 * Writes the bitmap as PNG, where the quality argument has no effect. Returns false after
	 * logging when the file cannot be opened or written.
	 */
	@Suppress("UNUSED_VARIABLE")
	private fun saveBitmap(file: File, bmp: Bitmap): Boolean {
		try {
			val out : OutputStream = BufferedOutputStream(FileOutputStream(file))
			bmp.compress(Bitmap.CompressFormat.PNG, 0, out)
			out.close()
			}
		catch(e: FileNotFoundException) { AppLog.instance.log("FileNotFoundException: '$file'"); return false }
		catch(e: IOException) { AppLog.instance.log("IOException: '$file'"); return false }

		return true
		}

	/**
	 * The scan starts at number - 1 because headers only push quotes down, so quote n is never
	 * above index n - 1. In the example above, quote 4 starts the scan at index 3 and returns 5.
	 */
	private fun rowIndexFor(number: Int): Int {
		for (i in (number - 1) until rowList.size) {
			// Section rows are skipped because their number equals the first quote of their
			// section, which would otherwise return the header's index.
			if (rowList[i].isSectionRow()) { continue }

			if (rowList[i].number >= number) {
				return i
				}
			}

		return Math.max(number - 1, rowList.size)
		}

	/**
	 * Returns -1 without sections; every caller checks hasSections first.
	 */
	private fun sectionIndexAt(position: Int): Int =
		if (hasSections()) rowList[position].section else -1

	/**
	 * Does nothing while selLayout exists. It is called from onCreate, onStart, onRestart and
	 * onResume, so after teardownLayout the next of these rebuilds everything.
	 */
	private fun setupLayout() {
		if (selLayout != null) { return }

		setContentView(lData.selPageID)

		findViewById<ImageButton>(lData.helpButtonID).apply { setOnClickListener(helpClickListener) }
		findViewById<ImageButton>(lData.optionsButtonID).apply { setOnClickListener(optionsClickListener) }
		findViewById<ImageButton>(lData.backButtonID).apply { setOnClickListener(backClickListener) }

		selLayout = findViewById<RelativeLayout>(lData.selLayoutID).apply {
			adapter = PuzzleListAdapter()
			listView = ListView(this@PuzzleListActivity).also { lv ->
				// style the listview

				lv.adapter = adapter
				lv.onItemClickListener = this@PuzzleListActivity
				lv.setOnScrollListener(this@PuzzleListActivity)

				// Transparent cache hint and selector stop the list from painting its own press or
				// scroll tint over the row backgrounds.
				lv.cacheColorHint = Color.TRANSPARENT
				lv.selector = ColorDrawable(Color.TRANSPARENT)

				lv.divider = ColorDrawable(lData.rData.dividerColor)
				lv.dividerHeight = screenParams.dpToPxRounded(lData.rData.dividerHeightDP)

				val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
				addView(lv, params)

				// The pinned header is added after the list so it draws on top at the parent's top
				// edge, and it starts on the section of topPosition before any scroll event.
				if (hasSections()) {
					val sectionNumber = sectionIndexAt(topPosition)
					headerView = createHeaderView(sectionNumber, lData.rData.toprowColor)

					val plist = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
					plist.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
					addView(headerView, plist)
					}
				}
			}
		}

	/**
	 * Runs only from onStop during a launch. It detaches all views, invalidates the adapter and
	 * swaps in an empty content view; clearing selLayout lets setupLayout build again.
	 */
	private fun teardownLayout() {
		selLayout?.let { sl ->
			sl.removeAllViews()
			selLayout = null
			listView = null
			adapter?.notifyDataSetInvalidated()
			adapter = null

			headerView = null

			setContentView(View(this))
			}
		}

	/**
	 * The activity finishes after opening the table of contents, so Back does not return here.
	 */
	private fun exitToToc() {
		openScreen(ScreenTag.TOC)
		finish()
		}

	private fun sectionCount() = lData.sectData.size
	private fun hasSections() = (sectionCount() > 0)


	/**************************************************************************
	 * Override these functions to use PuzzleListActivity
	 **************************************************************************/

	protected abstract fun buildLayoutData() : LayoutData
	protected abstract fun buildRow() : SelectRow

	/**
	 * The font size is a fraction of row height; for example, a 200px row on a portrait phone
	 * gives round(200 × 0.12) = 24.
	 */
	protected open fun calcQuoteFontSize(rd: RowData) : Float {
		val frac = when {
			(screenParams.isTablet()) -> if (screenParams.isLandscape()) 0.125f else 0.111f
			(screenParams.isLandscape()) -> 0.125f
			else -> 0.12f
			}

		return Math.round(rd.rowHeight * frac).toFloat()
		}

	// row height from the free screen space, kept between 0.65 and 1.4 inches
	protected fun calcRowHeight(cxPct: Float = 0.2f, cyPct: Float = 0.33333334f): Int {
		val maxRowHeightPx = screenParams.inchesToPx(1.4f)
		val minRowHeightPx = screenParams.inchesToPx(0.65f)

		val dx = Math.round((screenParams.longSide - util.toolbarHeightPx) * cxPct)

		val dy = Math.round((screenParams.shortSide - util.toolbarHeightPx) * cyPct)

		// For example, longSide 2000, shortSide 1200 and toolbarHeightPx 600 give dx 280 and dy 200, so
		// delta is 200 before clamping.
		val delta = Math.min(dx, dy)

		// The smaller of the two scaled sides wins, then it is clamped into the pixel range for
		// 0.65 to 1.4 inches.
		when {
			(delta < minRowHeightPx) -> return minRowHeightPx
			(delta > maxRowHeightPx) -> return maxRowHeightPx
			else -> return delta
			}
		}

	/**
	 * For example, a rowHeight of 120 with a padding of 12 leaves 96.
	 */
	protected fun innerSize(rd: RowData, padding: Int) : Int = rd.rowHeight - (padding * 2)

	//  Calculate how much horizontal room is available for displaying a list item.
	//  The caller passes the size of the puzzle and quote section of the item.
	protected fun availableWidth(rd: RowData, puzzlewidth: Int, quotewidth: Int): Int {
		// One row height is reserved, or two on wide screens. For example, width 1080, rowHeight
		// 150, puzzle 150 and quote 300 leave 1080 − 150 − 450 = 480.
		val qspace = if (rd.wideScreen) rd.rowHeight * 2 else rd.rowHeight
		return screenParams.width - qspace - (puzzlewidth + quotewidth)
		}

	// return how many quote lines fit the quote height
	protected fun measureQuote(rd: RowData, quotePaint: TextPaint): Int {
		// quoteWidth and quoteHeight in RowData start at zero, so they must be set before this is
		// called.
		val ft = TextFitter(quotePaint, rd.quoteWidth, Layout.Alignment.ALIGN_NORMAL)
		return ft.fit(rd.quoteMinFontSize, rd.quoteHeight)
		}

	/**
	 * Does nothing by default; subclasses may override it.
	 */
	open fun onRowBound(row: SelectRow) = Unit

	/**
	 * BUYNAG uses the subclass's dialogListener, which may be null; WOW uses the store listener;
	 * ALICEBOOK goes through showAlert. Every other type is ignored.
	 */
	fun performAction(at: AlertType) {
		when(at) {
			AlertManager.AlertType.BUYNAG ->
				alertManager.show(this, at, dialogListener)
			AlertManager.AlertType.WOW ->
				alertManager.show(this, at, storeClickListener)
			AlertManager.AlertType.ALICEBOOK -> showAlert(at)
			else -> { }
			}
		}

	open fun quoteFor(number: Int) = Quote.companion.getQuoteByNumber(number).quote

	/**
	 * For example, rowHeight = 200 needs a width of at least 1000.
	 */
	protected fun fitsWidth(rowHeight : Int) : Boolean = screenParams.width >= (rowHeight * 5)

	/**
	 * Only a RESULT_OK play result with extras changes didWin, while the request code is stored
	 * for any result.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

		if (requestCode == ScreenTag.Play.requestCode) {
			if (resultCode == Activity.RESULT_OK) {
				val b = data?.extras
				if (b != null) {
					didWin = b.getBoolean("didWin")
				}
			}
		}

		lastRequestCode = requestCode
		}

	override fun onBackPressed() {
		exitToToc()
		}

	/**
	 * Order matters: buildRowList reads lData.sectData, and setupLayout reads rowList through
	 * sectionIndexAt.
	 */
	override fun onCreate(bundle: Bundle?) {
		super.onCreate(bundle)

		lData = buildLayoutData()
		rowList = buildRowList()

		setupLayout()

		if (bundle == null) {
			var handled = false
			intent.extras?.let { e ->

				// get puzzle# that was requested
				puzzleNumber = e.getInt("puzznum", 1)
				// An out-of-range requested number falls back to 1.
				if (puzzleNumber < 1 || puzzleNumber > Quote.companion.quoteCount) { puzzleNumber = 1 }
				topPosition = rowIndexFor(puzzleNumber)
				// One row up keeps the previous row visible; for example, quote 4 at index 5 gives
				// topPosition 4.
				topPosition = Math.max(topPosition - 1, 0)

				startIfNotSolved = e.getBoolean("startIfNotSolved", false)
				handled = true
				}

			if (!handled) {
				puzzleNumber = 1
				topPosition = 0
			}
			}
		else {
			// restore from the saved instance state

			puzzleNumber = bundle.getInt("puzznum", 1)
			if (puzzleNumber < 1 || puzzleNumber > Quote.companion.quoteCount) { puzzleNumber = 1 }

			topPosition = bundle.getInt("topPosition", 0)
			}

		lastRequestCode = 0

		}

	/**
	 * A dismissal whose type matches pausedAlertType is not recorded, since onResume shows that
	 * alert again. Dismissing WOW sets its tutorial flag to 1.
	 */
	override fun onDismiss(di: DialogInterface?) {
		if (di == null) { return }
		if (di !is AlertBox) { return }
		val alertType = AlertType.Companion.fromName(di.tag, AlertType.NULL)
		if (alertType == pausedAlertType) { return }

		if (alertType == AlertType.WOW) {
			DefaultPuzzleProgress.instance.setTutorialFlag(alertType, 1)
			}
		}

	/**
	 * Taps are ignored while not resumed, which includes the span after a launch calls
	 * setResumed(false), and on section rows.
	 */
	override fun onItemClick(parent: AdapterView<*>, v: View, position: Int, id: Long) {
		if (!isResumed) { return }
		if (!rowList[position].isSelectRow()) { return }

		when (rowList[position].rowType) {
			RowType.SELECTROW -> launchPuzzle(v, position)
			else -> { }
			}
		}

	override fun onRestart() {
		super.onRestart()
		setupLayout()
		}

	override fun onResume() {
		super.onResume()

		setupLayout()

		// if we got a scroll request before the call to onStart, scrollRequest would be > -1
		scrollRequest = -1
		adapter?.notifyDataSetChanged()

		launching = false

		// Puts topPosition at the very top of the list.
		listView?.setSelectionFromTop(topPosition, 0)

		// The auto-start runs at most once, because the flag is cleared. It is delayed 400 ms with
		// a null view, so launchPuzzle finds the row index from puzzleNumber.
		if (startIfNotSolved && DefaultPuzzleProgress.instance.getPuzzle(puzzleNumber).state != PuzzleState.SOLVED) {
			startIfNotSolved = false
			// kill the listener while we're launching the puzzle
			setResumed(false)

			launching = true

			Handler().postDelayed({ launchPuzzle(null, 0) }, 400)
			}
		else {
			// Priority after a win is WOW when every puzzle is solved, otherwise BUYNAG; ALICEBOOK
			// is tried only when neither applies.
			if (didWin && canShowAlert(AlertType.WOW) && DefaultPuzzleProgress.instance.isAllSolved()) {
				performAction(AlertType.WOW)
				}
			else if (didWin && canShowAlert(AlertType.BUYNAG)) {
				performAction(AlertType.BUYNAG)
				}
			else if (canShowAlert(AlertType.ALICEBOOK)) {
				performAction(AlertType.ALICEBOOK)
				}
			}

		didWin = false
		lastRequestCode = 0

		// An alert interrupted by a configuration change is shown again, unless another alert is
		// already up.
		if (!alertManager.isShowing && isPausedForConfigChange) {
			when(pausedAlertType) {
				AlertType.BUYNAG -> performAction(AlertType.BUYNAG)
				AlertType.WOW -> performAction(AlertType.WOW)
				AlertType.ALICEBOOK -> performAction(AlertType.ALICEBOOK)
				else -> { }
				}
			}

		pausedAlertType = AlertType.NULL
		setPausedForConfigChange(false)

		// all done with pause, so it's not needed through another onResume
		}  // onResume

	/**
	 * A pending scrollRequest takes precedence, because during a launch the list may already be
	 * torn down, and a null listView would give 0.
	 */
	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		outState.putInt("puzznum", puzzleNumber)

		if (scrollRequest >= 0) {
			topPosition = scrollRequest
		}
		else {
			topPosition = listView?.firstVisiblePosition ?: 0
			}
		outState.putInt("topPosition", topPosition)

		}

	/**
	 * Keeps the pinned header's title on the section of the first visible row.
	 */
	override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
		if (!isResumed) { return }
		if (headerView != null && hasSections()) {
			// show the section of the first visible row in the header bar
			bindHeader(headerView!!, sectionIndexAt(firstVisibleItem))
			}
		}

	override fun onScrollStateChanged(view: AbsListView, scrollState: Int) = Unit

	override fun onStart() {
		super.onStart()
		// setupLayout ignores the call if the layout is already set
		setupLayout()
		}

	/**
	 * The list is torn down only while launching a puzzle, so it is rebuilt with fresh state when
	 * the player comes back.
	 */
	override fun onStop() {
		super.onStop()
		if (launching) { teardownLayout() }
		}

	/**
	 * There are two view types taken from the RowType ordinal, so the ListView only recycles a
	 * convertView of the same row type; the casts in getView depend on this.
	 */
	private inner class PuzzleListAdapter : BaseAdapter() {
		private val viewTypeCount = 2

		/**
		 * Draws the quote's grid from its rank and depth, returning null if rendering gives no
		 * bitmap.
		 */
		private fun renderThumbnail(number: Int): BitmapDrawable? {
			val q = Quote.companion.getQuoteByNumber(number)
			val grid = MiniGrid(number, q.rank, q.depth)
			val sqEdge = when (Geometry.getGeometry()) {
				Geometry.HEX -> 400
				else -> 4
				}
			val bmp = grid.render(sqEdge)
			if (bmp != null) { return BitmapDrawable(resources, bmp) }
			return null
			}

		/**
		 * The row comes from the subclass's buildRow and is bound before it is returned.
		 */
		fun newRow(position: Int, bmp: BitmapDrawable?, drawLink: Boolean): SelectRow =
			buildRow().also { row -> row.bind(position, this@PuzzleListActivity, bmp, drawLink) }

		override fun getCount(): Int = rowList.size

		/**
		 * Items carry no data; clicks are resolved through rowList by position.
		 */
		override fun getItem(position: Int): Any? = null

		override fun getItemId(position: Int): Long = 0L

		override fun getItemViewType(position: Int): Int {
			return rowList[position].rowType.ordinal
			}

		override fun getView(position: Int, convertView: View?, parent: ViewGroup) : View {
			val entry = rowList[position]

			return when (entry.rowType) {
				RowType.SELECTROW -> {

					var rowImage: BitmapDrawable? = null
					var drawLink = false
					val puzzleNumber = entry.number

					val thisPuzzle: PuzzleRecord = DefaultPuzzleProgress.instance.getPuzzle(puzzleNumber)

					// A saved puzzle whose thumbnail file is gone has its progress reset, falling
					// back to the not-started look.
					when (thisPuzzle.state) {
						PuzzleState.SAVED -> {
							if (PuzzleActivity.getThumbFile(puzzleNumber).exists()) {
								rowImage = loadThumbnail(PuzzleActivity.getThumbFile(puzzleNumber))
								}
							else {
								thisPuzzle.reset(DefaultPuzzleProgress.instance)
								PuzzleActivity.getThumbFile(puzzleNumber).delete()
								}
							}  // playerstate SAVED

						PuzzleState.NEW -> { }

						PuzzleState.SOLVED -> {
							drawLink = true
							val puzzleId = util.puzzleId
							// A negative puzzleId reads the solved image through loadBitmap and
							// renders one if that fails. Otherwise a pic file is used, and an
							// unreadable one is re-rendered and saved, with the id-0 temporary
							// file removed when puzzleId is positive.
							if (puzzleId < 0) {
								val b = loadBitmap(puzzleNumber)
								if (b != null) { rowImage = BitmapDrawable(resources, b) }
								else {
									AppLog.instance.log("cannot read solved image for puzzle $puzzleNumber")
									rowImage = renderThumbnail(puzzleNumber)
									}
								}
							else {
								val file = PuzzleActivity.getPicFile(puzzleNumber, puzzleId)
								if (file != null) {
									rowImage = loadThumbnail(file)
									if (rowImage == null) {

										// no usable thumbnail file: render one and save it

										rowImage = renderThumbnail(puzzleNumber)
										if (rowImage != null && rowImage.bitmap != null) {
											saveBitmap(file, rowImage.bitmap)
											// remove the temporary bitmap if it exists
											if (puzzleId > 0) {
												PuzzleActivity.getPicFile(puzzleNumber, 0)?.let { tmpFile -> tmpFile.delete() }
												}
											}
										}
									}
								}

							// no thumbnail could be loaded; use an empty drawable
							if (rowImage == null) {
								// An empty BitmapDrawable means a solved row always receives a
								// non-null image.
								rowImage = BitmapDrawable(resources, null as Bitmap?)
								}
							}  // playerstate SOLVED

						else -> {
							// Any other state is rewritten as NEW and saved, so the next bind
							// takes the NEW branch.
							AppLog.instance.log("unexpected playerstate ${thisPuzzle.state}; changing to NEW")
							thisPuzzle.state = PuzzleState.NEW
							thisPuzzle.save(DefaultPuzzleProgress.instance)
							}
						}  // when playerstate

					// Recycled rows are rebound in place. The launched row is highlighted again so
					// redraws during a launch do not clear it.
					with (if (convertView == null) { newRow(puzzleNumber, rowImage, drawLink) }
					      else { (convertView as SelectRow).also { row -> row.rebind(puzzleNumber, this@PuzzleListActivity, rowImage, drawLink) } }
						) {
						if (launching && (puzzleNumber == this@PuzzleListActivity.puzzleNumber)) {
							highlight(lData.rData, true)
							}
						return this
						}

					}  // RowType.SELECTROW

				// In-list headers use sectionColor, unlike the pinned header's toprowColor.
				RowType.SECTIONROW -> {
					with(convertView) {
						if (this == null) { return createHeaderView(entry.section, lData.rData.sectionColor) }
						return bindHeader(this as TextView, entry.section)
						}
					}  // RowType.SECTIONROW
				}  // when rowType
			}

		override fun getViewTypeCount(): Int = viewTypeCount
		}  // PuzzleListAdapter

	/**
	 * Row styling, view IDs and thumbnail settings. The four mutable quote fields start at zero
	 * and are filled in later.
	 */
	data class RowData(
		val rowHeight: Int,
		val wideScreen: Boolean,

		val unsolvedBG: Drawable,
		val solvedBG: Drawable,

		val notStartedIcon: BitmapDrawable,

		val unsolvedHighlightFG: Drawable?,
		val solvedHighlightFG: Drawable?,

		val solvedPuzznumFontColor: Int,
		val unsolvedPuzznumFontColor: Int,
		val uncoveredPuzznumFontColor: Int,

		val sectionColor: Int,
		val toprowColor: Int,
		val sectionFontColor: Int,
		val sectionSD: PuzzleActivity.ShadowData,

		val dividerColor: Int,
		val dividerHeightDP: Int,

		val solvedTD: ThumbnailData,
		val unsolvedTD: ThumbnailData,
		val notStartedTD: ThumbnailData,

		val puzznumLabelId: Int,
		val thumbnailId: Int,

		val sizeLabelId: Int,
		val quoteLabelId: Int,
		val rowHighlightId: Int,

		val quoteMinFontSize: Float
		) {

		var quoteFontSize = 0f
		var quoteWidth = 0
		var quoteHeight = 0
		var quoteMaxLines = 0
	}  // RowData

	/**
	 * Only title and last are readable from outside. Equality and hash cover all four fields, and
	 * buildRowList uses last as the section's inclusive final quote number.
	 */
	class PuzzleSection {
		var title : String? = null  // optional header display
			private set
		private var first : Int = 0
		var last : Int = 0
			private set
		private var section : Int = 0

		override fun equals(other: Any?): Boolean {
			if (this === other) { return true }
			if (other !is PuzzleSection) { return false }
			return title == other.title && first == other.first && last == other.last && section == other.section
			}

		override fun hashCode(): Int = (((title?.hashCode() ?: 0) * 31 + first) * 31 + last) * 31 + section

		override fun toString() : String = "PuzzleSection: '$title'; first: $first; last: $last; section = $section"
		}
	}
