// Stand-in for the crash reporter's core types that both dispatchers share: options, levels, logger, hub.
package io.sentry

enum class SentryLevel { DEBUG, INFO, ERROR }

class Logger {
    val lines = mutableListOf<String>()

    /**
     * Keeps every message, where Sentry's diagnostic logger drops them unless debug is enabled.
     */
    fun c(level: SentryLevel, message: String, vararg args: Any?) {
        lines.add("$level " + String.format(message, *args))
    }

    fun h(level: SentryLevel, message: String, throwable: Throwable?) {
        lines.add("$level $message: $throwable")
    }
}

open class SentryOptions {
    val logger = Logger()
    var maxBreadcrumbs = 100
    var cacheDirPath: String? = null

    companion object {
        @JvmStatic
        fun c(options: SentryOptions) = options.logger
    }
}

class W_2 {
    interface b_2 {
        fun i(): Any?
    }
}

class X(@JvmField val a: Values) {
    class Values(private val s: Any?, private val a0: Any?) {
        fun s() = s
        fun a0() = a0
    }
}
