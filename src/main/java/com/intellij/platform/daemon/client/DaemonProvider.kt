package com.intellij.platform.daemon.client

import com.intellij.platform.daemon.client.metrics.PlatformDaemonEventsReporter
import com.intellij.platform.daemon.client.updates.PlatformDaemonClientUpdateChecker
import com.jetbrains.app.daemon.client.DaemonClient

/** Holds the IDE's one daemon client, created on first use with the platform reporter and update checker. */
internal object DaemonProvider {
  /**
   * The default lazy mode is synchronized, so callers racing on first use still share one client.
   */
  private val client by lazy { DaemonClient(PlatformDaemonEventsReporter(), PlatformDaemonClientUpdateChecker()) }

  suspend fun await(): DaemonClient = client
}
