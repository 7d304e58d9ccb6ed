/*
 * Tests DaemonConnectionService end to end against a fake daemon. The fake is a local ServerSocket
 * whose port is passed through the daemon.port system property; it sends a version line, reads the
 * session id and then exchanges one JSON message per line. RecordingDriver turns each driver
 * callback into a string in a blocking queue, so the test thread can wait for callbacks that
 * arrive asynchronously and check their order. The three tests cover message routing with its
 * metrics, a refused connection, and a second connect that replaces the first session.
 */
package com.intellij.platform.daemon.client

import com.intellij.internal.statistic.eventLog.loggedEvents
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.ClientToDaemonMessage
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.PromptEvent
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.PromptResponse
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.StatusEvent
import java.io.BufferedReader
import java.io.PrintWriter
import java.net.ServerSocket
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class DaemonConnectionServiceTest {
  private class RecordingDriver : DaemonConnectionDriver {
    val calls = LinkedBlockingQueue<String>()

    /**
     * Waits up to ten seconds and gives null on timeout, so a missing callback fails an assertion
     * instead of hanging the test.
     */
    fun next(): String? = calls.poll(10, TimeUnit.SECONDS)

    override suspend fun connect(uri: URI) = calls.put("connect $uri")
    override suspend fun disconnect() = calls.put("disconnect")
    override suspend fun onConnected() = calls.put("connected")
    override suspend fun onError(e: Throwable) = calls.put("error ${e::class.simpleName}")

    override suspend fun onStatus(event: StatusEvent, respond: suspend (ClientToDaemonMessage) -> Unit) {
      calls.put("status ${event.status}")
      // Answering every status lets the test read from the socket that respond really sends a
      // message back to the daemon.
      respond(ClientToDaemonMessage.AuthResponse(PromptResponse("seen ${event.status}")))
    }

    override suspend fun onAuthRequest(event: PromptEvent, respond: suspend (PromptResponse) -> Unit) {
      calls.put("auth ${event.prompt}")
      respond(PromptResponse("secret"))
    }
  }

  /**
   * Runs one session against a server on a free port: it starts the connect, accepts the client,
   * sends the version and then hands both streams to block. The ten-second timeouts make a stuck
   * exchange fail the test instead of blocking it.
   */
  private fun daemon(sessionId: String, driver: DaemonConnectionDriver, version: String, block: (BufferedReader, PrintWriter) -> Unit) =
    ServerSocket(0).use { server ->
      server.soTimeout = 10_000
      // Must be set before connect, since the stub DaemonClient reads daemon.port when it opens
      // its socket.
      System.setProperty("daemon.port", "${server.localPort}")
      DaemonConnectionService.instance.connect(sessionId) { driver }
      server.accept().use { socket ->
        socket.soTimeout = 10_000
        val output = PrintWriter(socket.getOutputStream(), true)
        // The stub client reads this version line before anything else, and it becomes
        // daemon_version in the logged events.
        output.println(version)
        block(socket.getInputStream().bufferedReader(), output)
      }
    }

  @Test
  fun `daemon messages reach the driver and its answers reach the daemon`() {
    val driver = RecordingDriver()
    daemon("session-1", driver, "7.7") { input, output ->
      assertEquals("session-1", input.readLine())
      // The expected calls below hold no entry for this link, so a link that is not a valid URI is
      // dropped without reaching the driver.
      output.println("""{"type":"join_link","link":"bad link"}""")
      output.println("""{"type":"join_link","link":"tcp://localhost:5991#jt=abc"}""")
      output.println("""{"type":"status","event":{"status":"ready"}}""")
      assertEquals("""{"type":"auth_response","response":{"answer":"seen ready"}}""", input.readLine())
      output.println("""{"type":"auth","event":{"prompt":"token?"}}""")
      assertEquals("""{"type":"auth_response","response":{"answer":"secret"}}""", input.readLine())
      output.println("""{"type":"disconnect"}""")
      // connected comes before any message is handled, and only the parsable link appears between
      // it and the status.
      val expected = listOf("connected", "connect tcp://localhost:5991#jt=abc", "status ready", "auth token?", "disconnect")
      assertEquals(expected, expected.map { driver.next() })
    }
    val logged = { eventId: String -> loggedEvents.any { it.eventId == eventId && it.data["daemon_version"] == "7.7" } }
    // daemon_disconnected is logged only after the session has ended, so the test polls for up to
    // five seconds (100 × 50 ms).
    repeat(100) { if (!logged("daemon_disconnected")) Thread.sleep(50) }
    assertTrue(logged("daemon_connected") && logged("daemon_disconnected"))
  }

  @Test
  fun `a refused session reaches onError`() {
    // Binding a port and then closing it gives a port with no listener, so the connect is refused;
    // the update host points at the same port, so the update check that follows a refusal fails
    // quickly as well.
    val closedPort = ServerSocket(0).use { it.localPort }
    System.setProperty("daemon.port", "$closedPort")
    System.setProperty("daemon.update.host", "http://localhost:$closedPort")
    val driver = RecordingDriver()
    DaemonConnectionService.instance.connect("session-2") { driver }
    // The ConnectException from opening the socket reaches onError, recorded with its class name.
    assertEquals("error ConnectException", driver.next())
  }

  @Test
  fun `a second connect cancels the first session`() {
    val first = RecordingDriver()
    daemon("first", first, "1.0") { input, _ ->
      assertEquals("connected", first.next())
      val second = RecordingDriver()
      DaemonConnectionService.instance.connect("second") { second }
      // The server reads the first session id and then gets end of stream, because cancelling the
      // first session closes its socket.
      assertEquals("first", input.readLine())
      assertNull(input.readLine())
      // After the switch, the service holds the newest driver.
      assertSame(second, DaemonConnectionService.instance.driver)
    }
  }
}
