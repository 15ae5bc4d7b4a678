package com.pelbefen.expenses.exception

/**
 * Exception used when a service is not initialized and we try to use it.
 */
class ServiceNotInitializedException(override var message: String) : Exception(message)
