// Stands in for the daemon client library's remote development endpoint: the client runs its sessions.
package com.jetbrains.app.daemon.endpoints.remDev.client.ws

import com.jetbrains.app.daemon.client.DaemonClient

fun daemonRemDevWsApi(client: DaemonClient) = client
