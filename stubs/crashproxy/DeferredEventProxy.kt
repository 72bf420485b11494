// Stand-in for the crash reporter's deferred event proxy: the current source and the handlers kept for the real one.
package crashproxy

import crashevents.EventHandler
import crashevents.EventSource
import crashevents.PlaceholderEventSource

open class DeferredEventProxy {
    var source: EventSource = PlaceholderEventSource()
    val pendingHandlers = mutableListOf<EventHandler>()
}
