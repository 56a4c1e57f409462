package com.elletra.jitian.util

import com.a.a.f
import com.google.gson.Gson

class Logger {
    companion object {
        fun logDebug(msg: String) {
            f.a(msg, *arrayOf<Any>())
        }

        fun logWarning(msg: String) {
            f.b(msg)
        }

        /**
         * Serializes with Gson first, so any object is logged as its JSON text.
         */
        fun logJson(json: Any) {
            f.a(Gson().toJson(json))
        }
    }
}
