// Stand-in for the crash reporter's deferred event proxy: the current source and event logger, and the handlers kept for the real source.
package crashproxy

import crashevents.EventHandler
import crashevents.EventSource
import crashevents.PlaceholderEventSource

class DeferredEventProxy {
    var source: EventSource = PlaceholderEventSource()
    val pendingHandlers = mutableListOf<EventHandler>()
    var eventLogger: B2.k_2? = null
}
