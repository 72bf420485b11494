package app.plugin.dispatch

import android.util.Log

/**
 * Messages helper of the platform channels: [a] builds the error reply list (class name, text, cause and stack trace).
 */
object a_2 {
    interface b_2

    @JvmStatic
    fun a(exception: Throwable): ArrayList<Any?> =
        arrayListOf(exception.javaClass.simpleName, exception.toString(), "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception))
}
