/*
 * Static shortcuts onto the Orhanobut logger, so output obeys whatever log adapters the app has
 * installed there.
 */
package com.elletra.jitian.util

import com.orhanobut.logger.Logger as OrhanobutLogger
import com.google.gson.Gson

class Logger {
    companion object {
        fun logDebug(msg: String) {
            OrhanobutLogger.d(msg)
        }

        fun logWarning(msg: String) {
            OrhanobutLogger.w(msg)
        }

        fun logJson(json: Any) {
            OrhanobutLogger.json(Gson().toJson(json))
        }
    }
}
