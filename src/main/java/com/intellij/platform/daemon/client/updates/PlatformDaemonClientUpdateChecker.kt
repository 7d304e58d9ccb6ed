/*
 * Asks the daemon update service over HTTP whether an update is available, and reports whether the
 * running application counts as a snapshot. checkForUpdates builds a query URL from its arguments
 * and sends the request on the IO dispatcher. The request carries a user agent naming the build,
 * OS and CPU architecture. The JSON reply is decoded with lenient settings, and any I/O or parsing
 * failure is rethrown as HttpException.
 */
package com.intellij.platform.daemon.client.updates

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.util.io.HttpRequests
import com.intellij.util.system.CpuArch
import com.jetbrains.app.daemon.client.updates.DaemonClientUpdateChecker
import com.jetbrains.app.daemon.shared.updates.UpdateCheckResponse
import com.jetbrains.app.daemon.shared.updates.daemonUpdateHost
import com.jetbrains.app.network.HttpException
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * ignoreUnknownKeys lets replies with extra fields still decode into UpdateCheckResponse, and
 * isLenient accepts relaxed JSON syntax.
 */
internal val lenientJson = Json {
  ignoreUnknownKeys = true
  isLenient = true
}

/**
 * IDE-aware implementation of [DaemonClientUpdateChecker] that checks for updates from the Daemon Update API.
 */
internal class PlatformDaemonClientUpdateChecker : DaemonClientUpdateChecker {
  
  override fun isApplicationSnapshot(): Boolean {
    // Any one condition is enough: running from sources, a snapshot build number, or the
    // environment variable being set to any value, even an empty one.
    return PluginManagerCore.isRunningFromSources() ||
           ApplicationInfo.getInstance().build.isSnapshot ||
           System.getenv("JETBRAINS_DAEMON_SNAPSHOT_BASE_PATH") != null
  }

  override suspend fun checkForUpdates(reason: String, triggerCount: Int, exitCode: Int?): UpdateCheckResponse {
    return withContext(Dispatchers.IO) {
      val url = buildUrl(reason, triggerCount, exitCode)
      
      try {
        val responseText = HttpRequests.request(url)
          .userAgent(buildUserAgent())
          .readString()
        
        lenientJson.decodeFromString(UpdateCheckResponse.serializer(), responseText)
      } catch (e: IOException) {
        throw HttpException("Checking for updates failed: ${e.message}", e)
      } catch (e: Exception) {
        throw HttpException("Checking for updates failed: Failed to parse response", e)
      }
    }
  }
  
  private fun buildUrl(reason: String, triggerCount: Int, exitCode: Int?): String {
    val base = "${daemonUpdateHost}/userland/api/v1/check_for_updates"
    val params = buildString {
      // URL-encodes the reason. For example, reason "crash loop", triggerCount 3 and exitCode 1
      // give "reason=crash+loop&failedLaunches=3&exitCode=1".
      append("reason=${URLEncoder.encode(reason, "UTF-8")}")

      // Add "failedLaunches" only when triggerCount is above 1.
      if (triggerCount > 1) {
        append("&failedLaunches=$triggerCount")
      }

      if (exitCode != null) {
        append("&exitCode=$exitCode")
      }
    }
    return "$base?$params"
  }
  
  private fun buildUserAgent(): String {
    val appInfo = ApplicationInfo.getInstance()
    val build = appInfo.build.asString()
    val os = System.getProperty("os.name") ?: "Unknown"
    // Any CPU that is not arm64 is reported as x86_64.
    val arch = if (CpuArch.isArm64()) "arm64" else "x86_64"
    return "IntelliJ Platform ($build) / ${appInfo.strictVersion} ($os; $arch)"
  }
}
