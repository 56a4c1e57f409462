package com.elletra.jitian.dialog

import android.app.Dialog
import android.content.Context
import android.support.annotation.StringRes
import android.widget.TextView

import com.elletra.jitian.R

/**
 * The tip dialog: a small picture with the tip text under it.
 */
class PictureDialog(context: Context) : Dialog(context) {
    init {
        setContentView(R.layout.dialog_picture)
    }

    fun setTip(@StringRes tipRes: Int) {
        findViewById<TextView>(R.id.tv_tip).setText(tipRes)
    }
}
