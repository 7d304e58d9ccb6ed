package com.intellij.platform.daemon.client

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.platform.util.coroutines.childScope
import com.jetbrains.app.daemon.endpoints.remDev.client.ws.daemonRemDevWsApi
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.ClientToDaemonMessage
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.DaemonToClientMessage

import java.net.URI
import java.net.URISyntaxException
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

private val logger = logger<DaemonConnectionService>()

/**
 * Application-level holder for the active IDE → daemon client connection.
 *
 * Only one connection at a time is supported; calling [connect] while a previous one is still
 * alive cancels it before the new session is started.
 *
 */
@Service
class DaemonConnectionService(private val cs: CoroutineScope) {
  private val connection = AtomicReference<Connection?>(null)

  /** The active [DaemonConnectionDriver], or null if no connection is open. */
  val driver: DaemonConnectionDriver?
    get() = connection.get()?.driver

  // The driver is built with the new child scope, so any work it launches is cancelled together
  // with this connection.
  fun connect(sessionId: String, driverFactory: (CoroutineScope) -> DaemonConnectionDriver) {
    val scope = cs.childScope("DaemonConnection")
    val conn = Connection(scope, driverFactory(scope))
    // Atomically swap in the new connection and cancel the previous one
    val previous = connection.getAndSet(conn)
    // The previous scope is cancelled only after the swap, so [driver] never returns a connection
    // that is being torn down.
    previous?.scope?.cancel()
    // Clear the field when the scope completes, but only if it is still the current one
    scope.coroutineContext.job.invokeOnCompletion { connection.compareAndSet(conn, null) }
    scope.launch {
      runSession(sessionId, conn.driver)
    }
  }

  private suspend fun runSession(
    sessionId: String,
    driver: DaemonConnectionDriver,
  ) {
    try {
      val client = DaemonProvider.await()
      val api = daemonRemDevWsApi(client)
      api.clientConnection(sessionId) { incoming, outgoing ->
        driver.onConnected()
        // Messages are handled one at a time in order; a slow driver callback delays every later
        // message.
        for (message in incoming) {
          when (message) {
            is DaemonToClientMessage.JoinLink -> {
              // A malformed link is logged and skipped; the session keeps reading the following
              // messages.
              val uri = parseJoinLink(message.link, sessionId) ?: continue
              driver.connect(uri)
            }
            is DaemonToClientMessage.Disconnect -> {
              driver.disconnect()
            }
            is DaemonToClientMessage.StatusReport -> {
              // Replies go out on the same channel as this session, so they stop once the
              // session's scope is cancelled.
              driver.onStatus(message.event) { outgoing.send(it) }
            }
            is DaemonToClientMessage.AuthRequest -> {
              driver.onAuthRequest(message.event) { outgoing.send(ClientToDaemonMessage.AuthResponse(it)) }
            }
            else -> logger.warn("Unhandled daemon message for session $sessionId: $message")
          }
        }
      }
    } catch (e: Exception) {
      // Cancellation and other control-flow exceptions are rethrown first, so a cancelled session
      // is never logged as an error and never reported to the driver.
      rethrowControlFlowException(e)
      logger.error("Daemon connection error for session $sessionId", e)
      driver.onError(e)
    }
  }

  private fun parseJoinLink(link: String, sessionId: String): URI? =
    try {
      URI(link)
    } catch (e: URISyntaxException) {
      logger.error("Invalid join link from daemon for session $sessionId: $link, ${e.message}")
      null
    }

  companion object {
    val instance: DaemonConnectionService
      get() = service<DaemonConnectionService>()
  }

  private class Connection(val scope: CoroutineScope, val driver: DaemonConnectionDriver)
}
