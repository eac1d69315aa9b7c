// Stand-in for the IDE host's logger: the called members only, printing to standard error.
package com.intellij.openapi.diagnostic

open class Logger(private val name: String) {
  /**
   * Trace is on only when the trace system property is set, unlike the platform, which configures
   * it per logger category.
   */
  open val isTraceEnabled: Boolean get() = System.getProperty("trace") != null

  fun trace(message: String) { if (isTraceEnabled) log("TRACE", message, null) }
  fun debug(t: Throwable) { if (isTraceEnabled) log("DEBUG", "", t) }
  fun info(message: String) = log("INFO", message, null)
  fun warn(message: String, t: Throwable? = null) = log("WARN", message, t)
  fun error(message: String, t: Throwable? = null) = log("ERROR", message, t)

  private fun log(level: String, message: String, t: Throwable?) {
    System.err.println("$level [$name] $message")
    t?.printStackTrace()
  }

  companion object {
    @JvmStatic
    fun getInstance(c: Class<*>): Logger = Logger(c.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
