// Stand-in for the crash reporter's analytics breadcrumb source: keeps the breadcrumb handlers registered with it.
package C3

import crashevents.EventSource

class t_2 : EventSource {
    val handlers = ArrayList<I3.a_2>()
    fun q(handler: I3.a_2) { handlers.add(handler) }
    override fun registerHandler(handler: I3.a_2) = q(handler)
}
