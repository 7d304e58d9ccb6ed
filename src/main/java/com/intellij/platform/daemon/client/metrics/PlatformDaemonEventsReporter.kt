/*
 * Turns daemon client lifecycle callbacks into statistics events for connection attempts,
 * successful connections and disconnections. Each report method logs one event whose builder fills
 * a list of event pairs, using private extension helpers so the shared fields are added the same
 * way everywhere. Every event carries the client version held in requiredVersion, which
 * onDaemonClientStarted sets. Reports made before that call carry "unknown". Durations are stored
 * as whole milliseconds.
 */
package com.intellij.platform.daemon.client.metrics

import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.platform.daemon.client.metrics.DaemonLifecycleEvents.ATTEMPT
import com.intellij.platform.daemon.client.metrics.DaemonLifecycleEvents.CLIENT_VERSION
import com.intellij.platform.daemon.client.metrics.DaemonLifecycleEvents.CONNECTION_ATTEMPT
import com.intellij.platform.daemon.client.metrics.DaemonLifecycleEvents.DAEMON_CONNECTED
import com.intellij.platform.daemon.client.metrics.DaemonLifecycleEvents.DAEMON_DISCONNECTED
import com.intellij.platform.daemon.client.metrics.DaemonLifecycleEvents.DAEMON_VERSION
import com.intellij.platform.daemon.client.metrics.DaemonLifecycleEvents.DOWNTIME
import com.intellij.platform.daemon.client.metrics.DaemonLifecycleEvents.DURATION_BEFORE_ATTEMPT_MS
import com.intellij.platform.daemon.client.metrics.DaemonLifecycleEvents.EXCEPTION_TYPE
import com.intellij.platform.daemon.client.metrics.DaemonLifecycleEvents.EXIT_CODE
import com.intellij.platform.daemon.client.metrics.DaemonLifecycleEvents.ITERATION
import com.intellij.platform.daemon.client.metrics.DaemonLifecycleEvents.ITERATION_ID
import com.intellij.platform.daemon.client.metrics.DaemonLifecycleEvents.LAUNCH_RESULT
import com.intellij.platform.daemon.client.metrics.DaemonLifecycleEvents.LAUNCH_SOURCE
import com.intellij.platform.daemon.client.metrics.DaemonLifecycleEvents.LaunchResult
import com.intellij.platform.daemon.client.metrics.DaemonLifecycleEvents.SUB_ATTEMPT
import com.intellij.platform.daemon.client.metrics.DaemonLifecycleEvents.UPTIME
import com.jetbrains.app.daemon.client.DaemonConnectionResult
import com.jetbrains.app.daemon.client.DaemonEventReporter
import com.jetbrains.app.daemon.client.DaemonProcessInfo
import kotlin.time.Duration
import kotlin.uuid.Uuid

internal class PlatformDaemonEventsReporter : DaemonEventReporter {

  /**
   * Shared by all events through withConnectionIterationData and overwritten on each
   * onDaemonClientStarted call.
   */
  private var requiredVersion = "unknown"

  override fun onDaemonClientStarted(requiredVersion: String) {
    this.requiredVersion = requiredVersion
  }

  override fun reportConnectionAttempt(
    iteration: Int,
    iterationId: Uuid,
    attempt: Int,
    source: DaemonEventReporter.LaunchSource,
    subAttempt: Int,
    beforeAttemptDuration: Duration,
    attemptDuration: Duration,
    result: DaemonConnectionResult,
  ) {
    // Fields are added in a fixed order: iteration identity first, then launch attempt details,
    // then the outcome-specific fields from withConnectionResult.
    CONNECTION_ATTEMPT.log(null) {
      withConnectionIterationData(iteration, iterationId)
      withLaunchAttemptData(source, attempt, subAttempt, beforeAttemptDuration, attemptDuration)
      withConnectionResult(result)
    }
  }

  override fun reportConnected(
    iteration: Int,
    iterationId: Uuid,
    downtime: Duration,
    attempts: Int,
    connectedTo: DaemonProcessInfo,
  ) {
    DAEMON_CONNECTED.log(null) {
      withConnectionIterationData(iteration, iterationId)
      // The version comes from the process actually connected to, not from requiredVersion, so a
      // mismatch between the two shows up in the event.
      add(DAEMON_VERSION.with(connectedTo.version))
      // inWholeMilliseconds truncates, so a downtime of 1999.7 ms is recorded as 1999.
      add(DOWNTIME.with(downtime.inWholeMilliseconds))
    }
  }

  override fun reportDisconnected(
    iteration: Int,
    iterationId: Uuid,
    uptime: Duration,
    disconnectedFrom: DaemonProcessInfo,
  ) {
    DAEMON_DISCONNECTED.log(null) {
      withConnectionIterationData(iteration, iterationId)
      add(DAEMON_VERSION.with(disconnectedFrom.version))
      add(UPTIME.with(uptime.inWholeMilliseconds))
    }
  }

  /**
   * Used by all three report methods so every event can be grouped by iteration. The Uuid is
   * stored in its string form.
   */
  private fun MutableList<EventPair<*>>.withConnectionIterationData(iteration: Int, iterationId: Uuid) {
    add(CLIENT_VERSION.with(requiredVersion))
    add(ITERATION.with(iteration))
    add(ITERATION_ID.with(iterationId.toString()))
  }

  private fun MutableList<EventPair<*>>.withConnectionResult(result: DaemonConnectionResult) {
    // Every branch records LAUNCH_RESULT and DAEMON_VERSION. Only the non-success branches fall
    // back to the best-effort version, since no confirmed daemon version exists for them.
    when (result) {
      is DaemonConnectionResult.Success -> {
        add(LAUNCH_RESULT.with(LaunchResult.SUCCESS))
        add(DAEMON_VERSION.with(result.version))
      }
      is DaemonConnectionResult.NonZeroExitCode -> {
        add(LAUNCH_RESULT.with(LaunchResult.NON_ZERO))
        // Unwraps the launch result's exit code to its plain value before logging; this field
        // appears only for NON_ZERO results.
        add(EXIT_CODE.with(result.launchResult.exitCode.value))
        add(DAEMON_VERSION.with(result.bestEffortDaemonVersion))
      }
      is DaemonConnectionResult.Failure -> {
        add(LAUNCH_RESULT.with(LaunchResult.EXCEPTION))
        // Logs only the exception's runtime class, not its message or stack trace.
        add(EXCEPTION_TYPE.with(result.throwable::class.java))
        add(DAEMON_VERSION.with(result.bestEffortDaemonVersion))
      }
      is DaemonConnectionResult.Unresponsive -> {
        add(LAUNCH_RESULT.with(LaunchResult.UNRESPONSIVE))
        add(DAEMON_VERSION.with(result.bestEffortDaemonVersion))
      }
    }
  }

  /**
   * The attempt's own duration goes into the standard DurationMs field, while the wait before it
   * has its own field. For example, a 250 ms wait followed by a 40 ms attempt logs 250 and 40.
   */
  private fun MutableList<EventPair<*>>.withLaunchAttemptData(
    source: DaemonEventReporter.LaunchSource,
    attempt: Int,
    subAttempt: Int,
    beforeAttemptDuration: Duration,
    duration: Duration,
  ) {
    add(LAUNCH_SOURCE.with(source))
    add(ATTEMPT.with(attempt))
    add(SUB_ATTEMPT.with(subAttempt))
    add(DURATION_BEFORE_ATTEMPT_MS.with(beforeAttemptDuration.inWholeMilliseconds))
    add(EventFields.DurationMs.with(duration.inWholeMilliseconds))
  }
}
