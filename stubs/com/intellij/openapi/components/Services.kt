// Stands in for the host IDE's application services.
package com.intellij.openapi.components

import com.intellij.platform.util.coroutines.childScope
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

annotation class Service

val applicationScope = CoroutineScope(SupervisorJob())
val services = ConcurrentHashMap<Class<*>, Any>()

/**
 * Needs a CoroutineScope constructor here; the IntelliJ Platform also accepts no-argument
 * constructors.
 */
inline fun <reified T : Any> service(): T = services.computeIfAbsent(T::class.java) {
  it.getConstructor(CoroutineScope::class.java).newInstance(applicationScope.childScope(it.name))
} as T
