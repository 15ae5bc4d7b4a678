/*
 * Holds the host and port taken from one listening socket.
 */
package com.pelbefen.security

data class ConnectionInformation(val host: String, val port: Int)
