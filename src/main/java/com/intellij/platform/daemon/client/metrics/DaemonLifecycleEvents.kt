/*
 * Declares the statistics group "daemon.lifecycle", version 1, with three events: a connection
 * attempt, a connected event and a disconnected event. All three share the client version,
 * iteration and iteration id fields. Each field is public so that a caller can fill an event by
 * pairing a field with a value. LaunchResult gives the four values a connection outcome is logged
 * as.
 */
package com.intellij.platform.daemon.client.metrics

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.jetbrains.app.daemon.client.DaemonEventReporter

/**
 * The statistics event log group of the daemon client lifecycle: its events and their fields.
 */
internal object DaemonLifecycleEvents {
  private val GROUP = EventLogGroup("daemon.lifecycle", 1)

  val CLIENT_VERSION = EventFields.String("client_version")
  val ITERATION = EventFields.Int("iteration")
  val ITERATION_ID = EventFields.String("iteration_id")
  val ATTEMPT = EventFields.Int("attempt")
  val SUB_ATTEMPT = EventFields.Int("sub_attempt")
  val EXIT_CODE = EventFields.Int("exit_code")
  val DAEMON_VERSION = EventFields.String("daemon_version")
  val DURATION_BEFORE_ATTEMPT_MS = EventFields.Long("duration_before_attempt_ms")
  /**
   * Downtime and uptime are logged as Long milliseconds; the reporter test expects 1900
   * microseconds of downtime to log as 1, so they are cut down rather than rounded.
   */
  val DOWNTIME = EventFields.Long("downtime")
  val UPTIME = EventFields.Long("uptime")
  val EXCEPTION_TYPE = EventFields.Class("exception_type")
  val LAUNCH_SOURCE = EventFields.Enum<DaemonEventReporter.LaunchSource>("launch_source")
  val LAUNCH_RESULT = EventFields.Enum<LaunchResult>("launch_result")

  /**
   * Both durations in this event are whole milliseconds: the reporter test expects 1900
   * microseconds before the attempt to log as 1 in duration_before_attempt_ms, and a 2 ms attempt
   * to log as 2 in duration_ms.
   */
  val CONNECTION_ATTEMPT = GROUP.registerVarargEvent(
    "connection_attempt", CLIENT_VERSION, ITERATION, ITERATION_ID, LAUNCH_SOURCE, ATTEMPT, SUB_ATTEMPT,
    DURATION_BEFORE_ATTEMPT_MS, EventFields.DurationMs, LAUNCH_RESULT, EXIT_CODE, EXCEPTION_TYPE, DAEMON_VERSION,
  )
  val DAEMON_CONNECTED =
    GROUP.registerVarargEvent("daemon_connected", CLIENT_VERSION, ITERATION, ITERATION_ID, DAEMON_VERSION, DOWNTIME)
  val DAEMON_DISCONNECTED =
    GROUP.registerVarargEvent("daemon_disconnected", CLIENT_VERSION, ITERATION, ITERATION_ID, DAEMON_VERSION, UPTIME)

  enum class LaunchResult { SUCCESS, NON_ZERO, EXCEPTION, UNRESPONSIVE }
}
