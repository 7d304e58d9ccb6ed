/*
 * Tests PlatformDaemonClientUpdateChecker against a local HttpServer that serves the
 * check_for_updates path, with its address passed through the daemon.update.host system property.
 * The handler records each request's raw query and User-Agent and answers with whatever status and
 * body the test has set. A test therefore changes status or body before calling check.
 */
package com.intellij.platform.daemon.client.updates

import com.jetbrains.app.daemon.shared.updates.UpdateCheckResponse
import com.jetbrains.app.network.HttpException
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class PlatformDaemonClientUpdateCheckerTest {
  private val checker = PlatformDaemonClientUpdateChecker()
  private val requests = mutableListOf<String>()
  private var status = 200
  private var body = ""
  /**
   * Port 0 binds any free port; the property is set after start so that address.port is the port
   * actually bound.
   */
  private val updateApi = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
    createContext("/userland/api/v1/check_for_updates") { exchange ->
      requests += "${exchange.requestURI.rawQuery} ${exchange.requestHeaders.getFirst("User-Agent")}"
      exchange.sendResponseHeaders(status, 0)
      // A response length of 0 makes the body chunked, so a body of any length can be written.
      exchange.responseBody.use { it.write(body.toByteArray()) }
    }
    start()
    System.setProperty("daemon.update.host", "http://localhost:${address.port}")
  }

  private fun check(reason: String, triggerCount: Int, exitCode: Int?) =
    runBlocking { checker.checkForUpdates(reason, triggerCount, exitCode) }

  @AfterTest
  fun stop() {
    updateApi.stop(0)
    // Clears app.build so that a snapshot build set by one test does not reach the next one.
    System.clearProperty("app.build")
  }

  @Test
  fun `asks the update API and reads its answer leniently`() {
    // channel is not a field of UpdateCheckResponse, and the expected result shows that such
    // unknown keys are ignored.
    body = """{"updateAvailable":true,"version":"2.0","channel":"eap"}"""
    assertEquals(UpdateCheckResponse(true, "2.0"), check("a b&c", 3, 7))
    check("connection_failed", 1, null)
    // Version 1.0 appears twice, taken from the stub ApplicationInfo defaults, followed by an
    // architecture of arm64 or x86_64.
    val userAgent = """IntelliJ Platform \(1\.0\) / 1\.0 \(.+; (arm64|x86_64)\)"""
    // The space in the reason is sent as + and the & as %26.
    assertTrue(Regex("""reason=a\+b%26c&failedLaunches=3&exitCode=7 $userAgent""").matches(requests[0]))
    // With a trigger count of 1 and no exit code, the query holds only the reason.
    assertTrue(requests[1].startsWith("reason=connection_failed IntelliJ"))
  }

  @Test
  fun `failures become HttpException with their own message`() {
    status = 500
    // A 500 answer becomes an HttpException whose message contains the status.
    assertTrue("500" in assertFailsWith<HttpException> { check("r", 0, null) }.message!!)
    status = 200
    body = "not json"
    // A body that is not JSON gives this fixed message rather than the parser's own error.
    assertEquals("Checking for updates failed: Failed to parse response", assertFailsWith<HttpException> { check("r", 0, null) }.message)
  }

  @Test
  fun `snapshot builds are told apart`() {
    // Without app.build the stub build is 1.0, which is not a snapshot.
    assertFalse(checker.isApplicationSnapshot())
    System.setProperty("app.build", "2.0-SNAPSHOT")
    assertTrue(checker.isApplicationSnapshot())
  }
}
