// Stands in for the daemon client library's lifecycle reporting types.
package com.jetbrains.app.daemon.client

import kotlin.time.Duration
import kotlin.uuid.Uuid

interface DaemonEventReporter {
  fun onDaemonClientStarted(requiredVersion: String)

  fun reportConnectionAttempt(
    iteration: Int, iterationId: Uuid, attempt: Int, source: LaunchSource, subAttempt: Int,
    beforeAttemptDuration: Duration, attemptDuration: Duration, result: DaemonConnectionResult,
  )

  fun reportConnected(iteration: Int, iterationId: Uuid, downtime: Duration, attempts: Int, connectedTo: DaemonProcessInfo)

  fun reportDisconnected(iteration: Int, iterationId: Uuid, uptime: Duration, disconnectedFrom: DaemonProcessInfo)

  enum class LaunchSource { ALREADY_RUNNING }
}

data class DaemonProcessInfo(val version: String)

data class ExitCode(val value: Int)

data class LaunchResult(val exitCode: ExitCode)

sealed interface DaemonConnectionResult {
  data class Success(val version: String) : DaemonConnectionResult
  data class NonZeroExitCode(val launchResult: LaunchResult, val bestEffortDaemonVersion: String?) : DaemonConnectionResult
  data class Failure(val throwable: Throwable, val bestEffortDaemonVersion: String?) : DaemonConnectionResult
  data class Unresponsive(val bestEffortDaemonVersion: String?) : DaemonConnectionResult
}
