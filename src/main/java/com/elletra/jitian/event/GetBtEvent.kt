package com.elletra.jitian.event

/**
 * Posted by JsBridge.getBtList: the page asks for a new scan.
 */
class GetBtEvent
