/*
 * Tests that PlatformDaemonEventsReporter turns the daemon client's lifecycle callbacks into
 * statistics events, read back from the stub's loggedEvents. Each test instance uses a new random
 * iteration id and filters events by it, so events that other tests add to the shared log are
 * ignored.
 */
package com.intellij.platform.daemon.client.metrics

import com.intellij.internal.statistic.eventLog.loggedEvents
import com.intellij.platform.daemon.client.metrics.DaemonLifecycleEvents.LaunchResult
import com.jetbrains.app.daemon.client.DaemonConnectionResult
import com.jetbrains.app.daemon.client.DaemonEventReporter.LaunchSource
import com.jetbrains.app.daemon.client.DaemonProcessInfo
import com.jetbrains.app.daemon.client.ExitCode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.microseconds
import kotlin.time.Duration.Companion.milliseconds
import kotlin.uuid.Uuid
import com.jetbrains.app.daemon.client.LaunchResult as ProcessLaunchResult

class PlatformDaemonEventsReporterTest {
  private val reporter = PlatformDaemonEventsReporter()
  private val iterationId = Uuid.random()

  private fun logged(eventId: String) =
    loggedEvents.filter { it.eventId == eventId && it.data["iteration_id"] == "$iterationId" }.map { it.data }

  @Test
  fun `connect and disconnect carry the client version and whole milliseconds`() {
    // 1900 microseconds of downtime is expected to log as 1, so durations are cut down to whole
    // milliseconds.
    reporter.reportConnected(4, iterationId, 1900.microseconds, 1, DaemonProcessInfo("2.0"))
    // The client version takes effect only from this call on: the connected event before it logs
    // "unknown", and the disconnected event after it logs 3.1.
    reporter.onDaemonClientStarted("3.1")
    reporter.reportDisconnected(4, iterationId, 5.milliseconds, DaemonProcessInfo("2.0"))
    val expected = mapOf("client_version" to "unknown", "iteration" to 4, "iteration_id" to "$iterationId", "daemon_version" to "2.0")
    assertEquals(listOf(expected + ("downtime" to 1L)), logged("daemon_connected"))
    assertEquals(listOf(expected + ("client_version" to "3.1") + ("uptime" to 5L)), logged("daemon_disconnected"))
  }

  @Test
  fun `each connection result logs its own fields`() {
    // One attempt is made for each result kind, all with the same arguments, so only the fields
    // that depend on the result differ.
    listOf(
      DaemonConnectionResult.Success("2.0"),
      DaemonConnectionResult.NonZeroExitCode(ProcessLaunchResult(ExitCode(3)), "2.1"),
      DaemonConnectionResult.Failure(IllegalStateException("private detail"), null),
      DaemonConnectionResult.Unresponsive(null),
    ).forEach { reporter.reportConnectionAttempt(1, iterationId, 2, LaunchSource.ALREADY_RUNNING, 3, 1900.microseconds, 2.milliseconds, it) }
    val attempts = logged("connection_attempt")
    assertEquals(1L to 2L, attempts[0]["duration_before_attempt_ms"] to attempts[0]["duration_ms"])
    assertEquals(
      listOf(
        mapOf("launch_result" to LaunchResult.SUCCESS, "daemon_version" to "2.0"),
        mapOf("launch_result" to LaunchResult.NON_ZERO, "exit_code" to 3, "daemon_version" to "2.1"),
        mapOf("launch_result" to LaunchResult.EXCEPTION, "exception_type" to IllegalStateException::class.java, "daemon_version" to null),
        mapOf("launch_result" to LaunchResult.UNRESPONSIVE, "daemon_version" to null),
      ),
      attempts.map { it.toList().drop(8).toMap() },
    )
  }
}
