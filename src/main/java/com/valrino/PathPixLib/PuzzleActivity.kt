/*
 * Base activity for the puzzle screens. `onCreate` sets up geometry and, for the first instance
 * only, migrates data. It then loads alert state, builds screen metrics, fills the screen map if
 * it is empty, restores a paused alert and sets up sounds. `isResumed` follows the lifecycle, and
 * each click listener that opens a screen or the store checks it first. Screens open with
 * `startActivityForResult` using the tag's request code. When a child returns result 1, this
 * activity finishes with result 1 as well. The task root also clears the shared global state. The
 * companion builds the save, picture and thumbnail file paths.
 */
package com.valrino.PathPixLib

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.valrino.PathPixLib.AlertManager.AlertType
import com.valrino.PixLib.ScreenMetrics
import com.valrino.PixLib.SoundManager
import com.valrino.logging.AppLog
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.EnumMap
import java.util.concurrent.atomic.AtomicLong

abstract class PuzzleActivity: Activity(), DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

  data class ShadowData(
    val shadowR: Float = 0f,
    val shadowX: Float = 0f,
    val shadowY: Float = 0f,
    val shadowColor: Int = 0) {

    fun applyShadow(act: PuzzleActivity, tv: TextView) {
      // A zero colour means no shadow, so the view keeps whatever shadow layer it already had.
      if (shadowColor == 0) return
      tv.setShadowLayer(
        act.screenParams.dpToPx(shadowR),
        act.screenParams.dpToPx(shadowX),
        act.screenParams.dpToPx(shadowY),
        shadowColor)
    }
  }

  enum class ScreenTag {
    TOC,
    Help,
    Select,
    Play,
    Options
    ;

    /**
     * The request codes run from 101 upward by ordinal, so `TOC` is 101, `Help` is 102 and
     * `Options` is 105.
     */
    val requestCode: Int
        get() = ordinal + 101

    /**
     * This is null for any tag that is not in the map.
     */
    val activityClass: Class<*>?
        get() = classMap[this]

    companion object {
      /**
       * The map is replaced as a whole rather than merged, so tags missing from `actMap` lose
       * their class.
       */
      fun setActivityMap(actMap: EnumMap<ScreenTag, Class<*>>) {
        classMap.clear()
        classMap.putAll(actMap)
      }
      val isActivityMapEmpty: Boolean
        get() = classMap.isEmpty()

      fun clear() {
        classMap.clear()
      }

      /**
       * One map is shared by every activity in the process, and `resetGlobalState` empties it.
       */
      private val classMap: EnumMap<ScreenTag, Class<*>> = EnumMap(ScreenTag::class.java)
    }
  }

  lateinit var screenParams: ScreenMetrics
  // Activity has its own final isResumed(), so Java sees this flag as isActive().
  @get:JvmName("isActive")
  var isResumed: Boolean = false
    private set

  protected var isPausedForConfigChange: Boolean = false
    private set
  /**
   * `instanceCount` starts at 1 and is never reset, so only the first `PuzzleActivity` created in
   * the process gets number 1 and runs `migrateData`.
   */
  private val instanceNumber: Int = instanceCount++

  val primaryActionClickListener = View.OnClickListener {
    // Clicks that arrive while the activity is paused or finishing are ignored.
    if (!isResumed) return@OnClickListener
    val launcher = util.storeLink
    if (launcher.supportsSearch()) launcher.openStoreItem(this, null)
  }

  val secondaryActionClickListener = View.OnClickListener {
    if (!isResumed) return@OnClickListener
    val launcher = util.storeLink
    if (launcher.supportsBrowse()) launcher.openStore(this)
  }

  val helpClickListener = View.OnClickListener {
    if (!isResumed) return@OnClickListener
    openScreen(ScreenTag.Help)
  }

  val optionsClickListener = View.OnClickListener {
    if (!isResumed) return@OnClickListener
    openScreen(ScreenTag.Options)
  }

  protected val closeClickListener = View.OnClickListener { finish() }

  /**
   * Any button press raises the tutorial flag for the alert type on show, which can later make
   * `canShowAlert` reject that alert if it is cancellable. Only the positive button also opens
   * Help.
   */
  private val alertClickListener = DialogInterface.OnClickListener { di, i ->
    if (di == null) return@OnClickListener
    if (!isResumed) return@OnClickListener
    DefaultPuzzleProgress.instance.incrementTutorialFlag(alertManager.type)
    when (i) {
      DialogInterface.BUTTON_POSITIVE -> openScreen(ScreenTag.Help)
    }
  }

  protected val alertManager: AlertManager = AlertManager()

  /**
   * A subclass has to assign this before calling `onCreate`, because `onCreate` reads it on its
   * very first line.
   */
  lateinit var util: GameUtil
    protected set

  fun setShadow(tv: TextView, shadowR: Float, shadowX: Float, shadowY: Float, color: Int) {
    tv.setShadowLayer(screenParams.dpToPx(shadowR),
        screenParams.dpToPx(shadowX),
        screenParams.dpToPx(shadowY), color)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Result 1 is the reset signal sent by `finishAndReset`, so the reset passes back through each
    // `PuzzleActivity` parent.
    if (resultCode == 1) {
      finishAndReset()
    }
  }

  override fun onCancel(dialog: DialogInterface?) {
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Geometry must be set before `migrateData`, since the migration branches on
    // `requireGeometry`.
    Geometry.companion.initGeometry(util.geometry)
    if (instanceNumber == 1)
      migrateData()
    AlertManager.companion.initState(util)

    // ensure screen constants are initialized on every create
    screenParams = ScreenMetrics(this)

    if (ScreenTag.isActivityMapEmpty) {
      util.initActivityMap()
    }
    super.onCreate(savedInstanceState)

    // note that isPausedForConfigChange is already default false by declaration
    if (savedInstanceState != null) {
      isPausedForConfigChange = savedInstanceState.getBoolean("pausedConfigChange", false)
      // An unknown or missing name falls back to `AlertType.NULL`.
      val name = savedInstanceState.getString("pausedAlertType", "NULL")
      pausedAlertType = AlertType.Companion.fromName(name, AlertType.NULL)
    }
    else {
      isPausedForConfigChange = false
      pausedAlertType = AlertType.NULL
    }

    initSounds()

    // this allows volume buttons to change game activity music volume instead of system volume
    volumeControlStream = AudioManager.STREAM_MUSIC
  }

  override fun onDestroy() {
    super.onDestroy()
    alertManager.dismiss()
  }

  override fun onDismiss(dialog: DialogInterface?) {
  }

  override fun onLowMemory() {
    super.onLowMemory()
  }

  override fun onPause() {
    // The flag is cleared before anything else, so listeners stop acting during the pause.
    isResumed = false
    SoundManager.instance.stopAll()
    super.onPause()
    notifyPause()
    // The alert type is recorded only while an alert is showing. Otherwise the earlier value of
    // `pausedAlertType` is left unchanged.
    if (alertManager.isShowing) {
      isPausedForConfigChange = isConfigChanging
      pausedAlertType = alertManager.type
    }
  }

  override fun onRestart() {
    super.onRestart()
  }

  override fun onResume() {
    super.onResume()
    isResumed = true
    notifyResume()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Nothing is saved when no alert was recorded, so a restore then reads the defaults `false`
    // and `"NULL"`.
    if (pausedAlertType != AlertType.NULL) {
      outState.putString("pausedAlertType", pausedAlertType.name)
      outState.putBoolean("pausedConfigChange", isPausedForConfigChange)
    }
  }

  override fun onStart() {
    super.onStart()
  }

  override fun onStop() {
    // The alert is dismissed before `super.onStop`, so no dialog stays attached to a stopped
    // activity.
    alertManager.dismiss()
    super.onStop()
  }

  override fun onTrimMemory(level: Int) {
    super.onTrimMemory(level)
  }

  /**
   * This runs only when the saved version is below the app's version. A fresh install, with no
   * saved or old prefs version, just records the current version. For example, with saved version
   * 1030 on non-HEX geometry, the prefs copy is skipped but the tutorial flags are initialised.
   */
  private fun migrateData() {
    val version = util.versionCode
    var savedVer = DefaultPuzzleProgress.instance.savedVersion
    if (savedVer >= version) return

    // Saved version 1000 on HEX geometry is treated as 1040, which skips both the prefs copy and
    // the tutorial-flag reset.
    if (savedVer == 1000 && Geometry.companion.requireGeometry() == Geometry.HEX) savedVer = 1040

    // get prior version from prefs
    val oldVer = if (savedVer <= 0) applicationContext.getSharedPreferences("PPPrefs", Context.MODE_PRIVATE)
        .getInt("version", 0)
    else 0

    Quote.companion.reloadQuotes()
    DefaultPuzzleProgress.instance.refreshPuzzles(savedVer, oldVer)
    // If the puzzle count and the quote count differ after the refresh, `AppLog.die` is called.
    if (DefaultPuzzleProgress.instance.puzzleCount != Quote.companion.quoteCount) AppLog.instance.die("database inconsistency: numPuzzles = " + Quote.companion.quoteCount
        + " != numPlayerStats = " + DefaultPuzzleProgress.instance.puzzleCount)
    DefaultPuzzleProgress.instance.savedVersion = version
    if (savedVer <= 0 && oldVer <= 0) return
    // The lastseen and volfactor values are copied from `PPPrefs` only for saved versions below
    // 1022 on non-HEX geometry. Missing keys fall back to the progress defaults.
    if (savedVer < 1022 && Geometry.companion.requireGeometry() != Geometry.HEX) {
      // migrate lastseen and volfactor from old prefs
      val prefs = applicationContext.getSharedPreferences("PPPrefs", Context.MODE_PRIVATE)
      DefaultPuzzleProgress.instance.lastSeen = prefs.getInt("lastseen", DefaultPuzzleProgress.instance.defaultLastSeen)
      DefaultPuzzleProgress.instance.volFactor = prefs.getInt("volfactor", DefaultPuzzleProgress.instance.defaultVolFactor)
      DefaultPuzzleProgress.instance.saveStats()
    }

    if (savedVer < 1040) DefaultPuzzleProgress.instance.initTutorialFlags()

    // delete any cached picture files
    if (util.isUnset) {
      val picsDir = AppDirs.INSTANCE.getSubDir("pics")
      for (f in picsDir.listFiles()) f.delete()
    }
    onUpgradeFinished()
  }

  fun openScreen(tag: ScreenTag) {
    val intent = Intent(this, tag.activityClass)
    startActivityForResult(intent, tag.requestCode)
  }

  fun setResumed(resumed: Boolean) {
    isResumed = resumed
  }

  /**
   * A disabled alert is never shown. A non-cancellable alert is always allowed. A cancellable one
   * is allowed only while its tutorial flag is zero or less.
   */
  open fun canShowAlert(at: AlertType): Boolean {
    val enabled = at.isEnabled()
    if (!enabled) return false
    return if (!at.isCancellable()) true else DefaultPuzzleProgress.instance.getTutorialFlag(at) <= 0
  }

  /**
   * This returns null when the asset cannot be opened. Otherwise the caller owns the stream and
   * must close it.
   */
  fun openSolvedImage(pnum: Int): InputStream? {
    var iStream: InputStream? = null
    try {
      iStream = assets.open(getSolvedImagePath(pnum), AssetManager.ACCESS_BUFFER)
    }
    catch (e: IOException) {
      return null
    }
    return iStream
  }

  fun loadBitmap(imageNum: Int): Bitmap? {
    val iStream = openSolvedImage(imageNum)
    var bmp: Bitmap? = null
    if (iStream != null) {
      // `decodeStream` returns null for data it cannot decode, so the result can be null even when
      // the stream opened.
      bmp = BitmapFactory.decodeStream(iStream)
      try {
        iStream.close()
      }
      catch (ignore: IOException) {
      }
    }
    return bmp
  }

  protected fun setPausedForConfigChange(isPausedForConfigChange: Boolean) {
    this.isPausedForConfigChange = isPausedForConfigChange
  }

  fun getColorCompat(id: Int): Int {
    // From API 23 the theme-aware overload is used with a null theme. Older releases use the
    // single-argument form.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) resources.getColor(id, null)
    else resources.getColor(id)
  }

  protected fun showAlert(atype: AlertType) {
    alertManager.show(this, atype, alertClickListener)
  }

  fun getDrawableCompat(id: Int): Drawable {
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) resources.getDrawable(id) else resources.getDrawable(id, null)
  }

  /**
   * A nonzero value means the activity is being torn down for a configuration change, such as a
   * rotation.
   */
  val isConfigChanging: Boolean
    get() = changingConfigurations != 0

  fun getMemoryClassMb(): Int {
    val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    return activityManager.memoryClass
  }

  private fun finishAndReset() {
    // Setting result 1 makes the parent `PuzzleActivity` run this same method in its
    // `onActivityResult`.
    setResult(1)
    isResumed = false
    // Only the task root clears the shared state, so activities still on the stack keep the maps,
    // quotes and sounds they use.
    if (isTaskRoot) resetGlobalState()
    finish()
  }

  enum class SoundEffect {
    COMPLETEDPATH,
    ERASEDPATH,
    GONG,
    GAMELOADED,
    WIN_TINKLE,
    WIN_ZOOM
    ;
    var resId: Int = 0
      private set

    companion object {
      fun applyResIds(soundMap: EnumMap<SoundEffect, Int>) {
        // An effect missing from the map gets resource id 0.
        for (effect in values()) effect.resId = soundMap[effect] ?: 0
      }
    }
  }

  private fun onUpgradeFinished() {}

  private fun initSounds() {
    // Resource ids are applied only when SoundManager has not been set up yet. resIds is indexed by
    // ordinal, so its order follows the enum.
    if (!SoundManager.instance.isNew()) return
    SoundEffect.applyResIds(util.soundResIds)
    // Each slot is filled by ordinal, so `WIN_ZOOM` with ordinal 5 lands in `resIds[5]`.
    val resIds = IntArray(SoundEffect.values().size)
    for (effect in SoundEffect.values()) {
      resIds[effect.ordinal] = effect.resId
    }
    SoundManager.instance.setup(applicationContext, resIds, DefaultPuzzleProgress.instance.volFactor)
  }

  companion object {
    private var instanceCount: Int = 1
    /**
     * Ids handed out by `getNextId` start at 1 and increase by one on each call, across all
     * threads.
     */
    private val next: AtomicLong = AtomicLong(1L)
    private var sessionActive: Boolean = false

    /**
     * This empties the screen map. Because of that, the next `onCreate` sees an empty map and asks
     * `util` to fill it again.
     */
    private fun resetGlobalState() {
      ScreenTag.clear()
      DefaultPuzzleProgress.instance.close()
      Quote.companion.clearQuotes()
      SoundManager.instance.release()
      AppDirs.INSTANCE.resetDataDir()
    }

    private fun setSessionActive(active: Boolean) {
      sessionActive = active
    }

    private fun notifyResume() {
      setSessionActive(true)
    }

    private fun notifyPause() {
      setSessionActive(false)
    }

    fun getNextId(): Long {
      return next.getAndIncrement()
    }

    fun getSaveFile(puzNum: Int): File {
      return File(AppDirs.INSTANCE.getSubDir("saves"), "" + puzNum)
    }

    /**
     * Puzzle 7 with id 0 maps to `"7"` and with id 3 to `"7.v3"`. A negative id gives null.
     */
    fun getPicFile(puzNum: Int, puzzleId: Int): File? {
      val baseName: String = if (puzzleId <= 0)
        (if (puzzleId == 0) "" + puzNum
         else return null)
      else
        "" + puzNum + ".v" + puzzleId
      return File(AppDirs.INSTANCE.getSubDir("pics"), baseName)
    }

    fun getThumbFile(puzNum: Int): File {
      return File(AppDirs.INSTANCE.getSubDir("thumbs"), "" + puzNum)
    }

    val isSessionActive: Boolean
      get() = sessionActive

    fun getSolvedImagePath(puzNum: Int): String {
      return "SolvedImages/imageSolved" + puzNum + ".png"
    }

    fun deleteSaveFiles(puzNum: Int) {
      getSaveFile(puzNum).delete()
      getThumbFile(puzNum).delete()

      val curPuzzleId = GameUtil.instance.puzzleId
      // With a negative current puzzle id, only the save and thumbnail files are deleted.
      if (curPuzzleId < 0) return

      getPicFile(puzNum, curPuzzleId)
          ?.delete()
      // For a positive id, the plain picture file is deleted as well as the versioned one.
      if (curPuzzleId > 0) {
        getPicFile(puzNum, 0)
            ?.delete()
      }
    }
  }

  /**
   * This holds the alert type that was showing at the last pause, and `onSaveInstanceState` saves
   * it.
   */
  protected var pausedAlertType: AlertType = AlertType.NULL
}
