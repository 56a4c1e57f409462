package com.elletra.jitian

import android.webkit.JavascriptInterface

import com.elletra.jitian.event.ConnectBtEvent
import com.elletra.jitian.event.GetBtEvent
import com.elletra.jitian.event.LanguageEvent
import com.elletra.jitian.event.SendEvent
import com.elletra.jitian.util.Logger

import org.greenrobot.eventbus.c

class JsBridge {
    @JavascriptInterface
    fun send(type: String, cmd: String, value: String) {
        Logger.logDebug("type = $type, cmd = $cmd, value = $value")
        c.a().c(SendEvent(type, cmd, value))
    }

    @JavascriptInterface
    fun connectBt(address: String) {
        Logger.logDebug("address = $address")
        c.a().c(ConnectBtEvent(address))
    }

    @JavascriptInterface
    fun getBtList() {
        Logger.logDebug("getBtList")
        c.a().c(GetBtEvent())
    }

    @JavascriptInterface
    fun language(type: String, language: String) {
        Logger.logDebug("type = $type, language = $language")
        // Calls with any other type are only logged and otherwise ignored.
        if ("language" == type) {
            c.a().c(LanguageEvent(language))
        }
    }
}
