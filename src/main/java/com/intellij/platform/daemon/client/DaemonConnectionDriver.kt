package com.intellij.platform.daemon.client

import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.ClientToDaemonMessage
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.PromptEvent
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.PromptResponse
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.StatusEvent

import java.net.URI

/**
 * Handles the events of a client daemon session: connecting to the join link,
 * disconnecting, and daemon status/auth events.
 */
interface DaemonConnectionDriver {
  /** Called when the daemon sends a join link. */
  suspend fun connect(uri: URI)

  /** Called when the daemon asks to disconnect. */
  suspend fun disconnect()

  /** Called once the WS channel to the daemon is established. */
  suspend fun onConnected() {}

  /** Called when the daemon session fails with an exception. */
  suspend fun onError(e: Throwable) {}

  /**
   * Called when the daemon reports an updated session status.
   * Call [respond] to send an optional response back to the daemon.
   */
  suspend fun onStatus(event: StatusEvent, respond: suspend (ClientToDaemonMessage) -> Unit) {}

  /**
   * Called when the daemon asks for an authentication prompt.
   * Call [respond] with a [PromptResponse] to reply.
   */
  suspend fun onAuthRequest(event: PromptEvent, respond: suspend (PromptResponse) -> Unit) {}
}
