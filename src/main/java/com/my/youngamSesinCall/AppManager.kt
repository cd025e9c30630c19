package com.my.youngamSesinCall

/**
 * One instance per process, so isDebug falls back to false on every start.
 */
object AppManager {
    // Turns on debug logging.
    var isDebug = false
}
