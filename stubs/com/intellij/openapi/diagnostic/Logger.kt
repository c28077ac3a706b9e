// Stand-in for the host IDE's logger: writes to standard error; debug output when the system
// property "debug.log" is true, trace output when "trace.log" is.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val category: String) {
    val isDebugEnabled: Boolean get() = System.getProperty("debug.log").toBoolean()

    fun debug(message: String) { if (isDebugEnabled) log("DEBUG", message, null) }
    val isTraceEnabled: Boolean get() = System.getProperty("trace.log").toBoolean()
    fun trace(message: String) { if (isTraceEnabled) log("TRACE", message, null) }
    fun info(message: String) = log("INFO", message, null)
    @JvmOverloads
    fun warn(message: String, t: Throwable? = null) = log("WARN", message, t)
    fun warn(t: Throwable) = log("WARN", t.toString(), t)
    @JvmOverloads
    fun error(message: String, t: Throwable? = null) = log("ERROR", message, t)
    fun error(t: Throwable) = log("ERROR", t.toString(), t)

    fun assertTrue(value: Boolean, message: String): Boolean {
        if (!value) error("Assertion failed: $message")
        return value
    }

    private fun log(level: String, message: String, t: Throwable?) {
        System.err.println("$level [$category] $message")
        // Stack traces are printed only when debug output is on, whereas the host IDE's logger
        // records the throwable with every warning and error.
        if (t != null && isDebugEnabled) t.printStackTrace()
    }

    companion object {
        @JvmStatic
        fun getInstance(category: Class<*>): Logger = Logger(category.name)
        @JvmStatic
        fun getInstance(category: String): Logger = Logger(category)
    }
}

inline fun Logger.debug(lazyMessage: () -> String) {
    if (isDebugEnabled) debug(lazyMessage())
}
