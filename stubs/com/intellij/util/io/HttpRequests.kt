// Stands in for the host IDE's HTTP request helper.
package com.intellij.util.io

import java.net.URI
import java.net.URLConnection

object HttpRequests {
  fun request(url: String) = RequestBuilder(URI(url).toURL().openConnection())

  class RequestBuilder(private val connection: URLConnection) {
    fun userAgent(value: String) = apply { connection.setRequestProperty("User-Agent", value) }

    fun readString() = connection.getInputStream().bufferedReader().use { it.readText() }
  }
}
