// Stands in for the daemon client library's remote development messages.
package com.jetbrains.app.daemon.endpoints.remDev.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StatusEvent(val status: String)

@Serializable
data class PromptEvent(val prompt: String)

@Serializable
data class PromptResponse(val answer: String)

@Serializable
sealed interface DaemonToClientMessage {
  @Serializable @SerialName("join_link") data class JoinLink(val link: String) : DaemonToClientMessage

  @Serializable @SerialName("disconnect") data object Disconnect : DaemonToClientMessage

  @Serializable @SerialName("status") data class StatusReport(val event: StatusEvent) : DaemonToClientMessage

  @Serializable @SerialName("auth") data class AuthRequest(val event: PromptEvent) : DaemonToClientMessage
}

@Serializable
sealed interface ClientToDaemonMessage {
  @Serializable @SerialName("auth_response") data class AuthResponse(val response: PromptResponse) : ClientToDaemonMessage
}
