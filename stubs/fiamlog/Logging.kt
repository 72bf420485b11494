// Stand-in for the in-app messaging log helper: keeps the lines logged.
package fiamlog

object Logging {
    val lines = mutableListOf<String>()

    fun warn(msg: String) {
        lines.add("W $msg")
    }

    fun debug(msg: String) {
        lines.add("D $msg")
    }
}
