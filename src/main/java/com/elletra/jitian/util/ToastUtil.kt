/*
 * Shows short, centered toasts with a custom layout by reusing one Toast built on the application
 * context. Later calls only replace the text in the existing view before showing it again.
 */
package com.elletra.jitian.util

import android.support.annotation.StringRes
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast

import com.elletra.jitian.MyApp
import com.elletra.jitian.R

class ToastUtil {
    companion object {
        /**
         * Built lazily by the first showToast call and kept for the life of the process, shared by
         * both overloads.
         */
        private var currentToast: Toast? = null

        fun showToast(@StringRes resId: Int) {
            // The first call inflates the layout and sets gravity, duration and view, so this
            // branch runs only once.
            if (currentToast == null) {
                val layout = LayoutInflater.from(MyApp.getApp()).inflate(R.layout.layout_toast, null)
                val tv_toast = layout.findViewById<TextView>(R.id.tv_toast)
                tv_toast.setText(resId)
                currentToast = Toast(MyApp.getApp())
                currentToast!!.setGravity(Gravity.CENTER, 0, 0)
                currentToast!!.duration = Toast.LENGTH_SHORT
                currentToast!!.setView(layout)
            } else {
                // Looks up the text view again in the stored toast's view, and the safe call skips
                // the text update if the view is missing.
                val tv_toast = currentToast!!.view.findViewById<TextView>(R.id.tv_toast)
                tv_toast?.setText(resId)
            }
            currentToast?.show()
        }

        fun showToast(msg: String) {
            if (currentToast == null) {
                val layout = LayoutInflater.from(MyApp.getApp()).inflate(R.layout.layout_toast, null)
                val tv_toast = layout.findViewById<TextView>(R.id.tv_toast)
                tv_toast.setText(msg)
                currentToast = Toast(MyApp.getApp())
                currentToast!!.setGravity(Gravity.CENTER, 0, 0)
                currentToast!!.duration = Toast.LENGTH_SHORT
                currentToast!!.setView(layout)
            } else {
                val tv_toast = currentToast!!.view.findViewById<TextView>(R.id.tv_toast)
                tv_toast?.setText(msg)
            }
            currentToast?.show()
        }
    }
}
