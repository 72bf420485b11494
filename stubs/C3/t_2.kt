// Stand-in for the crash reporter's analytics breadcrumb source: keeps the breadcrumb handlers registered with it.
package C3

import crashevents.EventHandler
import crashevents.EventSource

class t_2 : EventSource {
    val handlers = ArrayList<EventHandler>()
    override fun registerHandler(handler: EventHandler) { handlers.add(handler) }
}
