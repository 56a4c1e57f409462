package com.elletra.jitian.event

/**
 * Posted by JsBridge.language with the page's language code.
 */
data class LanguageEvent(val language: String)
