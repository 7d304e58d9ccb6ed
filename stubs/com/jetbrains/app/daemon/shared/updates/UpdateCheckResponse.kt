// Stands in for the daemon client library's update API types.
package com.jetbrains.app.daemon.shared.updates

import kotlinx.serialization.Serializable

@Serializable
data class UpdateCheckResponse(val updateAvailable: Boolean, val version: String? = null)

val daemonUpdateHost: String
  get() = System.getProperty("daemon.update.host", "http://localhost:8080")
