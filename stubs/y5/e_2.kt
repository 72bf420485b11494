// Stand-in for a library handler of a completed Task.
package y5

class e_2 {
    fun interface a_2 { fun f(task: com.google.android.gms.tasks.Task<Any?>) }
}
