/*
 * Mutable record of one event; duration defaults to 0 when omitted.
 */
package com.valdetix.snorestop

data class Event(
    var id: Int,
    var timestamp: Long,
    var average: Int,
    var filePath: String,
    var duration: Int = 0
)
