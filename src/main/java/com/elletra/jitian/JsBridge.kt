/*
 * Exposes four methods to page JavaScript and turns each call into an event posted on the default
 * EventBus, so the web page drives Bluetooth, sending and language changes without holding
 * references to Android code. Arguments are logged and forwarded unchanged, and subscribers decide
 * what happens.
 */
package com.elletra.jitian

import android.webkit.JavascriptInterface

import com.elletra.jitian.event.ConnectBtEvent
import com.elletra.jitian.event.GetBtEvent
import com.elletra.jitian.event.LanguageEvent
import com.elletra.jitian.event.SendEvent
import com.elletra.jitian.util.Logger

import org.greenrobot.eventbus.EventBus

class JsBridge {
    @JavascriptInterface
    fun send(type: String, cmd: String, value: String) {
        Logger.logDebug("type = $type, cmd = $cmd, value = $value")
        EventBus.getDefault().post(SendEvent(type, cmd, value))
    }

    @JavascriptInterface
    fun connectBt(address: String) {
        Logger.logDebug("address = $address")
        EventBus.getDefault().post(ConnectBtEvent(address))
    }

    @JavascriptInterface
    fun getBtList() {
        Logger.logDebug("getBtList")
        EventBus.getDefault().post(GetBtEvent())
    }

    @JavascriptInterface
    fun language(type: String, language: String) {
        Logger.logDebug("type = $type, language = $language")
        // Any other type value is logged and dropped without posting an event.
        if ("language" == type) {
            EventBus.getDefault().post(LanguageEvent(language))
        }
    }
}
