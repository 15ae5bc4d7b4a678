/*
 * Runs netstat to list listening TCP sockets and turns each data row into a host and port pair.
 * createLineNumberReader is open so tests can supply canned output instead of a real process.
 */
package com.pelbefen.security

import java.io.InputStreamReader
import java.io.LineNumberReader

open class ConnectionsScanner {

    companion object {
        private const val NETSTAT_COMMAND = "netstat -tlpn"
    }

    fun getOpenConnections(): ArrayList<ConnectionInformation> {
        val openConnections = ArrayList<ConnectionInformation>()
        val runtimeProcess = Runtime.getRuntime().exec(NETSTAT_COMMAND)
        val br = createLineNumberReader(runtimeProcess)
        br.forEachLine {
            // Skips the first two lines; lineNumber counts the lines already read, so the third
            // line is the first one kept.
            if (br.lineNumber > 2) {
                openConnections.add(getConnectionInfo(it))
            }
        }
        return openConnections
    }

    private fun getConnectionInfo(line: String): ConnectionInformation {
       // Collapsing runs of spaces makes split(" ") yield columns, where index 3 is the local
       // address.
       val correctLine = line.replace("\\s{2,}".toRegex(), " ").trim()
       val lenght = correctLine.split(" ")[3].length
       // Splitting at the last colon keeps IPv6 hosts intact: ":::8080" gives host "::" and port
       // 8080.
       val index = correctLine.split(" ")[3].lastIndexOf(":")
        return ConnectionInformation(correctLine.split(" ")[3].substring(0,index), correctLine.split(" ")[3].substring(index + 1, lenght).toInt())
    }

    protected open fun createLineNumberReader(process: Process) = LineNumberReader(InputStreamReader(process.inputStream))
}
