package com.elletra.jitian.rationale

import android.Manifest
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.widget.TextView
import com.elletra.jitian.R
import com.yanzhenjie.permission.RequestExecutor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RationaleDialogTest {
    private val answers = mutableListOf<String>()
    private val executor = object : RequestExecutor {
        override fun execute() { answers += "execute" }
        override fun cancel() { answers += "cancel" }
    }

    private fun press(button: Int) {
        val activity = Robolectric.buildActivity(android.support.v7.app.AppCompatActivity::class.java).setup().get()
        activity.setTheme(R.style.AppTheme)
        RationaleDialog().showRationale(activity, listOf(Manifest.permission.ACCESS_COARSE_LOCATION), executor)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.message_permission_rationale, "Location"),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun sureGoesOnWithTheRequestAndCancelStopsIt() {
        press(DialogInterface.BUTTON_POSITIVE)
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf("execute", "cancel"), answers)
    }
}
