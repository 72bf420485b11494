// Stand-in for the crash reporter's analytics breadcrumb source: keeps the breadcrumb handlers registered with it.
package C3

class t_2 {
    val handlers = ArrayList<I3.a_2>()
    fun q(handler: I3.a_2) { handlers.add(handler) }
}
