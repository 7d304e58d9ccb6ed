// Stands in for the daemon client library's client: one JSON message a line over TCP to a daemon running on localhost.
package com.jetbrains.app.daemon.client

import com.jetbrains.app.daemon.client.updates.DaemonClientUpdateChecker
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.ClientToDaemonMessage
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.DaemonToClientMessage
import com.jetbrains.app.network.HttpException
import java.io.EOFException
import java.io.IOException
import java.io.PrintWriter
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class DaemonClient(private val reporter: DaemonEventReporter, private val updateChecker: DaemonClientUpdateChecker) {
  private val iterations = AtomicInteger()
  private val refusals = AtomicInteger()

  init {
    reporter.onDaemonClientStarted("1.0")
  }

  @OptIn(ExperimentalCoroutinesApi::class)
  suspend fun clientConnection(
    sessionId: String,
    block: suspend (ReceiveChannel<DaemonToClientMessage>, SendChannel<ClientToDaemonMessage>) -> Unit,
  ) {
    val iteration = iterations.incrementAndGet()
    val iterationId = Uuid.random()
    val start = TimeSource.Monotonic.markNow()
    fun attempt(result: DaemonConnectionResult) = reporter.reportConnectionAttempt(
      iteration, iterationId, 1, DaemonEventReporter.LaunchSource.ALREADY_RUNNING, 1, Duration.ZERO, start.elapsedNow(), result,
    )
    val socket = try {
      withContext(Dispatchers.IO) { Socket("localhost", Integer.getInteger("daemon.port", 5990)) }
    } catch (e: IOException) {
      attempt(DaemonConnectionResult.Failure(e, null))
      val refused = refusals.incrementAndGet()
      if (!updateChecker.isApplicationSnapshot()) {
        val answer = try {
          updateChecker.checkForUpdates("connection_failed", refused, null)
        } catch (e: HttpException) {
          e.message
        }
        System.err.println("Daemon update check: $answer")
      }
      throw e
    }
    socket.use {
      val reader = socket.getInputStream().bufferedReader()
      val version = withContext(Dispatchers.IO) { reader.readLine() }
        ?: throw EOFException("Daemon closed before sending its version").also { attempt(DaemonConnectionResult.Unresponsive(null)) }
      attempt(DaemonConnectionResult.Success(version))
      reporter.reportConnected(iteration, iterationId, start.elapsedNow(), 1, DaemonProcessInfo(version))
      val connected = TimeSource.Monotonic.markNow()
      val writer = PrintWriter(socket.getOutputStream(), true)
      writer.println(sessionId)
      try {
        coroutineScope {
          val incoming = produce(Dispatchers.IO) {
            try {
              for (line in reader.lineSequence()) send(Json.decodeFromString<DaemonToClientMessage>(line))
            } catch (_: IOException) {
            }
          }
          val outgoing = Channel<ClientToDaemonMessage>(Channel.UNLIMITED)
          launch(Dispatchers.IO) {
            for (message in outgoing) writer.println(Json.encodeToString(message))
          }
          try {
            block(incoming, outgoing)
          } finally {
            outgoing.close()
            incoming.cancel()
            socket.close()
          }
        }
      } finally {
        reporter.reportDisconnected(iteration, iterationId, connected.elapsedNow(), DaemonProcessInfo(version))
      }
    }
  }
}
