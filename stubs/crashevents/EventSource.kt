// Stand-in for the crash reporter's analytics event sources and handlers.
package crashevents

interface EventHandler

interface EventSource {
    fun registerHandler(handler: EventHandler)
}

class PlaceholderEventSource : EventSource {
    override fun registerHandler(handler: EventHandler) {}
}
