// Stands in for the host IDE's plugin manager.
package com.intellij.ide.plugins

object PluginManagerCore {
  fun isRunningFromSources() = System.getProperty("app.from.sources") == "true"
}
