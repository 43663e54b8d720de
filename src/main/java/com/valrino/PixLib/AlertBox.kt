/*
 * Builds a dialog whose title, message, custom view and up to three buttons are stored by the
 * setters and applied to the inflated layout only when onCreate runs. Most setters work only
 * before creation, because created becomes true at the end of onCreate and they then ignore new
 * values. setTitle alone also updates the live title view. Each button's text and listener travel
 * in a ButtonData stored as that Button's tag. One shared click listener reads the tag, calls the
 * listener with the stored which code, then dismisses the dialog.
 */
package com.valrino.PixLib

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

class AlertBox(activity: Activity) : Dialog(activity) {
	private var centerTitle = false
	private var centerMessage = false
	private var created = false
	private var width = -1
	private var title: CharSequence? = null
	private var message: CharSequence? = null
	private var messageVisibility = View.VISIBLE
	private var titleView: TextView? = null
	private var positiveButton: ButtonData? = null
	private var positiveButtonView: Button? = null
	private var negativeButton: ButtonData? = null
	private var negativeButtonView: Button? = null
	private var neutralButton: ButtonData? = null
	private var neutralButtonView: Button? = null
	var tag = "NULL"
	private var customView: View? = null

	/**
	 * Every bound button shares this listener, and its tag must be the ButtonData set in
	 * bindButton or the cast throws. dismiss runs after the user's listener, so a listener cannot
	 * keep the dialog open.
	 */
	private val buttonClickListener = object : View.OnClickListener {
		override fun onClick(v: View) {
			val data = v.tag as ButtonData
			data.listener?.onClick(this@AlertBox, data.whichCode)
			dismiss()
		}
	}

	/**
	 * Holds one button's text and listener; bindButton fills in whichCode once the layout exists.
	 */
	private class ButtonData(val text: CharSequence, val listener: DialogInterface.OnClickListener?) {
		var whichCode: Int = 0
	}

	init {
		// Must run before setContentView in onCreate, because the platform rejects window feature
		// requests after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE)
		ownerActivity = activity
	}

	/**
	 * Returns true only when data was set, which lets updateButtonPanel count the shown buttons;
	 * an unset slot keeps its layout visibility.
	 */
	private fun bindButton(data: ButtonData?, btnId: Int, whichCode: Int): Boolean {
		if (data == null) return false
		data.whichCode = whichCode

		val btn = findViewById<Button>(btnId)
		btn.visibility = View.VISIBLE
		btn.text = data.text
		btn.setOnClickListener(buttonClickListener)
		btn.tag = data
		return true
	}

	private fun updateButtonPanel() {
		positiveButtonView = findViewById(StyleIds.Id.button1)
		negativeButtonView = findViewById(StyleIds.Id.button2)
		neutralButtonView = findViewById(StyleIds.Id.button3)

		// The button1 slot reports the negative code to its listener, the button2 slot the positive one
		var boundButtons = 0
		// The count picks the panel state below: 0 removes the whole panel, 3 leaves the spacers
		// as laid out, and 1 or 2 makes both spacers INVISIBLE so they still take up room.
		if (bindButton(positiveButton, StyleIds.Id.button1, DialogInterface.BUTTON_NEGATIVE)) boundButtons++
		if (bindButton(neutralButton, StyleIds.Id.button3, DialogInterface.BUTTON_NEUTRAL)) boundButtons++
		if (bindButton(negativeButton, StyleIds.Id.button2, DialogInterface.BUTTON_POSITIVE)) boundButtons++

		if (boundButtons <= 0)
			findViewById<View>(StyleIds.Id.buttonPanel).visibility = View.GONE
		else if (boundButtons >= 3)
			return
		else {
			findViewById<View>(StyleIds.Id.leftSpacer).visibility = View.INVISIBLE
			findViewById<View>(StyleIds.Id.rightSpacer).visibility = View.INVISIBLE
		}
	}

	fun setWindowBackground(bkgnd: Int) {
		window?.setBackgroundDrawable(ColorDrawable(bkgnd))
	}

	override fun setTitle(title: CharSequence?) {
		this.title = title
		// Before onCreate the title is only stored, and onCreate applies it; after creation the
		// view is updated directly.
		if (created && titleView != null)
			titleView!!.text = title
	}

	fun setMessage(message: CharSequence?) {
		// Ignored after creation because onCreate reads message once; a null message then hides
		// the whole scroll view.
		if (!created) this.message = message
	}

	fun setPositiveButton(text: CharSequence, listener: DialogInterface.OnClickListener?) {
		if (!created) positiveButton = ButtonData(text, listener)
	}

	fun setCentering(centerTitle: Boolean, centerMessage: Boolean) {
		if (created) return
		this.centerTitle = centerTitle
		this.centerMessage = centerMessage
	}

	/**
	 * Null until onCreate has run updateButtonPanel.
	 */
	fun getNegativeButton(): Button? {
		return negativeButtonView
	}

	fun setWidth(width: Int) {
		if (!created) this.width = width
	}

	fun setNegativeButton(text: CharSequence, listener: DialogInterface.OnClickListener?) {
		if (!created) negativeButton = ButtonData(text, listener)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		// Stops a second call from adding the content again; created is set only at the very end.
		if (created) return
		super.onCreate(savedInstanceState)
		window?.decorView?.setPadding(10, 10, 10, 10)
		ownerActivity?.volumeControlStream?.let { window?.setVolumeControlStream(it) }
		// Only a positive width is applied, so the default -1 leaves the window's own width.
		if (width > 0) window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)

		setContentView(StyleIds.Layout2.alert_box)
		window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
		window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

		titleView = findViewById(StyleIds.Id.alertTitle)
		titleView?.let {
			if (centerTitle) it.gravity = Gravity.CENTER
			it.text = title
		}
		// A null message hides the enclosing scrollView, not just the text view.
		if (message == null) messageVisibility = View.GONE
		val messageTV = findViewById<TextView>(StyleIds.Id.message)
		if (messageVisibility != View.GONE) {
			if (centerMessage) messageTV.gravity = Gravity.CENTER
			messageTV.text = message
		} else findViewById<View>(StyleIds.Id.scrollView).visibility = View.GONE

		// When a custom view is present, customFrame is made visible and the view is added full
		// width and centred.
		customView?.let {
			val customFrame = findViewById<FrameLayout>(StyleIds.Id.customFrame)
			customFrame.visibility = View.VISIBLE
			val lpar = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
			customFrame.addView(it, lpar)
		}
		updateButtonPanel()
		// Set last so the setters keep taking values until the layout is fully built.
		created = true
	}
}
