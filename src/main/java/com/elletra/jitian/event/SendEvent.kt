package com.elletra.jitian.event

/**
 * Posted by JsBridge.send: the page asks for a command frame to be sent to the connected device.
 */
data class SendEvent(val type: String, val cmd: String, val value: String)
