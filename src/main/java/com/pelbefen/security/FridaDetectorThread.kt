/*
 * Scans listening ports and hands them to the shared detector, whose flag the caller reads
 * afterwards; a failure of the scan is only printed.
 */
package com.pelbefen.security

import java.io.IOException

class FridaDetectorThread(private val detector: FridaDetector) : Runnable {

    override fun run() {
        val connectionsScanner = ConnectionsScanner()
        try {
            val connections = connectionsScanner.getOpenConnections()
            detector.DetectFrida(connections)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
