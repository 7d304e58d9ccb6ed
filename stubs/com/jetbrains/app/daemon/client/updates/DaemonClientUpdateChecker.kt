// Stands in for the daemon client library's update checker interface.
package com.jetbrains.app.daemon.client.updates

import com.jetbrains.app.daemon.shared.updates.UpdateCheckResponse

interface DaemonClientUpdateChecker {
  fun isApplicationSnapshot(): Boolean

  suspend fun checkForUpdates(reason: String, triggerCount: Int, exitCode: Int?): UpdateCheckResponse
}
