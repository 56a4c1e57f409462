package com.elletra.jitian.event

/**
 * Posted by JsBridge.connectBt: the page asks to connect the scanned device with this address.
 */
data class ConnectBtEvent(val address: String)
