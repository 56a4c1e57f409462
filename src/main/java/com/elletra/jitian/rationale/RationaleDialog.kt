/*
 * Rationale callback for the permission library: it lists the requested permissions by readable
 * name, one per line, in a dialog that back presses and outside touches cannot dismiss. It then
 * hands the user's answer to the pending request executor, where confirm resumes the request and
 * cancel abandons it.
 */
package com.elletra.jitian.rationale

import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.text.TextUtils

import com.elletra.jitian.R
import com.yanzhenjie.permission.Permission
import com.yanzhenjie.permission.Rationale
import com.yanzhenjie.permission.RequestExecutor

class RationaleDialog : Rationale<List<String>> {
    override fun showRationale(context: Context?, permissions: List<String>?, callback: RequestExecutor?) {
        val permissionNames = Permission.transformText(context, permissions)
        // Throws if the library passes a null context, and the joined names fill the string
        // resource's format argument.
        val message = context!!.getString(R.string.message_permission_rationale, TextUtils.join("\n", permissionNames))

        AlertDialog.Builder(context)
            .setCancelable(false)
            .setMessage(message)
            .setPositiveButton(R.string.sure, PositiveClickListener(callback))
            .setNegativeButton(R.string.cancel, NegativeClickListener(callback))
            .show()
    }

    private class PositiveClickListener(private val callback: RequestExecutor?) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            callback?.execute()
        }
    }

    private class NegativeClickListener(private val callback: RequestExecutor?) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            callback?.cancel()
        }
    }
}
