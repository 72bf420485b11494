// Stand-in for a crash reporter's stack-trace trimming: returns a trimmed copy of a trace, or the same array.
package stacktrace

interface TrimmingStrategy {
    fun collapseStackTrace(ste: Array<StackTraceElement>): Array<StackTraceElement>
}
