/*
 * Holds a type, command and value as mutable strings, with data-class equality and copy.
 */
package com.elletra.jitian.bean

data class CmdBean(var type: String, var cmd: String, var value: String)
