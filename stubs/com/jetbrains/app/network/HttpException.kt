// Stands in for the daemon client library's HTTP error.
package com.jetbrains.app.network

class HttpException(message: String, cause: Throwable?) : Exception(message, cause)
