// Stands in for the host IDE's CPU architecture check.
package com.intellij.util.system

object CpuArch {
  fun isArm64() = System.getProperty("os.arch") in setOf("aarch64", "arm64")
}
