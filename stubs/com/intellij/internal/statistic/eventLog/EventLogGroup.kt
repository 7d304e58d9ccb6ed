// Stands in for the host IDE's statistics event log: prints each event and keeps it for tests.
package com.intellij.internal.statistic.eventLog

import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.EventPair
import java.util.concurrent.CopyOnWriteArrayList

class LoggedEvent(val eventId: String, val data: Map<String, Any?>)

val loggedEvents = CopyOnWriteArrayList<LoggedEvent>()

class EventLogGroup(val id: String, val version: Int) {
  /**
   * The fields are ignored here; the IntelliJ Platform records them as the event's data scheme.
   */
  fun registerVarargEvent(eventId: String, vararg fields: EventField<*>) = VarargEventId(id, eventId)
}

class VarargEventId(private val groupId: String, private val eventId: String) {
  fun log(project: Any?, dataBuilder: MutableList<EventPair<*>>.() -> Unit) {
    val data = mutableListOf<EventPair<*>>().apply(dataBuilder).associate { it.field.name to it.data }
    println("$groupId $eventId ${data.entries.joinToString(" ")}")
    loggedEvents.add(LoggedEvent(eventId, data))
  }
}
