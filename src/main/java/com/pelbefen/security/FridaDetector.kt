/*
 * Probes each given connection by sending a D-Bus AUTH line and treats a reply that contains the
 * REJECTED mechanism list as a Frida server. The result accumulates in fridaServerDetected, which
 * stays true once set because the loop stops at the first hit. The socket, writer and reader
 * factories are open so tests can substitute streams.
 */
package com.pelbefen.security

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.Socket

open class FridaDetector {

    companion object {

        private const val DBUS_REJECTED_MESSAGE = "REJECTED EXTERNAL ANONYMOUS DBUS_COOKIE_SHA1"
        private const val DBUS_AUTH_MESSAGE = " AUTH\r\n"
        private const val READ_TIMEOUT_MS = 1000

        /**
         * Only the first reply line is read, and a closed stream gives null, which counts as not
         * present.
         */
        private fun IsFridaPresent(reader: BufferedReader): Boolean {
            val line: String? = reader.readLine()
            reader.close()
            return line?.contains(DBUS_REJECTED_MESSAGE) ?: false
        }
    }

    var fridaServerDetected : Boolean = false
        private set

    fun DetectFrida(connections: ArrayList<ConnectionInformation>) {
        var clientSocket = Socket()
        for (i in 0 until connections.size) {
            if (fridaServerDetected) {
                break;
            }
            try {
                clientSocket = createSocket(connections[i].host, connections[i].port)
                // Bounds the wait in readLine so a silent service cannot stall the scan; the
                // timeout surfaces as an IOException and is caught below.
                clientSocket.soTimeout = READ_TIMEOUT_MS
                val outToHost =  createWriter(clientSocket)
                outToHost.print(DBUS_AUTH_MESSAGE)
                outToHost.flush()
                val reader = createReader(clientSocket)
                // This is overwritten for each connection, but the check at the top of the loop
                // stops the scan after the first true result.
                fridaServerDetected = IsFridaPresent(reader)
                outToHost.close()
            }
            catch (ex: IOException) {
                ex.printStackTrace()
            } finally {
                clientSocket.close()
            }
        }
    }

    protected open fun createSocket(host: String?, port:Int): Socket = Socket(host, port)

    protected open fun createWriter(socket: Socket): PrintWriter = PrintWriter(OutputStreamWriter(socket.getOutputStream()))

    protected open fun createReader(socket: Socket): BufferedReader = BufferedReader(InputStreamReader(socket.getInputStream()))
}
