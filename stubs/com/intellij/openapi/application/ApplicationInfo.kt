// Stands in for the host IDE's application info, read from system properties.
package com.intellij.openapi.application

class BuildNumber(private val text: String) {
  val isSnapshot get() = "SNAPSHOT" in text
  fun asString() = text
}

object ApplicationInfo {
  val build get() = BuildNumber(System.getProperty("app.build", "1.0"))
  val strictVersion: String get() = System.getProperty("app.version", "1.0")

  fun getInstance() = this
}
