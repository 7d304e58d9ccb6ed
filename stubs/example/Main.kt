// Stands in for the host IDE: opens one daemon session and prints each driver callback as a line.
package example

import com.intellij.platform.daemon.client.DaemonConnectionDriver
import com.intellij.platform.daemon.client.DaemonConnectionService
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.ClientToDaemonMessage
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.PromptEvent
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.PromptResponse
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.StatusEvent
import java.net.URI
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

fun main(args: Array<String>) = runBlocking {
  val done = CompletableDeferred<Unit>()
  DaemonConnectionService.instance.connect(args[0]) {
    object : DaemonConnectionDriver {
      override suspend fun connect(uri: URI) = println("connect $uri")

      override suspend fun disconnect() = println("disconnect").also { done.complete(Unit) }

      override suspend fun onConnected() = println("connected")

      override suspend fun onError(e: Throwable) = println("error $e").also { done.complete(Unit) }

      override suspend fun onStatus(event: StatusEvent, respond: suspend (ClientToDaemonMessage) -> Unit) =
        println("status ${event.status}")

      override suspend fun onAuthRequest(event: PromptEvent, respond: suspend (PromptResponse) -> Unit) {
        println("auth ${event.prompt}")
        respond(PromptResponse(withContext(Dispatchers.IO) { readln() }))
      }
    }
  }
  done.await()
}
