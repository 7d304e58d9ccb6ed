// Stands in for the host IDE's logging.
package com.intellij.openapi.diagnostic

import kotlin.coroutines.cancellation.CancellationException

class Logger(private val category: String) {
  fun warn(message: String) = System.err.println("WARN $category: $message")

  fun error(message: String, t: Throwable? = null) =
    System.err.println("ERROR $category: $message" + (t?.let { "\n" + it.stackTraceToString() } ?: ""))
}

inline fun <reified T : Any> logger() = Logger(T::class.java.name)

fun rethrowControlFlowException(e: Throwable) {
  // Only cancellations are rethrown here; the IntelliJ Platform also rethrows
  // ControlFlowException.
  if (e is CancellationException) throw e
}
