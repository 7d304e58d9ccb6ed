// Stands in for the host IDE's statistics event fields.
package com.intellij.internal.statistic.eventLog.events

class EventField<T>(val name: String) {
  fun with(value: T) = EventPair(this, value)
}

class EventPair<T>(val field: EventField<T>, val data: T)

object EventFields {
  fun Int(name: String) = EventField<Int>(name)
  fun Long(name: String) = EventField<Long>(name)
  /**
   * Takes no allowed-values list, which the IntelliJ Platform's String field requires.
   */
  fun String(name: String) = EventField<String?>(name)
  fun Class(name: String) = EventField<Class<*>>(name)
  inline fun <reified T : Enum<*>> Enum(name: String) = EventField<T>(name)
  val DurationMs = Long("duration_ms")
}
